/*
 * Fetches the getFollowing page for userId on each updateUI call and hands the reply to the
 * inherited onFeedFinishListener; the title bar is removed before content is set.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.view.Window;

import com.quavovel.soundtracking.io.SongCheckRequest;

public class FollowingActivity extends UserListActivity {

	static final String TAG = "FollowingActivity";
	@Override
	public void updateUI() {
		initProgress();
		SongCheckRequest.getFollowing(this, page,
				userId, onFeedFinishListener).execute();
		
	}

	@Override
	public void beforeContent() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
		
	}

}
