/*
 * Plays a song's audio from either its iTunes preview URL or an Rdio track. Each source is
 * prepared on a background AsyncTask that builds a MediaPlayer into the shared field mp or
 * rdioPlayer. play and playRdio start those tasks, and resume, pause and stop then act on
 * whichever player exists. onPause cancels unfinished tasks, cleans up the Rdio client and
 * releases both players, holding the same fragment lock as the tasks so that creating and
 * releasing a player don't interleave. A failing Rdio player can hand off to a new iTunes task
 * when playRdio was given a preview URL, and a Facebook dialog opens a share composer for a chosen
 * wall or page.
 */
package com.quavovel.soundtracking.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.cyvonix.android.api.Rdio;
import com.cyvonix.android.api.RdioListener;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.ui.TextEntryDialog;
import com.quavovel.soundtracking.util.FacebookUtil;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.RdioSingleton;

public class STPlayerFragment extends STFragment implements RdioListener {
	public static final String TAG = "BasePlayerFragment";
	/**
	 * Latest fetch tasks, kept so onPause and stop can cancel them; each call to play or playRdio
	 * overwrites these references.
	 */
	public FetchItunes itunesTask;
	public FetchRdio rdioTask;

	/**
	 * Holds the iTunes preview player; rdioPlayer below holds the Rdio one, and both are assigned
	 * inside the background tasks.
	 */
	public MediaPlayer mp;

	/**
	 * Static, so every instance shares one Rdio client reference; it is fetched again from
	 * RdioSingleton on each onResume and set to null in onDestroyView.
	 */
	public static Rdio rdio;
	public MediaPlayer rdioPlayer;

	@Override
	public void onResume() {
		super.onResume();
		// Route the hardware volume keys to the music stream while this fragment is active.
		mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		rdio = RdioSingleton.get(mActivity, this);
	}

	@Override
	public void onDestroyView() {
		// Only drops references; onPause, which runs earlier in the lifecycle, has already stopped
		// and released the players.
		rdio = null;
		rdioPlayer = null;
		mp = null;
		rdioTask = null;
		itunesTask = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		Logger.d(TAG, "onPause");

		stopProgress();

		// Only tasks that are pending or running are cancelled; cancel(true) also interrupts
		// doInBackground, whose isCancelled checks then return early.
		if (rdioTask != null && rdioTask.getStatus() != AsyncTask.Status.FINISHED) {
			rdioTask.cancel(true);
			Logger.d(TAG, "rdio task cancelled");
		} else {
			Logger.d(TAG, "not cancelling rdio task");
		}

		if (itunesTask != null && itunesTask.getStatus() != AsyncTask.Status.FINISHED) {
			itunesTask.cancel(true);
			Logger.d(TAG, "itunes task cancelled");
		} else {
			Logger.d(TAG, "not cancelling itunes task");
		}

		if (rdio != null) {
			rdio.cleanup();
		}
		// Same lock as the fetch tasks, so a task can't be partway through assigning a player
		// while it is released here.
		synchronized (this) {
		if (mp != null) {
			// stop can throw IllegalStateException in an error or unprepared state; the finally
			// block still releases the player.
			try {
				if (mp.isPlaying()){
					mp.stop();
				}
			} catch (IllegalStateException e) {
			} finally {
				mp.release();
				mp = null;
				Logger.d(TAG, "end of mp cleanup");
			}
		}
		if (rdioPlayer != null) {
			rdioPlayer.reset();
			rdioPlayer.release();
			rdioPlayer = null;
			Logger.d(TAG, "end of rdio player cleanup");
		}
		}
		super.onPause();
	}


	@Override
	public void onRdioAuthorised(String accessToken, String accessTokenSecret) {
		Logger.i(TAG,"Application authorised, saving access token & secret.");
		// Token and secret go into this activity's private preferences under these keys, and
		// commit writes them synchronously.
		SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("prefs.accesstoken", accessToken);
		editor.putString("prefs.accesstokensecret", accessTokenSecret);
		editor.commit();
	}

	@Override
	public void onRdioUserAppApprovalNeeded(Intent authorisationIntent) {
	}

	@Override
	public void onRdioUserPlayingElsewhere() {
	}

	@Override
	public void onRdioReady() {
		Logger.d(TAG, "RDIOREADY");
	}


	/**
	 * Prefers the iTunes preview when the song has one and otherwise plays the Rdio track; if
	 * neither is set, no task starts.
	 */
	public void play(OnCompletionListener ocl, OnMusicPreppedListener ompl, Song song) {
		if (song.itunes != null) {
			itunesTask = new FetchItunes(ocl, ompl);
			itunesTask.execute(song.itunes.preview_url);
		} else if (song.rdio != null) {
			rdioTask = new FetchRdio(ocl, ompl, null); // no iTunes preview to fall back to
			rdioTask.execute(song.rdio.key);
		}
	}

