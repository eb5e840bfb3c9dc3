/*
 * Base for screens that play music, either a track streamed through the Rdio client or a plain
 * audio URL played by MediaPlayer. playRdio starts a FetchRdio task that prepares the Rdio player.
 * If that player reports an error, playback falls back to a FetchItunes task for the given URL.
 * Both paths start playback once the player is prepared, then call the OnMusicPreppedListener, and
 * they hand the end of the track to the caller's OnCompletionListener. The static Rdio client is
 * created in onResume from cached credentials, and onPause tears it down together with both
 * players and any running fetch.
 */
package com.quavovel.soundtracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.util.Log;

import com.cyvonix.android.api.Rdio;
import com.cyvonix.android.api.RdioListener;

import java.io.IOException;

public class BasePlayerActivity extends BaseSoundTrackingActivity implements RdioListener {
	public static final String TAG = "BaseRdioActivity";
	
	public static final String PREF_ACCESSTOKEN = "prefs.accesstoken";
	public static final String PREF_ACCESSTOKENSECRET = "prefs.accesstokensecret";

	/**
	 * Static, so every instance shares them; onResume reloads them from preferences each time the
	 * client is rebuilt.
	 */
	private static String accessToken = null;
	private static String accessTokenSecret = null;
	
	public static final int REQUEST_AUTHORISE_APP = 100;
	/**
	 * Static and shared across instances. Null means onResume must build a new client, and onPause
	 * sets it back to null.
	 */
	public static Rdio rdio;
	public FetchRdio rdioTask;
	public MediaPlayer rdioPlayer;

	/**
	 * Player for the URL path; FetchItunes writes it and onPause releases it.
	 */
	MediaPlayer mp;

	@Override
	protected void onResume() {
		super.onResume();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		
    	Log.d(TAG, "onResume");
		if (rdio == null) {

            // Try to grab the access token and access token secret from the preferences
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            accessToken = settings.getString(PREF_ACCESSTOKEN, null);
            accessTokenSecret = settings.getString(PREF_ACCESSTOKENSECRET, null);
            
            // Both values must be present to count as cached. If only one is found, both are
            // cleared, so the client starts without credentials rather than with half a pair.
            if (accessToken != null && accessTokenSecret != null) {
                Log.d(TAG, "Found cached credentials:");
            } else {
                accessToken = accessTokenSecret = null;
            }

            // Construct an instance of the Rdio object, which you could persist and retain
            // e.g. by storing it in your Application object.
            rdio = new Rdio(getC("RDIO_KEY"), getC("RDIO_SECRET"), accessToken, accessTokenSecret, this, this);
		}
	}
	
	@Override
    protected void onPause() {
		stopProgress();
        Log.i(TAG, "onPAUSE");
        // Nulling the client makes the next onResume create a fresh one.
        if (rdio != null) { rdio.cleanup(); rdio = null; }
        if( mp != null ) {
        	try {
	        	if (mp.isPlaying()) {
	        		mp.stop();
	        	}
        	}
        	finally {
        		mp.release();
    	        mp = null;
    	        System.gc();
    	    	Log.d(TAG, "end of mp cleanup");
        	}
        }
        if( rdioPlayer != null ) {
  	        rdioPlayer.reset();
 	        rdioPlayer.release();
	        rdioPlayer = null;
	    	Log.d(TAG, "end of rdio player cleanup");
        }
        // A fetch that is still running is cancelled with interruption; a finished one is left
        // alone.
        if (rdioTask != null && rdioTask.getStatus() != Status.FINISHED) {
        	rdioTask.cancel(true);
	    	Log.d(TAG, "rdio task cancelled");
        }
        else {
	    	Log.d(TAG, "not cancelling rdio task");
        }
        super.onPause();
    };

	public void onRdioAuthorised(String accessToken, String accessTokenSecret) {
    	Log.i(TAG, "Application authorised, saving access token & secret.");
    	
    	// Save the user's access token for later.
	    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	    // commit writes synchronously, so the token pair is stored before this method returns.
	    Editor editor = settings.edit();
	    editor.putString(PREF_ACCESSTOKEN, accessToken);
	    editor.putString(PREF_ACCESSTOKENSECRET, accessTokenSecret);
	    editor.commit();
	}
	
