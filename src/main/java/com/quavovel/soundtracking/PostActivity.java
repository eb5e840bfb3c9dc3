/*
 * Offers three ways to start a post: a search, music identification, or the last played track
 * stored by Persist. The search row and the last-track row both open CreateTrackActivity under
 * REQ_SEARCH, and the music ID row opens ListenActivity under REQ_ID. When either of these returns
 * result code 1, this screen finishes and, if the app has a tab host, switches it to the first
 * tab.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.quavovel.soundtracking.io.Persist;

public class PostActivity extends BaseSoundTrackingActivity{
	
	ViewGroup layoutPlaying;
	TextView txtLast;
	TextView txtNowPlaying;
	ViewGroup layoutMusicId;
	ViewGroup layoutSearch;
	
	public static final int REQ_SEARCH = 0;
	public static final int REQ_ID = 1;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.post_old);

		findViewById(R.id.title_soundtrack).setVisibility(View.GONE);
		findViewById(R.id.title_divider).setVisibility(View.GONE);
		
		layoutSearch = (ViewGroup) findViewById(R.id.post_search);
		layoutSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(PostActivity.this, CreateTrackActivity.class);
				startActivityForResult(i, REQ_SEARCH);
				
			}
		});
		
		layoutMusicId = (ViewGroup) findViewById(R.id.post_music_id);
		layoutMusicId.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(PostActivity.this, ListenActivity.class);
				startActivityForResult(i, REQ_ID);
				
			}
		});
		
		
		
		layoutPlaying = (ViewGroup) findViewById(R.id.post_playing);
		
		
		// The code below reads lastTrack.artist directly, so it relies on retrieveLastTrack
		// returning an object whose artist is not null.
		final Persist.LastTrack lastTrack = Persist.retrieveLastTrack(this);
		
		txtLast = (TextView) findViewById(R.id.post_txt_player);
		txtNowPlaying = (TextView) findViewById(R.id.post_txt_nowplay);
		
		
		// Only a non-empty stored artist makes the now-playing row visible and clickable; with an
		// empty artist the row gets no click listener.
		if (!lastTrack.artist.equals("")) {
			
			txtNowPlaying.setVisibility(View.VISIBLE);
		
			txtLast.setText(lastTrack.track + " by " + lastTrack.artist);
		
			layoutPlaying.setClickable(true);
			layoutPlaying.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(PostActivity.this, CreateTrackActivity.class);
					
					i.putExtra("track_name", lastTrack.track);
					i.putExtra("artist_name", lastTrack.artist);
					// The track and artist extras, together with this action, pass the stored
					// track to CreateTrackActivity; the result still arrives under REQ_SEARCH.
					i.setAction("ACTION_FINDSONG");
					
					startActivityForResult(i, REQ_SEARCH);
					
				}
			});
		}
		

		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		

		Log.d("BaseSoundTrackingActivity", "onActivityResult req: " + requestCode + " res: " + resultCode);
		
		// Result code 1 is compared literally; any other code, such as RESULT_CANCELED (0), leaves
		// this screen open.
		if ((requestCode == REQ_SEARCH || requestCode == REQ_ID) && resultCode == 1) {
		
			finish();
			
			// The tab switch is skipped when the app has no tab host.
			if (myApp.tabHost != null)
				myApp.tabHost.setCurrentTab(0);
		
		}
		
	}

	
	
	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
		Log.d("BaseSoundTrackingActivity", "onResult");
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	
	
}
