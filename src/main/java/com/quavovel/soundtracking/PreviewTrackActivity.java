/*
 * Shows a song check-in built from Intent extras (photo, artist, track, description, venue or
 * region, coordinates) and lets the user play a sample, confirm it, open partner links or post it.
 * onCreate copies the extras into fields, initUI binds the views, and updateUI wires the
 * listeners, so initUI must run before updateUI. Posting packs the fields and stored share toggles
 * into a Bundle for SongCheckRequest. The response goes first to postToSocial and is then parsed
 * to show either a match view or an error toast. disableAll and enableAll bracket the request.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.ui.PreviewStateButton;
import com.quavovel.soundtracking.ui.RoundedImageView;
import com.quavovel.soundtracking.util.Util;

import fi.foyt.foursquare.api.FoursquareApiException;
import fi.foyt.foursquare.api.entities.Checkin;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * mp, rdioPlayer, myApp, FetchItunes, playRdio, initProgress and stopProgress are not declared in
 * this class, so they come from the class hierarchy.
 */
public class PreviewTrackActivity extends BasePlayerActivity {

	public static final String TAG = "PreviewTrackActivity"; 
	
	/**
	 * Bound once in initUI; every listener and setter in updateUI reads these fields.
	 */
	ImageButton btnPlay, btnPause, btnFb, btn4sq, btnTw;
    ImageView btnPlus;
    ProgressBar pBarPlayer;
    Button btnPost, btnSweet;
    RoundedImageView imgTrack;
    TextView txtArtist, txtCreated, txtTrackName, txtDesc, txtVenue, txtGeo;
    /**
     * Filled from extras in onCreate; a missing key leaves the field null. A null sRdioId selects
     * iTunes playback, and a null sVenueId or sRegionHandle skips that part of the post.
     */
    String imgUri, sArtist, sTrackName, sDesc, sVenueId, sVenueName, sRegionHandle, sRegionHref, sRegions, sRegionName, sRdioShortUrl, sItunesViewUrl, sRdioId;
    
    JSONObject songCheck;
    
    /**
     * Holds -1 when the extra is absent, and is sent as "0" in that case.
     */
    int imageSource;
    /**
     * onActivityResult refreshes the share buttons when a result arrives with this request code.
     */
    public static final int REQ_LOGIN = 0;
    
    /**
     * Read from extras only when a venue or region is set; otherwise they keep the field default
     * 0.0. postToSocial still sends that default to Foursquare as "0.0,0.0".
     */
    double lon, lat;
    
    /**
     * Result code returned to the caller when the Sweet button closes the screen.
     */
    public static final int RES_SWEET = 1;
    
    public final int FINISHED_IMAGE_SIZE = 200;
    
    

