/*
 * An activity base that declines every search request, so no search starts.
 */
package com.quavovel.soundtracking.util.cropper;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class NoSearchActivity extends SherlockFragmentActivity {
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
