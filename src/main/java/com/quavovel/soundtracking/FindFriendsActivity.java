/*
 * Find-friends menu: the Facebook, Twitter and Foursquare rows each open FindFriendsListActivity
 * with a "provider" extra when Persist reports access for that service. Without that access they
 * open SettingsActivity instead. The search row opens SearchUsersActivity. Every screen is started
 * through the parent activity group's startChildActivity with an empty id.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quavovel.soundtracking.io.Persist;

public class FindFriendsActivity extends BaseSoundTrackingActivity {

	ViewGroup layoutFacebook;
	ViewGroup layoutTwitter;
	ViewGroup layout4sq;
	ViewGroup layoutSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_friends);

		layoutFacebook = (ViewGroup) findViewById(R.id.find_layout_fb);

		layoutFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Persist.hasFbAccess(FindFriendsActivity.this)) {
					Intent i = new Intent(FindFriendsActivity.this,
							FindFriendsListActivity.class);
					// FindFriendsListActivity passes this string to SongCheckRequest.findFriends
					// as the service name.
					i.putExtra("provider", "facebook");
					getParentActivity().startChildActivity("", i);
				} else {
					// Without stored access for the service, no list is opened and the settings
					// screen is shown instead.
					Intent i = new Intent(FindFriendsActivity.this, SettingsActivity.class);
					getParentActivity().startChildActivity("", i);
				}
			}
		});
		
		layoutTwitter = (ViewGroup) findViewById(R.id.find_layout_twitter);

		layoutTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Persist.hasTwitterAccess(FindFriendsActivity.this)) {
					Intent i = new Intent(FindFriendsActivity.this,
							FindFriendsListActivity.class);
					i.putExtra("provider", "twitter");
					getParentActivity().startChildActivity("", i);
				} else {
					Intent i = new Intent(FindFriendsActivity.this, SettingsActivity.class);
					getParentActivity().startChildActivity("",i);
				}
			}
		});

		layout4sq = (ViewGroup) findViewById(R.id.find_layout_foursquare);

		layout4sq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Persist.has4SqAccess(FindFriendsActivity.this)) {
					Intent i = new Intent(FindFriendsActivity.this,
							FindFriendsListActivity.class);
					i.putExtra("provider", "foursquare");
					getParentActivity().startChildActivity("", i);
				} else {
					Intent i = new Intent(FindFriendsActivity.this, SettingsActivity.class);
					getParentActivity().startChildActivity("", i);
				}
			}
		});

		layoutSearch = (ViewGroup) findViewById(R.id.find_friends_search);
		layoutSearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Unlike the provider rows, search is not gated on any Persist access check.
				Intent i = new Intent(FindFriendsActivity.this, SearchUsersActivity.class);
				getParentActivity().startChildActivity("", i);
			}
			
		});

	}

	/**
	 * Results from child screens are ignored.
	 */
	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {

	}

}
