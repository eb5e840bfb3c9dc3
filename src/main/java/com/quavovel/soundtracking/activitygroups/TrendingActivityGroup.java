package com.quavovel.soundtracking.activitygroups;

import android.content.Intent;
import android.os.Bundle;

import com.quavovel.soundtracking.TrendingActivity;

/**
 * Tab group whose only starting screen is the trending screen.
 */
public class TrendingActivityGroup extends TabGroupActivity
{

	public TrendingActivityGroup()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		// The "ffgroup" prefix gets a random UUID appended in startChildActivity.
		Intent i = new Intent( this, TrendingActivity.class);
		this.startChildActivity("ffgroup", i);
	}

}
