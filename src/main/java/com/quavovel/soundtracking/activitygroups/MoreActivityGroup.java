/*
 * Hosts the settings tab. After the base group has created its stack lists, it pushes the settings
 * screen as the tab's first and root child.
 */
package com.quavovel.soundtracking.activitygroups;

import android.content.Intent;
import android.os.Bundle;

import com.quavovel.soundtracking.MoreSettingsActivity;

public class MoreActivityGroup extends TabGroupActivity
{

	public MoreActivityGroup()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		Intent i = new Intent( this, MoreSettingsActivity.class);
		this.startChildActivity("ffgroup", i);
	}

}
