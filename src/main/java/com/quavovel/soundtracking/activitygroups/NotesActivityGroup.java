/*
 * Hosts the notifications tab. After the base group has created its stack lists, it pushes the
 * notification screen as the tab's first and root child.
 */
package com.quavovel.soundtracking.activitygroups;

import android.content.Intent;
import android.os.Bundle;

import com.quavovel.soundtracking.NotificationActivity;

public class NotesActivityGroup extends TabGroupActivity
{

	public NotesActivityGroup()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		Intent i = new Intent( this, NotificationActivity.class);
		this.startChildActivity("ffgroup", i);
	}

}
