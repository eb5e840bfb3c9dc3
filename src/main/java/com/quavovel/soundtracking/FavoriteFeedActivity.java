/*
 * Feed screen that lists a user's liked or loved tracks, one page at a time.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.view.Window;
import android.widget.Button;

import com.quavovel.soundtracking.io.SongCheckRequest;

public class FavoriteFeedActivity extends FeedActivity {

	final static String TAG = "FavoriteFeedActivity";
	public static final String IS_LIKES = "is_likes";

	Button btnLikes;
	Button btnLoves;
	
	@Override
	public void onResult(Intent i, int requestCode, int resultCode) { }
	
	public void updateUI() {
		// user_id and is_likes come from the tab's intent, and without is_likes the likes feed is
		// shown. The current page and the shared finish listener come from the parent classes.
		String uid = getIntent().getStringExtra("user_id");
		boolean isLikes = getIntent().getBooleanExtra(IS_LIKES, true);
		initProgress();
		if(isLikes)
			SongCheckRequest.getUserLikesFeed(this, page, uid, onFeedFinishListener).execute();  
		else
			SongCheckRequest.getUserLovesFeed(this, page, uid, onFeedFinishListener).execute();
	}

	public void beforeContent() {
		// The no-title feature has to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setLayoutId(R.layout.favorites);
	}

}
