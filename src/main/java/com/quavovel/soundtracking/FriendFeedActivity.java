/*
 * Friend feed built on FeedActivity: updateUI fetches the current page of the friend feed. The
 * options menu offers Profile, opened as a child of the parent group, and Settings, which switches
 * the app's tab host to tab index 3.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.quavovel.soundtracking.io.SongCheckRequest;

public class FriendFeedActivity extends FeedActivity {

	static final String TAG = "FriendFeedActivity";


	@Override
	public void updateUI() {
		initProgress();
		SongCheckRequest.getFriendFeed(this, page, onFeedFinishListener)
				.execute();
	}

	@Override
	public void beforeContent() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}


	public static final int MENU_PROFILE = 0;
	public static final int MENU_SETTINGS = 1;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared first because onPrepareOptionsMenu runs each time the menu opens; without it the
		// two items would be added again.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		menu.add(0, MENU_PROFILE, 0, "Profile").setIcon(
				R.drawable.options_profile);
		menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(
				R.drawable.options_settings);

		return true;

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		int sel = item.getItemId();
		if (sel == MENU_PROFILE) {
			// launch ProfileActivity
			Intent intent = new Intent(this, ProfileActivity.class);
			getParentActivity().startChildActivity("", intent);
		} else if (sel == MENU_SETTINGS) {
			myApp.tabHost.setCurrentTab(3);
		}

		return true;
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {

	}

}