	/**
	 * mp is checked first; if start throws on mp, catchPlayerException stops and releases it.
	 */
	public void resume() {
		if (mp != null) {
			try {
				mp.start();
			} catch (IllegalStateException e) {
				catchPlayerException();
			}
		} else if (rdioPlayer != null) {
			rdioPlayer.start();
		}
	}

	/**
	 * Acts only while mp is still playing; an exception from stop or release is printed and
	 * swallowed.
	 */
	private void catchPlayerException() {
		try {
			if (mp != null && mp.isPlaying()) {
				Log.d("TAG------->", "player is running");
				mp.stop();
				Log.d("Tag------->", "player is stopped");
				mp.release();
				Log.d("TAG------->", "player is released");
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pauses whichever player is playing; an IllegalStateException from mp skips the Rdio player.
	 */
	public void pause() {
		try {
			if (mp != null && mp.isPlaying()) {
				mp.pause();
			}
			if (rdioPlayer != null && rdioPlayer.isPlaying()) {
				rdioPlayer.pause();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each player is torn down in its own try, so a failure with the Rdio player still lets mp
	 * stop and release before both tasks are cancelled.
	 */
	public void stop() {
		try {
			if (rdioPlayer != null) {
				if (rdioPlayer.isPlaying()) {
					rdioPlayer.stop();
				}
				rdioPlayer.release();
				rdioPlayer = null;
			}
		} catch (IllegalStateException e) {
		}
		try {
			if (mp != null) {
				if (mp.isPlaying()) {
					mp.stop();
				}
				mp.release();
			}
		} catch (IllegalStateException e) {
		}
		if (rdioTask != null) {
			rdioTask.cancel(true);
		}

		if (itunesTask != null) {
			itunesTask.cancel(true);
		}
	}

	/**
	 * Called once a prepared player has started playing.
	 */
	public abstract class OnMusicPreppedListener {
		public abstract void onMusicPrepped();
	}

	public class FetchItunes extends AsyncTask<String, String, String> {
		OnCompletionListener ocl;
		OnMusicPreppedListener ompl;

		public FetchItunes(OnCompletionListener ocl, OnMusicPreppedListener ompl) {
			this.ocl = ocl;
			this.ompl = ompl;
		}

		/**
		 * Rebuilds mp for the URL in params[0] under the fragment lock, checking cancellation
		 * between steps so that a cancelled task returns before prepareAsync. Preparation then
		 * finishes off this thread, and the prepared listener starts playback and notifies ompl.
		 */
		@Override
		protected String doInBackground(String... params) {
			synchronized (STPlayerFragment.this) {
			try {
				if (isCancelled()) {
					Logger.d(TAG, "itunes cancelled 1");
					return null;
				} else {
					// Release any player left from an earlier track before replacing it.
					if (mp != null) mp.release();
					mp = new MediaPlayer();
					mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
							BugSenseHandler.addCrashExtraData(
									"itunes player error code",
									String.valueOf(what)
							);
							BugSenseHandler.addCrashExtraData(
									"itunes player error extra",
									String.valueOf(extra)
							);
							String stackTrace = "Playback Error with MediaPlayer \n"
									+ Log.getStackTraceString(new Exception());
							BugSenseHandler.sendEvent(stackTrace);
							// Returning false makes MediaPlayer also call the completion listener,
							// so ocl still runs after an error.
							mp.reset();
							return false;
						}
					});
					mp.reset();
					if (isCancelled()) {
						Logger.d(TAG, "itunes cancelled 2");
						return null;
					} else {
						mp.setDataSource(params[0]);
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						if (isCancelled()) {
							Logger.d(TAG, "itunes cancelled 3");
							return null;
						} else {
							mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									if (mp != null) {
										mp.start();
										ompl.onMusicPrepped();
									}
								}
							});
							if (isCancelled()) {
								Logger.d(TAG, "itunes cancelled 4");
								return null;
							} else {
								mp.setOnCompletionListener(ocl);
								if (isCancelled()) {
									Logger.d(TAG, "itunes cancelled 5");
									return null;
								} else {
									mp.prepareAsync();
								}
							}
						}
					}
				}


			} catch (Exception e) {
				// A failure such as a bad URL in setDataSource resets the player, and the toast is
				// posted to the UI thread because this runs on the background thread.
				e.printStackTrace();
				if (mp != null) {
					mp.reset();
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, R.string.media_player_cant_play_stream, Toast.LENGTH_LONG).show();
					}
				});
			}
			}
			// The task result is unused and is null on every path.
			return null;
		}
	}

	public class FetchRdio extends AsyncTask<String, String, String> {
		OnCompletionListener ocl;
		OnMusicPreppedListener ompl;
		String rdioUrl;

		public FetchRdio(OnCompletionListener ocl, OnMusicPreppedListener ompl, String rdioUrl) {
			this.ocl = ocl;
			this.ompl = ompl;
			this.rdioUrl = rdioUrl;
		}

		/**
		 * Gets a player for the Rdio track key args[0] outside the lock, then stores and
		 * configures it under the lock. A null player or a cancellation ends the task, and the
		 * player is released if it was already obtained.
		 */
		@Override
		protected String doInBackground(String... args) {
			Logger.d(TAG, "rdioTrack playing[" + args[0] + "]");
			if (isCancelled()) {
				Logger.d(TAG, "rdio cancelled 1");
				return null;
			} else {
				MediaPlayer player = rdio.getPlayerForTrack(args[0], null, true);
				synchronized (STPlayerFragment.this) {
				rdioPlayer = player;
				if (rdioPlayer == null) {
					Logger.d(TAG, "rdioPlayer is null");
					return null;
				} else if (isCancelled()) {
					Logger.d(TAG, "rdio cancelled 2");
					rdioPlayer.release();
					rdioPlayer = null;
					return null;
				} else {
					rdioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(android.media.MediaPlayer mediaPlayer, int what, int extra) {
							BugSenseHandler.addCrashExtraData(
									"rdio player error code",
									String.valueOf(what)
							);
							BugSenseHandler.addCrashExtraData(
									"rdio player error extra",
									String.valueOf(extra)
							);
							String stackTrace = "Playback Error with rdioPlayer \n"
									+ Log.getStackTraceString(new Exception());
							BugSenseHandler.sendEvent(stackTrace);
							Logger.d(TAG, "onError: what[" + what + "] extra [" + extra + "]");
							// fall back to the iTunes preview
							mediaPlayer.release();
							rdioPlayer = null;
							// The fallback plays rdioUrl as given to the constructor. playRdio
							// passes the iTunes URL there; play passes none.
							if (rdioUrl != null) {
								itunesTask = new FetchItunes(ocl, ompl);
								itunesTask.execute(rdioUrl);
							}
							return false;
						}
					});
					if (isCancelled()) {
						Logger.d(TAG, "rdio cancelled 3");
						return null;
					} else {
						Logger.d(TAG, "rdioTrack received");

						if (isCancelled()) {
							Logger.d(TAG, "rdio cancelled 4");
							return null;
						} else {
							Logger.d(TAG, "rdioTrack prepared");
							if (rdioPlayer != null) {
								rdioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mediaPlayer) {
										// Reads the field rather than the argument, so if the
										// error listener or onPause has cleared rdioPlayer before
										// preparation completes, playback doesn't start.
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
								return null;
							} else {
								Logger.d(TAG, "rdioTrack setup finished");
							}
						}

					}
				}
				}
			}
			return null;
		}
	}


	/**
	 * Unlike play, passes iTunesUrl to FetchRdio so an Rdio playback error falls back to the
	 * preview; a null trackId only logs.
	 */
	public void playRdio(OnCompletionListener ocl, OnMusicPreppedListener ompl,
						 String trackId, String iTunesUrl) {

		if (trackId != null) {
			Logger.d(TAG, "playing rdio trac [" + trackId + "]");
			rdioTask = new FetchRdio(ocl, ompl, iTunesUrl);
			rdioTask.execute(trackId);
		} else {
			Logger.d(TAG, "not playing rdio trac [" + trackId + "]");
		}
	}


	public static final int REQUEST_AUTHORISE_APP = 100, DIALOG_FB_WHERE = 1;

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}

	/**
	 * Only DIALOG_FB_WHERE is handled, and any other id returns null; the dialog is built but not
	 * shown here.
	 */
	public Dialog showDialog(int id, Post post, final Song song) {
		Dialog dia = null;

		switch (id) {

			case DIALOG_FB_WHERE:
				Logger.w(TAG, "DIALOG_FB_WHERE");
				AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
				bld.setTitle(getResources().getText(R.string.which_fb_page_dialog_title).toString());

				final String shareString = "";

				bld.setItems(FacebookUtil.getPageNames(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dia, int item) {
						// item 0 is the user's own wall, the rest are their pages
						if (item == 0) {
							showComposer("Facebook", shareString, "facebook", null, post.id);
						} else {
							// Item n maps to the (n-1)th key in fbPages' keySet iteration order,
							// so this relies on getPageNames listing the pages in that same order
							// after the wall entry.
							showComposer("Facebook", shareString, "facebook", String.valueOf(UserSingleton.fbPages.keySet().toArray()[item - 1]), post.id);
						}
					}
				});
				dia = bld.create();
				break;
		}
		return dia;
	}

	/**
	 * Opens a share-type TextEntryDialog with the post id as the postable and extra as the target
	 * page key, which is null for the user's own wall.
	 */
	public void showComposer(String ID, String text, String speaker, String extra, String postable) {
		TextEntryDialog dia = new TextEntryDialog(mActivity,
													   ID,
													   text,
													   postable,
													   speaker,
													   R.style.dialog,
													   extra,
													   TextEntryDialog.Type.SHARE);
		dia.show();
	}
}