    @Override
    protected void onPause(){
    	super.onPause();
    	if(btnPlay != null) btnPlay.setClickable(true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
         
        setContentView(R.layout.preview_track);
        
        // getExtras() is dereferenced without a check, so this screen needs a non-null extras
        // bundle.
        imgUri = getIntent().getExtras().getString("photo_file_name");
        sArtist = getIntent().getExtras().getString("itunes_artist_name");
        sTrackName = getIntent().getExtras().getString("itunes_track_name");
        sDesc = getIntent().getExtras().getString("description");
        sVenueId = getIntent().getExtras().getString("venue_id");
        sVenueName = getIntent().getExtras().getString("venue_name");
        sRegionHandle = getIntent().getExtras().getString("simplegeo_handle");
        sRegionHref = getIntent().getExtras().getString("simplegeo_href");
        sRegions = getIntent().getExtras().getString("simplegeo_regions");
        sRegionName = getIntent().getExtras().getString("region_name");     
        sRdioShortUrl = getIntent().getExtras().getString("embed_url");
        sItunesViewUrl = getIntent().getExtras().getString("itunes_track_url");
    	sRdioId = getIntent().getExtras().getString("kSTRdioTrackID");	
    	
    	imageSource = getIntent().getExtras().getInt("image_source", -1);
        
        // Coordinates are needed only with a location. For example, venue_id present with lat 40.7
        // gives lat 40.7, while no venue and no region keeps 0.0.
        if(sVenueId != null || sRegionHandle != null){
        	lat = getIntent().getExtras().getDouble("lat", 0);
        	lon = getIntent().getExtras().getDouble("lng", 0);
        }
         
        Log.d(TAG, "lat" + lat);
        Log.d(TAG, "lon" + lon);
        
        initUI();
        updateUI();        
    }
    
    public void initUI(){
    	
        txtVenue = (TextView)findViewById(R.id.preview_done_geo);
        txtCreated = (TextView)findViewById(R.id.preview_done_timestamp);
    	
    	pBarPlayer = (ProgressBar)findViewById(R.id.preview_pbar_player);
        btnPlay = (ImageButton)findViewById(R.id.preview_btn_play);
        btnPause = (ImageButton)findViewById(R.id.preview_btn_pause);
        
        imgTrack = (RoundedImageView)findViewById(R.id.preview_image);
        txtArtist = (TextView)findViewById(R.id.preview_artist);
        txtTrackName = (TextView)findViewById(R.id.preview_title);
        txtDesc = (TextView)findViewById(R.id.preview_description);
        btnSweet = (Button)findViewById(R.id.preview_btn_sweet);
        btnPlus = (ImageView)findViewById(R.id.preview_btn_plus);
        btnPost = (Button)findViewById(R.id.preview_btn_post);
        
        btnFb = (ImageButton)findViewById(R.id.preview_btn_fb);
        btn4sq = (ImageButton)findViewById(R.id.preview_btn_4sq);
        btnTw = (ImageButton)findViewById(R.id.preview_btn_tw);
    }
    
    /**
     * A PreviewStateButton is made for each service with its key name and drawables. This runs
     * again after a login result so the buttons show the new access.
     */
    public void updateShareButtons(){
    	new PreviewStateButton(this, "facebook", btnFb, R.drawable.fb_enabled, R.drawable.fb_disabled, R.drawable.fb_disabled, true);
        new PreviewStateButton(this, "foursquare", btn4sq, R.drawable.foursq_enabled, R.drawable.foursq_disabled, R.drawable.foursq_disabled, true);
        new PreviewStateButton(this, "twitter", btnTw, R.drawable.tw_enabled, R.drawable.tw_disabled, R.drawable.tw_disabled, true);
    }
    
    public void updateUI(){
    	
    	Util.movePbarRight(this);
    	
    	findViewById(R.id.title_soundtrack).setVisibility(View.GONE);
    	findViewById(R.id.title_divider).setVisibility(View.GONE);
    		    			
    	updateShareButtons();
    	
        btnPlay.setBackgroundDrawable(null);
        btnPlay.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Blocks repeat taps that would start a second player. The completion or prepared
				// listener makes the button clickable again.
				btnPlay.setClickable(false);
	        	initProgress();
	        	// Runs when playback ends and swaps pause back to play.
	        	OnCompletionListener ocl = new OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						btnPlay.setVisibility(View.VISIBLE);
						btnPause.setVisibility(View.GONE);
						btnPlay.setClickable(true);
					}
	        	};
	        	// Runs once the audio is ready: it hides the spinner started by initProgress and
	        	// shows pause.
	        	OnMusicPreppedListener ompl = new OnMusicPreppedListener(){
					@Override
					public void onMusicPrepped() {
						stopProgress();
						btnPlay.setVisibility(View.GONE);
						btnPause.setVisibility(View.VISIBLE);
						btnPlay.setClickable(true);
					}
	        	};
	        	
