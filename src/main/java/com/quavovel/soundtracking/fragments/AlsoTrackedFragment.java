/*
 * Shows, ten users per page, the users who also tracked one song. The song is taken from the
 * launching intent's "kSTSongID" extra, and each page is fetched with a songFans request.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.Logger;

/**
 * Shows paginated list of User objects who are fans of the current selected Song
 */
public class AlsoTrackedFragment extends UserListFragment  {
	static final String TAG = "AlsoTrackedFragment";
	String songId;
	int limit = 10;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		title = getSherlockActivity().getString(R.string.also_tracked_by);
		// Without the extra, songId stays null and is sent to the request as null.
		if (mActivity.getIntent() != null && mActivity.getIntent().hasExtra("kSTSongID")) {
			songId = mActivity.getIntent().getStringExtra("kSTSongID");
			Logger.d(TAG, "songId = " + songId);
		}
		super.onCreate(savedInstanceState);
		// Set after the super call.
		needsRefresh = true;
	}

	@Override
	public void updateUI() {
		initProgress();
		// The paging position mPage and the shared V2 finish listener come from UserListFragment.
		STRequest.songFans(mActivity, songId, limit, mPage, true, onFeedFinishListenerV2).execute();
	}
	
	@Override public void onResult(Intent i, int requestCode, int resultCode) {}

	@Override
	public void beforeContent() {
		
	}

}
