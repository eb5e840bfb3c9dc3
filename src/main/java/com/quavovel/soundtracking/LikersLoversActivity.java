/*
 * Shows users from a response string passed in the Intent instead of fetching them: updateUI feeds
 * the LIKE_RESP or LOVE_RESP extra straight into the inherited listener.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.view.View;
import android.view.Window;

public class LikersLoversActivity extends UserListActivity {

	static final String TAG = "UserListActivity";

	public static final String LIKE_RESP = "LIKE_RESP";
	public static final String LOVE_RESP = "LOVE_RESP";

	@Override
	public void updateUI() {
		// hide the title
		findViewById(R.id.userlist_feed_title).setVisibility(View.GONE);
		initProgress();
		// If both extras are present, both replies go to the listener, likes first.
		if(getIntent().hasExtra(LIKE_RESP))
			onFeedFinishListener.onFinish(getIntent().getStringExtra(LIKE_RESP));
		if(getIntent().hasExtra(LOVE_RESP))
			onFeedFinishListener.onFinish(getIntent().getStringExtra(LOVE_RESP));
	}

	@Override
	public void beforeContent() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {

	}

}
