/*
 * Shows the paged friend feed. It also keeps the global STApplication.FEED_IS_RUNNING flag true
 * from creation or resume until destroy. On creation it can open a slideshow dialog once and start
 * MusicStatusService when push is enabled. A pending myApp.UPDATE_FEEDS request makes the next
 * resume refresh the feed.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.dialogs.SlideshowDialog;
import com.quavovel.soundtracking.io.MusicStatusService;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.Logger;

public class FriendFeedFragment extends VisualFeedFragment {
	public static final String TAG = "FriendFeedFragment";

	@Override
	public void onResume() {
		// Set again on every resume as well as at creation, and cleared only in onDestroy.
		STApplication.FEED_IS_RUNNING = true;
		if (myApp.UPDATE_FEEDS) {
			// The flag is reset before refreshing, so each request causes one refresh.
			myApp.UPDATE_FEEDS = false;
			onRefresh();
		}
		if (!(mActivity instanceof TabsActivity)) {
			// The hard-coded title is used only outside TabsActivity.
			mActivity.getSupportActionBar().setTitle("Recent posts");
		}
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		STApplication.FEED_IS_RUNNING = true;
		
		// Launch slide show when requested by the app or the launching intent
		if (myApp.LAUNCH_SLIDESHOW || (this.getActivity().getIntent() != null && this.getActivity().getIntent().hasExtra("com.quavovel.soundtracking.actions.LAUNCH_SLIDESHOW"))) {
			// Clearing the flag and the intent extra stops later creations from reopening the
			// slideshow.
			myApp.LAUNCH_SLIDESHOW = false;
			if (this.getActivity().getIntent() != null) {
				this.getActivity().getIntent().removeExtra("com.quavovel.soundtracking.actions.LAUNCH_SLIDESHOW");
			}
			SlideshowDialog slideshow_dialog = new SlideshowDialog(4, 
					this.getActivity().getResources().getString(R.string.dialog_slideshow_title));
			// Tagged with the dialog's class name in the activity's fragment manager.
			slideshow_dialog.show(getActivity().getSupportFragmentManager(), SlideshowDialog.class.getCanonicalName());
		}
		
		// The service is started only when the stored PUSH_ENABLED setting is true and no service
		// instance exists.
		if (Persist.getBoolean(getActivity(), "PUSH_ENABLED") && MusicStatusService.getInstance() == null) {
			Logger.d(TAG, "MusicStatusService.getInstance() returned null; starting service");
			this.getActivity().startService(new Intent(this.getActivity(), MusicStatusService.class));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		STApplication.FEED_IS_RUNNING = false;
	}
	
	@Override
	public void updateUI() {
		// mBound, kept by VisualFeedFragment, is passed so the request fetches from the current
		// paging position.
		STRequest.getFriendFeedV2(this.getActivity(), mBound, onFeedFinishListener).execute();
	}
	
	@Override public void onResult(Intent i, int requestCode, int resultCode) {}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.default_tabs_menu_find_friends, menu);
	}
	
	@Override
	public void onFeedLoadingFinished() {
		// Progress is hidden and content shown each time a load completes.
		stopProgress();
		showContent(true);
	}
}
