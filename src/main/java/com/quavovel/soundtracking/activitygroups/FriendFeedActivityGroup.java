/*
 * Hosts the friend-feed tab. On creation it reads the launch extras, picks one first screen and
 * pushes it onto the tab's child stack.
 */
package com.quavovel.soundtracking.activitygroups;

import android.content.Intent;
import android.os.Bundle;

import com.quavovel.soundtracking.FriendFeedActivity;
import com.quavovel.soundtracking.ProfileActivity;
import com.quavovel.soundtracking.TrackActivity;

public class FriendFeedActivityGroup extends TabGroupActivity
{

	public FriendFeedActivityGroup()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		Bundle extras = getIntent().getExtras();

		// With no extras the feed opens under its title. Otherwise track_id takes precedence over
		// user_id, and if neither key is present no child is started.
		if(extras == null){
			Intent i = new Intent( this, FriendFeedActivity.class);
			i.putExtra( "feed_title", "Recent Posts" );
			this.startChildActivity("ffgroup", i);
		} else if (extras.containsKey("track_id")) {
			Intent i = new Intent(this, TrackActivity.class);
			i.putExtra("track_id", extras.getString("track_id"));
			this.startChildActivity("ffgroup", i);
		} else if (extras.containsKey("user_id")) {
			Intent i = new Intent(this, ProfileActivity.class);
			i.putExtra("user_id", extras.getString("user_id"));
			this.startChildActivity("ffgroup", i);
		}

	}

}