	        	String itunesUrl = getIntent().getExtras().getString("itunes_preview_url");
	        	// Without an Rdio id, FetchItunes loads the iTunes preview URL. Otherwise playRdio
	        	// gets both the Rdio id and the iTunes URL.
	        	if(sRdioId == null){
		        	Log.d(TAG, "RDIOID null, using iTunes");
		        	new FetchItunes(ocl, ompl).execute(itunesUrl);
	        	}else{
	        		Log.d(TAG, "getting player for track: [" + sRdioId + "]");
		        	playRdio(ocl, ompl, getIntent().getExtras().getString("kSTRdioTrackID"), itunesUrl);
	        	}
			}
		});
        
        btnPause.setBackgroundDrawable(null);
        btnPause.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Either player may be null depending on which source was used, so each is checked
				// before pausing.
				if(mp != null) mp.pause();
				if(rdioPlayer != null) rdioPlayer.pause();
				btnPause.setVisibility(View.GONE);
				btnPlay.setVisibility(View.VISIBLE);
				btnPlay.setClickable(true);
			}
		});
        
        txtArtist.setText(sArtist);
        txtTrackName.setText(sTrackName);
        txtDesc.setText(sDesc);
        
        if(imgUri != null){
            if(imgUri.contains("content://")){
                imgUri = "file://" + Util.getRealPathFromURI(this,  Uri.parse(imgUri));
            }
            imgTrack.setImageURI(Uri.parse(imgUri));
        }
        
        btnSweet.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Ends the screen without posting and reports RES_SWEET to the caller.
				PreviewTrackActivity.this.setResult(RES_SWEET);
				finish();
			}
		});
        
        btnPlus.setOnClickListener(new OnClickListener(){
			public void onClick(View v){				
				Util.buildPartnerChooser(PreviewTrackActivity.this, sRdioShortUrl, sItunesViewUrl, sArtist, sTrackName).show();
			}
        });
        
        btnPost.setVisibility(View.VISIBLE);
        btnPost.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v){
        		// Controls stay disabled while the request runs, which stops a second post. The
        		// "error" branch and an unreadable response re-enable them, and a successful match
        		// hides the post button.
        		disableAll();
                
        		// All values go as strings, so numbers are formatted by concatenation. For
        		// example, lat 40.7 becomes "40.7".
        		Bundle b = new Bundle();
        		b.putString("photo", imgUri);
        		
    			if(Persist.getBoolean(PreviewTrackActivity.this, "TWShare")){
    				b.putString("twitter", "1");
    			}
    			if(Persist.getBoolean(PreviewTrackActivity.this, "4SqShare")){
    				b.putString("foursquare", "1");
    			}
    	        if(sVenueId != null){
    	        	b.putString("foursquare_venue_id", sVenueId);
    	        	b.putString("venue_name", sVenueName);
    	        	b.putString("geolat", "" + lat);
    	        	b.putString("geolon", "" + lon);
    	        }
    	        // When both a venue and a region are set, geolat and geolon are written twice with
    	        // the same values.
    	        if(sRegionHandle != null){
    	        	b.putString("simplegeo_handle", sRegionHandle);
    	        	b.putString("simplegeo_href", sRegionHref);
    	        	b.putString("geolat", "" + lat);
    	        	b.putString("geolon", "" + lon);
    	        	b.putString("simplegeo_regions", sRegions);
    	        	b.putString("region_name", sRegionName);
    	        }
    			// Facebook needs both stored access and the user's toggle. Twitter and Foursquare
    			// here check only the toggle.
    			if(Persist.hasFbAccess(PreviewTrackActivity.this) && Persist.getBoolean(PreviewTrackActivity.this, "FBShare")){
    				b.putString("post_to_facebook", "true");
    			}
    			b.putString("artist_name", sArtist);
    			b.putString("broadcast_source", "0");
    			
    			// Example: no image_source extra gives -1, which is sent as "0", while an extra of
    			// 2 is sent as "2".
    			if( imageSource == -1 ){
    				b.putString("image_source", "0");
    			}else {
    				b.putString("image_source", "" + imageSource );
    			}
    			
    			b.putString("description", sDesc);
    			b.putString("track_name", sTrackName);
    			b.putString("song_id", getIntent().getExtras().getString("kSTSongID"));
    			initProgress();
    			// On finish, the raw response goes to postToSocial before it is parsed here. A
    			// parse failure there is only logged, so this parse still decides what the user
    			// sees.
    			SongCheckRequest.postSongCheck(PreviewTrackActivity.this, b, new SongCheckRequest.OnFinishListener(){
					@Override
					public void onFinish(String data) {
						postToSocial(data);
						stopProgress();
						//handle Result:
						try{
							JSONObject result = new JSONObject(data);
							System.out.println(data);
							// A "track" object shows the match view, and an "error" object shows
							// its description.
							if( result.has("track") ){
								songCheck = result.getJSONObject("track");
								// artist_name and created_at are read with getString. If either is
								// missing, a JSONException is thrown and the catch block
								// re-enables the controls.
								String sBy = songCheck.getString("artist_name");
								String sTitle = "";
								if( songCheck.has("track_name") ) sTitle = songCheck.getString("track_name");
								// The venue name is preferred over the region. For example,
								// venue_name "Cafe" shows "@ Cafe". With neither present, txtVenue
								// keeps its old text.
								String sVenue = null;
								if( songCheck.has("venue_name") ) sVenue = "@ " + songCheck.getString("venue_name");
								else if( songCheck.has("region_name") ) sVenue = "@ " + songCheck.getString("region_name");
								String sTimestamp = songCheck.getString("created_at");
	    		    			sTimestamp = Util.strToTime(sTimestamp);
	    		    			
	    		    		    if(sVenue != null){
	    		    		    	txtVenue.setText(sVenue);
	    		    		    }
	    		    		    txtCreated.setText(sTimestamp);
	    		    		    
								((ViewGroup)findViewById(R.id.preview_layout_match)).setVisibility(View.VISIBLE);
								// This local shadows the field txtArtist and targets the match
								// view's artist label, not the preview one.
								TextView txtArtist = (TextView)findViewById(R.id.preview_done_artist);
								txtArtist.setText("by " + sBy);
								TextView txtSong = (TextView)findViewById(R.id.preview_done_title);
								txtSong.setText(sTitle);
								((ViewGroup)findViewById(R.id.preview_layout_share)).setVisibility(View.GONE);
								((ViewGroup)findViewById(R.id.preview_layout_track)).setVisibility(View.GONE);
								btnPost.setVisibility(View.GONE);
								// The post button is re-enabled even though it is hidden, which
								// undoes disableAll for it.
								btnPost.setEnabled(true);
								
							}else if(result.has("error")){
								String sMsg = result.getJSONObject("error").getString("description");
								enableAll();
								Toast.makeText(PreviewTrackActivity.this, sMsg, Toast.LENGTH_SHORT).show();
							}
						}catch(JSONException e){
							Log.d(TAG, e.getMessage(), e);
							enableAll();
							Toast.makeText(PreviewTrackActivity.this, "Could not read the server response.", Toast.LENGTH_SHORT).show();
						}
					}    				
    			}).execute();
        		
        		
        	}
        });
        
        // With neither an Rdio id nor an iTunes view URL, there is nothing to play or link to.
        // This checks itunes_track_url, not the preview URL used by the play handler.
        if(sRdioId == null && sItunesViewUrl == null){
        	btnPlay.setEnabled(false);
        	btnPlay.setImageResource(R.drawable.sample_not_available);
        	btnPlus.setVisibility(View.GONE);
        }
    }
    
    /**
     * Called with the song-check response. A Foursquare check-in happens only with stored access
     * plus the toggle, and a tweet only with stored access plus the toggle. All failures are
     * caught and logged. Because one try block covers both, a missing foursquare_string or a
     * Foursquare error also skips the tweet.
     */
    public void postToSocial(String data){
    	myApp.loginIfNot();
    	
    	String vid = null;
    	String vName = null;
    	try{
    		String status = "";
    		JSONObject result = new JSONObject(data);
    		if(result.has("track")){
    			songCheck = result.getJSONObject("track");
    			if(Persist.has4SqAccess(this) && Persist.getBoolean(this, "4SqShare")){
    				if(songCheck.has("foursquare_vid")) vid = songCheck.getString("foursquare_vid");
    				if(songCheck.has("venue_name")) vName = songCheck.getString("venue_name");
    				status = songCheck.getString("foursquare_string");
    				Log.d(TAG, "OATUH: " + (myApp.m4Sq.getOAuthToken() != null));
    				// The location is sent as "lat,lon". For example, 40.7 and -74.0 give
    				// "40.7,-74.0".
    				fi.foyt.foursquare.api.Result<Checkin> resultCheck = myApp.m4Sq.checkinsAdd(vid, vName, status, "public", lat + "," + lon, null, null, null);
    				Log.d(TAG, "4sq:Errors:" + resultCheck.getMeta().getErrorDetail());
    			}
    			if(Persist.hasTwitterAccess(this) && Persist.getBoolean(this, "TWShare")){
    				// Without tweet_string, status is left unchanged. That is the Foursquare text
    				// if the check-in ran, or "" if it did not.
    				if(songCheck.has("tweet_string")){
    					status = songCheck.getString("tweet_string");
    					Log.d(TAG, "using tweet string: " + status);
    				}
    				else Log.d(TAG, "using android tweet string");
    				myApp.mTwi.updateStatus(status);
    			}
    		}
    	}catch(JSONException e){
    		Log.d(TAG, e.getMessage(), e);
    	}catch(FoursquareApiException e){
    		Log.d(TAG, e.getMessage(), e);
    	}catch(TwitterException e){
    		Log.d(TAG, e.getMessage(), e);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only REQ_LOGIN is handled; other request codes are ignored after the superclass call.
    	switch(requestCode){
    	case REQ_LOGIN:
    		updateShareButtons();
    		break;
    	}
    }
    
    /**
     * Covers the three share toggles, post, play and the partner button, so nothing can change or
     * resend the check-in while the request runs.
     */
    public void disableAll(){
    	btnTw.setEnabled(false);
    	btnFb.setEnabled(false);
    	btn4sq.setEnabled(false);
    	btnPost.setEnabled(false);
    	btnPlay.setEnabled(false);
    	btnPlus.setEnabled(false);
    }
    
    public void enableAll(){
    	btnTw.setEnabled(true);
    	btnFb.setEnabled(true);
    	btn4sq.setEnabled(true);
    	btnPost.setEnabled(true);
    	btnPlay.setEnabled(true);
    	btnPlus.setEnabled(true);
    }

	/**
	 * Empty: this screen takes no action on this callback.
	 */
	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}
}
