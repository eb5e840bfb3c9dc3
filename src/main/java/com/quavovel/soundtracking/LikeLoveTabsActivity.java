/*
 * Two-tab screen for likes and loves: each tab hosts a LikersLoversActivity that receives one of
 * the raw response strings this activity was started with, plus an is_likes flag.
 */
package com.quavovel.soundtracking;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;

import com.quavovel.soundtracking.activitygroups.FriendFeedActivityGroup;

public class LikeLoveTabsActivity extends TabActivity {

	TabHost tabHost;

	STApplication myApp;
	Button btnPost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// embed_tabs must contain the TabHost that TabActivity.getTabHost looks up.
		setContentView(R.layout.embed_tabs);

		tabHost = (TabHost) getTabHost();

		Intent friendFeedIntent = new Intent().setClass(this,
				FriendFeedActivityGroup.class);
		TabHost.TabSpec spec; 

		// Tab for likers
		Intent likersIntent = new Intent().setClass(this,
				LikersLoversActivity.class);
		// Each tab gets only its own response extra, so one tab lists likers and the other lovers.
		likersIntent.putExtra("LIKE_RESP", this.getIntent().getStringExtra("LIKE_RESP"));
		likersIntent.putExtra("is_likes", true);
		spec = tabHost
				.newTabSpec("liked")
				.setIndicator("Liked")
				.setContent(likersIntent);
		tabHost.addTab(spec);

		// Tab for lovers
		Intent loversIntent = new Intent().setClass(this,
				LikersLoversActivity.class);
		loversIntent.putExtra("LOVE_RESP", this.getIntent().getStringExtra("LOVE_RESP"));
		loversIntent.putExtra("is_likes", false);
		spec = tabHost.newTabSpec("loved").setIndicator("Loved")
				.setContent(loversIntent);
		tabHost.addTab(spec);
	}

}
