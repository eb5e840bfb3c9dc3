/*
 * Loads a page of the popular feed for the "user_id" extra via SongCheckRequest.getPopular,
 * reporting through onFeedFinishListener.
 */
package com.quavovel.soundtracking;

import com.quavovel.soundtracking.io.SongCheckRequest;

public class PopularActivity extends PhotoWallActivity {

	public void updateUI() {

		initProgress();
		String uid = getIntent().getStringExtra("user_id");
		SongCheckRequest.getPopular(this, page, uid, onFeedFinishListener).execute();

	}

	
}
