/*
 * Lists the users who also tracked one song. The song ID comes from the launching intent, and fans
 * are fetched page by page through the UserListActivity base with mPage and limit.
 */
package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.os.Bundle;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.Logger;

/**
 * Shows a list of the users who also tracked the song
 */
public class AlsoTrackedActivity extends UserListActivity {

	public static final String TAG = "AlsoTrackedActivity";
	
	int limit = 10;
	String songId;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// title and songId are set before super.onCreate, so they are in place when the base class
		// runs.
		title = getString(R.string.also_track_act_track_by);

		// Load song ID
		if(getIntent()!=null){
			// When the intent lacks kSTSongID, songId stays null and is passed to the request as
			// is.
			if(getIntent().hasExtra("kSTSongID")){
				songId = getIntent().getStringExtra("kSTSongID");
				Logger.d(TAG, "songId = " + songId);
			}
		}

		super.onCreate(savedInstanceState);

		needsRefresh = true;
	}

	@Override
	public void updateUI() {
		initProgress();
		
		STApplication app = (STApplication) getApplicationContext();
		// A pending search-results flag on the application is used once here and turned into a
		// list refresh.
		if (app.UPDATE_SEARCH_RESULTS) {
			app.UPDATE_SEARCH_RESULTS = false;
			needsRefresh = true;
		}
		
		// Loading users list server request for current song on page = mPage
		STRequest.songFans(this, songId, limit, mPage, true, onFeedFinishListenerV2).execute();
	}

	@Override
	public void beforeContent() {

	}

	public void onResult(Intent data, int requestCode, int resultCode) {

	}

}
