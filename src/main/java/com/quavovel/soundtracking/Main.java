/*
 * Sends a logged-in user to TabsActivity, carrying an optional track or user id, and sends anyone
 * else to LoginMain. Either way this activity finishes right after, so it never stays on the back
 * stack.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.quavovel.soundtracking.login.AccountsActivity;
import com.quavovel.soundtracking.login.LoginMain;

public class Main extends BaseSoundTrackingActivity {
	public static String TAG = "Main";
	STApplication app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (STApplication) getApplication();
		
		// The login check alone picks the branch. No intent data or extras are read for a user who
		// is not logged in.
		if (AccountsActivity.isLoggedIn(this)) {

			/**
			 * are we coming in from a URL intent?
			 */

			Intent feed = new Intent(this, TabsActivity.class);

			Log.d(TAG, "onCreate");

			if (getIntent() != null)
			{
				Log.d(TAG, "getIntent().getAction():" + getIntent().getAction());
				if (getIntent().getData() != null) {
					Log.d(TAG, "getIntent().getData():" + getIntent().getData());

					// A track id is taken only from data URIs that contain the tracks address. Any
					// other URI starts the tabs with no id.
					String uri = getIntent().getData().toString();

					String tId = "";

					if (uri.contains("http://tracks.example/tracks")) {
						 // The id follows the last slash: a URI ending in "/42" gives "42".
						 tId = uri.substring(uri.lastIndexOf("/") + 1);

						feed.putExtra("track_id", tId);
					}
				}
			}

			// Extras are read after the URI, so a "track_id" extra replaces an id taken from the
			// URI. "user_id" is copied only when there is no "track_id" extra.
			if(getIntent() != null && getIntent().getExtras() != null) {
				
				Bundle extras = getIntent().getExtras();
				
				if(extras.containsKey("track_id")) {
					
					feed.putExtra("track_id", extras.getString("track_id"));
					
				}else if(extras.containsKey("user_id")) {
					
					feed.putExtra("user_id", extras.getString("user_id"));
					
				}
			}

			startActivity(feed);
			// Finishing after the start means Back from the tabs leaves the app instead of landing
			// on this empty screen.
			finish();
		}
		else

		{
			Intent loginIntent = new Intent(this, LoginMain.class);
			startActivity(loginIntent);

			finish();
		}
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}
}
