/*
 * Hosts the posting tab. After the base group has created its stack lists, it pushes the post
 * screen as the tab's first and root child.
 */
package com.quavovel.soundtracking.activitygroups;

import android.content.Intent;
import android.os.Bundle;

import com.quavovel.soundtracking.PostActivity;

public class SoundTrackingActivityGroup extends TabGroupActivity
{

	public SoundTrackingActivityGroup()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		Intent i = new Intent( this, PostActivity.class);
		this.startChildActivity("ffgroup", i);
	}

}
