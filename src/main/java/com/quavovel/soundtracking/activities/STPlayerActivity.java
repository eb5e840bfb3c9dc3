/*
 * Base activity that plays a song's audio through one of two MediaPlayer fields: one built for an
 * iTunes preview URL, or one obtained from the Rdio SDK for a track key. play picks the source and
 * starts a background task that configures the player and calls prepareAsync. Once the player is
 * prepared it starts, and the caller's OnMusicPreppedListener fires. Each task checks isCancelled
 * between setup steps so that onPause and stop can abort it. The player fields are shared between
 * the UI thread and the tasks, and the iTunes setup and the mp cleanup in onPause both synchronize
 * on the activity instance.
 */
package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.cyvonix.android.api.Rdio;
import com.cyvonix.android.api.RdioListener;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.RdioSingleton;

import java.io.IOException;

public class STPlayerActivity extends STActivity implements RdioListener {

	public static final String TAG = "BasePlayerActivity";
	public static final int REQUEST_AUTHORISE_APP = 100;

	/**
	 * Player for iTunes previews; each FetchItunes run releases and replaces it, and onPause and
	 * stop release it and set it to null.
	 */
	public MediaPlayer mp;
	/**
	 * Player returned by the Rdio SDK; FetchRdio sets it, and its error listener, stop and onPause
	 * set it back to null.
	 */
	public MediaPlayer rdioPlayer;
	/**
	 * Obtained in every onResume; FetchRdio calls getPlayerForTrack on it, so it must be set
	 * before that task runs.
	 */
	public Rdio rdio;

	/**
	 * The most recently started setup tasks, kept so that onPause and stop can cancel them.
	 */
	public FetchRdio rdioTask;
	public FetchItunes itunesTask;

	/**
	 * Callbacks
	 */
	public abstract class OnMusicPreppedListener {
		/**
		 * Called from onPrepared only after start has already been called on the player.
		 */
		public abstract void onMusicPrepped();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Clears whatever items the superclass added; returning true still lets the now empty menu
		// be shown.
		menu.clear();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Registers this activity as the Rdio listener again on each resume, which pairs with
		// rdio.cleanup in onPause.
		rdio = RdioSingleton.get(this, this);
	}

	@Override
	protected void onPause() {
		Logger.d(TAG, "onPause");
		
		stopProgress();
		
		// Only unfinished tasks are cancelled; cancel(true) also interrupts the worker thread, and
		// the task notices the cancellation at its next isCancelled check.
		if (rdioTask != null && rdioTask.getStatus() != AsyncTask.Status.FINISHED) {
			rdioTask.cancel(true);
			Logger.d(TAG, "rdio task cancelled");
		}
		else {
			Logger.d(TAG, "not cancelling rdio task");
		}
		
		if (itunesTask != null && itunesTask.getStatus() != AsyncTask.Status.FINISHED) {
            itunesTask.cancel(true);
            Logger.d(TAG, "itunes task cancelled");
		}
		else {
			Logger.d(TAG, "not cancelling itunes task");
		}
		
        if (rdio != null) {
            rdio.cleanup();
        }

        // Locks the same monitor as FetchItunes.doInBackground, so mp is not released while that
        // task is replacing or configuring it.
        synchronized (this) {
        if (mp != null) {
        	try {
                if (mp.isPlaying()) {
        			mp.stop();
        		}
            	mp.release();
            	mp = null;
            	Logger.d(TAG, "end of mp cleanup");
        	}
        	catch (IllegalStateException ex) {
        		
        	}
        }
        }
        
        if (rdioPlayer != null) {
            rdioPlayer.reset();
            rdioPlayer.release();
            rdioPlayer = null;
            Logger.d(TAG, "end of rdio player cleanup");
        }
        
        super.onPause();
    }

	@Override
    public void onRdioAuthorised(String accessToken, String accessTokenSecret) {
        Logger.i(TAG, "Application authorised, saving access token & secret.");

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("prefs.accesstoken", accessToken);
        edit.putString("prefs.accesstokensecret", accessTokenSecret);
        edit.commit();
    }

    @Override
    public void onRdioUserAppApprovalNeeded(Intent i) {
    }

    @Override
    public void onRdioUserPlayingElsewhere() {
    }

    @Override
    public void onRdioReady() {
    	Logger.d(TAG, "RDIOREADY");
    }

