/*
 * Shows one user's feed: updateUI requests the current page for the user_id extra using the
 * inherited finish listener, and beforeContent hides the title and picks the feed layout.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.view.Window;

import com.quavovel.soundtracking.io.SongCheckRequest;

public class UserFeedActivity extends FeedActivity {
	static final String TAG = "FriendFeedActivity";


	@Override
	public void updateUI() {
		initProgress();
		final String uid = getIntent().getStringExtra("user_id");
		SongCheckRequest.getUsersFeed(this, page, uid, onFeedFinishListener).execute();
	}

	@Override
	public void beforeContent() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setLayoutId(R.layout.feed);
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
		//do nothing
		
	}

}
