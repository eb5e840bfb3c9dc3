package com.quavovel.soundtracking;

import android.content.Intent;

import com.quavovel.soundtracking.activitygroups.TabGroupActivity;

/**
 * Contract for activities hosted as children of a TabGroupActivity.
 */
public interface TabbableActivity  {
    public TabGroupActivity getParentActivity();

    // Passes a data intent and result codes to this child activity.
    public void onResult(Intent data, int requestCode, int resultCode);
}