	public void play(final MediaPlayer.OnCompletionListener ocl, final OnMusicPreppedListener ompl, Song song) {
		// The iTunes preview wins when both sources exist; with neither, no task starts and
		// neither listener is ever called.
		if(song.itunes != null) {
			itunesTask = new FetchItunes(ocl, ompl);
			itunesTask.execute(new String[]{ song.itunes.preview_url });
		} 
		else
		if(song.rdio != null) {
			rdioTask = new FetchRdio(ocl, ompl, null); // no iTunes preview to fall back to
			rdioTask.execute(new String[]{ song.rdio.key });
		}
	}

	public void resume() {
		// mp takes precedence, so rdioPlayer is only restarted when no iTunes player exists.
		if(mp != null)
			try {
				mp.start();
			} catch (IllegalStateException ise) {
				catchPlayerException();
			}
		else if(rdioPlayer != null)
			rdioPlayer.start();
	}

	public void pause() {
		try {
			if(mp != null && mp.isPlaying()) {
				mp.pause();
			}
			if(rdioPlayer != null && rdioPlayer.isPlaying())
				rdioPlayer.pause();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Releases both players and cancels any pending setup tasks. Each player field is set to null
	 * once its player is released.
	 */
	public void stop() {
		try {
			if(rdioPlayer != null) {
				if(rdioPlayer.isPlaying()) {
					rdioPlayer.stop();
				}
				rdioPlayer.release();
				rdioPlayer = null;
			}
			if(mp != null) {
				if(mp.isPlaying()) {
					mp.stop();
				}
				mp.release();
				mp = null;
			}
		} catch (IllegalStateException ex) {

		}
		
		// cancel on a task that has already finished has no effect, so no status check is needed
		// here.
		if(rdioTask != null) {
			rdioTask.cancel(true);
		}
		if(itunesTask != null) {
			itunesTask.cancel(true);
		}
		
	}

	private void catchPlayerException(){
		if (mp != null && mp.isPlaying()){ 
			Log.d("TAG------->", "player is running");  //check the state of running player
			mp.stop();
			Log.d("Tag------->", "player is stopped"); //stop the player
			mp.release();
			Log.d("TAG------->", "player is released");//release the player
		}
	}
	
	/**
	 * Builds mp for the preview URL in uri[0] while holding the activity lock; the result is
	 * always null, and all effects happen through the player's listeners.
	 */
	public class FetchItunes extends AsyncTask<String, String, String> {
		MediaPlayer.OnCompletionListener ocl;
		OnMusicPreppedListener ompl;

		public FetchItunes(final MediaPlayer.OnCompletionListener ocl, final OnMusicPreppedListener ompl) {
			this.ocl = ocl;
			this.ompl = ompl;
		}

		@Override
		protected String doInBackground(String... uri) {
			synchronized (STPlayerActivity.this) {
			try {

				// Once prepareAsync has been issued, cancelling the task no longer matters:
				// onPrepared does not check for cancellation and will start playback.
				if (isCancelled()) {
					Logger.d(TAG, "itunes cancelled 1");
				}
				else {
					// The previous player is released before a new one is assigned, so at most one
					// iTunes player is ever held.
					if (mp != null) mp.release();
					mp = new MediaPlayer();			

					mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(STPlayerActivity.this,
											R.string.media_player_cant_play_stream,
										Toast.LENGTH_LONG).show();
								}
							});

							Logger.e("MediPlayer Error", "what: " + what + ", extra: " + extra);
							mediaPlayer.reset();
							// Returning false reports the error as not handled by this listener.
							return false;
						}
					});

					// reset puts the new player into the idle state that setDataSource requires.
					mp.reset();

					if (isCancelled()) {
						Logger.d(TAG, "itunes cancelled 2");
					}
					else {

						mp.setDataSource(uri[0]);

						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

						if (isCancelled()) {
							Logger.d(TAG, "itunes cancelled 3");
						}
						else {
							mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

								@Override
								public void onPrepared(MediaPlayer mediaPlayer) {
									if (mediaPlayer != null) {
										mediaPlayer.start();
										ompl.onMusicPrepped();
									}
								}
							});

							if (isCancelled()) {
								Logger.d(TAG, "itunes cancelled 4");
							}
							else {
								mp.setOnCompletionListener(ocl);

								if (isCancelled()) {
									Logger.d(TAG, "itunes cancelled 5");
								}
								else {
									mp.prepareAsync();
								}

							}
						}

					}


				}

			} catch (IOException e) {
				// Toasts must be shown on the UI thread, while this code runs on the task's worker
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(STPlayerActivity.this,
								R.string.media_player_cant_play_stream,
								Toast.LENGTH_LONG).show();
					}
				});

				if (mp != null) {
					mp.reset();
				}
				e.printStackTrace();
			} catch (RuntimeException e){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(STPlayerActivity.this,
								R.string.media_player_cant_play_stream,
								Toast.LENGTH_LONG).show();
					}
				});

				if (mp != null) {
					mp.reset();
				}
				e.printStackTrace();
			} catch(Exception ex) {
				if (mp != null) {
					mp.reset();
				}
				ex.printStackTrace();
			}
			}
			return null;
		}
	}

	
	/**
	 * A null trackId only logs and does nothing else; iTunesUrl is kept on the task so the error
	 * listener can start a FetchItunes with it.
	 */
	public void playRdio(final MediaPlayer.OnCompletionListener ocl, final OnMusicPreppedListener ompl, final String trackId, final String iTunesUrl) {
		if (trackId != null) {
			
			Logger.d(TAG, "playing rdio trac [" + trackId + "]");
			
			rdioTask = new FetchRdio(ocl, ompl, iTunesUrl);
			rdioTask.execute(trackId);
			
		} else {
			Logger.d(TAG, "not playing rdio trac [" + trackId + "]");
		}
	}

	/**
	 * Sets up rdioPlayer for the Rdio track key in args[0]; unlike FetchItunes, it does not lock
	 * the activity.
	 */
	public class FetchRdio extends AsyncTask<String, String, String> {
		MediaPlayer.OnCompletionListener ocl;
		OnMusicPreppedListener ompl;
		String iTunesUrl;
		
		public FetchRdio(final MediaPlayer.OnCompletionListener ocl, final OnMusicPreppedListener ompl, final String iTunesUrl) {
			this.ocl = ocl;
			this.ompl = ompl;
			this.iTunesUrl = iTunesUrl;
		}

		@Override
		protected String doInBackground(String...args) {
			Logger.d(TAG, "rdioTrack playing[" + args[0] + "]");
			
			if (isCancelled()) {
				Logger.d(TAG, "rdio cancelled 1");
			}
			else {
				
				// A null player ends the task with only a log line, and neither listener is
				// called.
				rdioPlayer = rdio.getPlayerForTrack(args[0], null, true);
    			if (rdioPlayer != null) {
    				
    				if (isCancelled()) {
    					Logger.d(TAG, "rdio cancelled 2");
    				}
    				else {
    				
	    				rdioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {	
	    					@Override
	    					public boolean onError(MediaPlayer mp, int what, int extra) {
	    		 				// On error the Rdio player is released, the field is set to null,
	    		 				// and the iTunes preview, if there is one, is started with the same listeners.
	    		 				Logger.d(TAG, "onError: what[" + what + "] extra [" + extra + "]");
	    		 				
	    		 				if (mp != null) {
	    		 					try {
	    		 						mp.stop();
	    		 					}
	    		 					catch (IllegalStateException stateError) {
	    	
	    		 					}
	    		 					mp.release();
	    		 				}
	    		 				rdioPlayer = null;
	    		 			
	    		 				// fall back to the iTunes preview
	    		 				if (iTunesUrl != null) {
	    		 					itunesTask = new FetchItunes(ocl, ompl);
	    		 					itunesTask.execute(iTunesUrl);
	    		 				}
	    		 				
	    		 				return false;
	    					}
	    				});
	    				
	    				if (isCancelled()) {
	    					Logger.d(TAG, "rdio cancelled 3");
	    				}
	    				else {
	    				
				
		    				Logger.d(TAG, "rdioTrack received");
		    				
		    				if (isCancelled()) {
		    					Logger.d(TAG, "rdio cancelled 4");
		    				}
		    				else {
		    				
			    				Logger.d(TAG, "rdioTrack prepared");
				    			// Checked again because the error listener may already have set
				    			// the field to null.
				    			if (rdioPlayer != null) {	
				    				rdioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				    					
				    					@Override
				    					public void onPrepared(MediaPlayer mediaPlayer) {
				    						// Tests the field rather than the callback argument,
				    						// so a player that the error path has already cleared
				    						// is not started.
				    						if (rdioPlayer != null) {
				    							rdioPlayer.start();	
														
				    							ompl.onMusicPrepped();
				    						}
				    					}
				    				});
			
				    				rdioPlayer.setOnCompletionListener(ocl);
				    				rdioPlayer.prepareAsync();
				    			}

				    			if (isCancelled()) {
				    				Logger.d(TAG, "rdio cancelled 5");
				    			}
				    			else {
				    				Logger.d(TAG, "rdioTrack setup finished");
				    			}
				    		}
			    		}
	    			}
	    			
	    		}
	    		else {
	    			Logger.d(TAG, "rdioPlayer is null");
	    		}
	    	}
	   

			return null;
		}
	}

	
}