	public void onRdioUserAppApprovalNeeded(Intent authorisationIntent) {
	}
	
	public void onRdioReady() {
    	Log.d(TAG, "RDIOREADY");
	}
	/**
	 * Callback fired right after a prepared player starts playing.
	 */
	abstract class OnMusicPreppedListener {
		public abstract void onMusicPrepped();
	}
	
	class FetchItunes extends AsyncTask<String, String, String> {
		OnCompletionListener ocl;
		OnMusicPreppedListener ompl;

		public FetchItunes(OnCompletionListener ocl, OnMusicPreppedListener ompl) {
			this.ocl = ocl;
			this.ompl = ompl;
		}
		
		@Override
		protected String doInBackground(String... params) {
            try {
                // Any earlier URL player is released before a new one replaces it in the shared
                // field.
                if (mp != null) { mp.release(); }
                mp = new MediaPlayer();
                mp.reset();
                mp.setDataSource(params[0]);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setOnPreparedListener(new OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
			            mp.start();
		            	ompl.onMusicPrepped();
		        	}
		        });
                mp.setOnCompletionListener(ocl);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            mp.prepareAsync();   // prepare async to not block main thread
			return null;
		}	
	}
    
	class FetchRdio extends AsyncTask<String, String, String> {
		OnCompletionListener ocl;
		OnMusicPreppedListener ompl;
		String iTunesUrl;

		public FetchRdio(OnCompletionListener ocl, OnMusicPreppedListener ompl, String iTunesUrl) {
			this.ocl = ocl;
			this.ompl = ompl;
			this.iTunesUrl = iTunesUrl;
		}
		
		@Override
		protected String doInBackground(final String... args) {
    		Log.d(TAG, "rdioTrack playing[" + args[0] + "]");
			// args[0] is the Rdio track id passed by playRdio. A null player is only logged, so
			// neither callback fires and there is no fallback to iTunesUrl.
			rdioPlayer = rdio.getPlayerForTrack(args[0], null, true);
			if( rdioPlayer == null ) {
	    		Log.d(TAG, "rdioPlayer is null");
			}
			else {
				rdioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
			    		Log.d(TAG, "onError: what[" + what + "] extra [" + extra + "]");
			    		// The failed Rdio player is released and the track is retried from
			    		// iTunesUrl, if there is one. Returning false tells MediaPlayer the error
			    		// was not handled, which also triggers the completion listener.
			    		if( mp != null ) { mp.reset(); mp.release(); }
						rdioPlayer = null;
						if (iTunesUrl != null)
				            new FetchItunes(ocl, ompl).execute(new String[]{iTunesUrl});
						return false;
					}
				});
	    		Log.d(TAG, "rdioTrack received");
				rdioPlayer.setOnPreparedListener(new OnPreparedListener() {
					// Starts the rdioPlayer field rather than the callback's argument, and calls
					// ompl after playback starts.
					public void onPrepared(MediaPlayer mp) {
						rdioPlayer.start();
		            	ompl.onMusicPrepped();
		        	}
		        });
				rdioPlayer.setOnCompletionListener(ocl);
				rdioPlayer.prepareAsync();
	    		Log.d(TAG, "rdioTrack prepared");
	    		Log.d(TAG, "rdioTrack setup finished");
			}
			return null;
		}	
	}
    
	/**
	 * Keeps the task in rdioTask so onPause can cancel it. A null trackId does nothing, not even
	 * the iTunesUrl fallback.
	 */
	public void playRdio(final OnCompletionListener ocl, final OnMusicPreppedListener ompl, final String trackId, final String iTunesUrl) {
    	if( trackId != null ) {
    		Log.d(TAG, "playing rdio trac [" + trackId + "]");
    		rdioTask = new FetchRdio(ocl, ompl, iTunesUrl);
    		rdioTask.execute(new String[]{trackId});
    	}
    	else {
    		Log.d(TAG, "not playing rdio trac [" + trackId + "]");
    	}
	}
    
    @Override
	public void onRdioUserPlayingElsewhere() { }

    public void onResult( Intent i, int requestCode, int resultCode ) { }
}
