/*
 * Lists friends found through one social service: updateUI requests the current page for the
 * "provider" extra, and the inherited feed listener fills the list.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.view.Window;

import com.quavovel.soundtracking.io.SongCheckRequest;

public class FindFriendsListActivity extends UserListActivity {

	static final String TAG = "FindFriendsListActivity";
	@Override
	public void updateUI() {
		initProgress();		
		String service = getIntent().getStringExtra("provider");
		SongCheckRequest.findFriends(this, service, page, onFeedFinishListener).execute();
	}

	@Override
	public void beforeContent() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
		
	}

	

}
