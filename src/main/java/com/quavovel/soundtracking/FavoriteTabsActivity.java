/*
 * Hosts two tabs, Liked and Loved, each running its own FavoriteFeedActivity for the same user.
 * The user_id extra received here is copied into both tab intents, and is_likes selects which feed
 * each tab loads.
 */
package com.quavovel.soundtracking;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;

import com.quavovel.soundtracking.activitygroups.FriendFeedActivityGroup;

public class FavoriteTabsActivity extends TabActivity {
	STApplication myApp;
	Button btnPost;
	TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.embed_tabs);
		
        tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        intent = new Intent().setClass(this, FriendFeedActivityGroup.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        intent = new Intent().setClass(this, FavoriteFeedActivity.class);
        intent.putExtra("user_id", getIntent().getStringExtra("user_id"));
        intent.putExtra(FavoriteFeedActivity.IS_LIKES, true);
        // Tag "liked" identifies the tab and "Liked" is its label; is_likes set to true makes this
        // tab load the likes feed.
        spec = tabHost.newTabSpec("liked").setIndicator("Liked").setContent(intent);
        tabHost.addTab(spec);
        intent = new Intent().setClass(this, FavoriteFeedActivity.class);
        intent.putExtra("user_id", getIntent().getStringExtra("user_id"));
        intent.putExtra(FavoriteFeedActivity.IS_LIKES, false);
        // Same activity with is_likes set to false, so this tab loads the loves feed.
        spec = tabHost.newTabSpec("loved").setIndicator("Loved").setContent(intent);
        tabHost.addTab(spec);
	}
}
