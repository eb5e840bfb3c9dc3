/*
 * Trending version of PhotoWallActivity: updateUI fetches the current page of trending posts and
 * passes the response to the inherited onFeedFinishListener. The options menu offers Profile and
 * Settings.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.quavovel.soundtracking.io.SongCheckRequest;

public class TrendingActivity extends PhotoWallActivity {
	
	public static final int MENU_PROFILE = 0;
	public static final int MENU_SETTINGS = 1;
	
	@Override
	public void updateUI() {
		initProgress();
		SongCheckRequest.getTrending(this, page, onFeedFinishListener).execute();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared first because onPrepareOptionsMenu runs each time the menu opens; otherwise
		// items would pile up.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		menu.add(0, MENU_PROFILE, 0, "Profile").setIcon(R.drawable.options_profile);
		menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(R.drawable.options_settings);
		return true;
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// Handle item selection
		int sel = item.getItemId();
		if (sel == MENU_PROFILE) {
			Intent intent = new Intent(this, ProfileActivity.class);
			// Profile is started through the parent activity's startChildActivity with an empty
			// id.
			this.getParentActivity().startChildActivity("", intent);
		} else if (sel == MENU_SETTINGS) {
			// Index 3 is the settings tab in the order TabsActivity adds tabs.
			myApp.tabHost.setCurrentTab(3);
		}

		return true;
	}
}
