/*
 * Adapts a song search response into list rows whose media button plays, pauses or resumes a
 * preview, with at most one song tracked as playing. A click picks one of three paths: resume the
 * paused tracked song, pause the playing tracked song, or stop everything and start a new preview
 * through the activity's iTunes or Rdio fetch task. The activity's player callbacks then move that
 * song from BUFFERING to PLAYING and later to NULL. A Timer started in the constructor fires every
 * 100 ms and hands Timer_Tick to the UI thread, which draws progress on the tracked row's button
 * while TIMER_PAUSED is false.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STPlayerActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.api_response.SongSearchResponse;
import com.quavovel.soundtracking.ui.STMediaButton;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A custom {@link BaseAdapter} for song search results with preview playback.
 *
 */
public class SongSearchAdapter extends BaseAdapter {

	private static final String TAG = "UniversalSearchAdapter";
	/**
	 * Period of the progress Timer, so the button is redrawn about ten times a second.
	 */
	private static final int PLAYBACK_UPDATE_TIME_MS = 100;
	private STPlayerActivity act;
	public SongSearchResponse mSongSearchResponse;
	/**
	 * Song whose preview was last started from this adapter; compared by reference with list items
	 * to tell whether a click is on the same song.
	 */
	private Song mPlayingSong;
	/**
	 * Row holder of the tracked song; Timer_Tick and clearAllPlaying update its button, so it must
	 * be set before TIMER_PAUSED becomes false.
	 */
	private ViewHolder mPlayingSongHolder;
	private ImageLoader mImageLoader;
	private LayoutInflater inflater;
	
	public Timer playbackProgress;
	/**
	 * Fallback length in milliseconds, used when the player reports a duration below 1.
	 */
	private int DEFAULT_DURATION = 30000;

	/**
	 * Starts true so the Timer, which runs from construction, draws nothing until a preview is
	 * prepared or resumed.
	 */
	public Boolean TIMER_PAUSED = true;
	TimerTask progressTimerTask = new TimerTask() {
		@Override
		public void run() {
			TimerMethod();
		}
	};
	
    private STPlayerActivity.FetchItunes itunesTask;
    private STPlayerActivity.FetchRdio rdioTask;
	
	/**
	 * Runs on the UI thread and reads position and duration from whichever player is playing; if
	 * neither is, pos stays 0 and the bar shows 0.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			
			if (!TIMER_PAUSED) {
				float pos = 0;
				float duration = 0;

				if (act.mp != null && act.mp.isPlaying()) {
					pos = act.mp.getCurrentPosition();
					duration = act.mp.getDuration();
				} else if (act.rdioPlayer != null && act.rdioPlayer.isPlaying()) {
					pos = act.rdioPlayer.getCurrentPosition();
					duration = act.rdioPlayer.getDuration();
				}
				
				if (duration < 1) {
					duration = DEFAULT_DURATION;
				}

				// Percent of the preview played, e.g. pos 4500 with an unknown duration uses 30000
				// and gives 15.
				float prog = (pos / duration) * 100f;

				mPlayingSongHolder.btnMedia.setProgress(Math.round(prog));
			}
		}
	};
	
	public SongSearchAdapter(STPlayerActivity act, SongSearchResponse songSearchRepsonse) {
		this.act = act;
		mSongSearchResponse = songSearchRepsonse;
		mImageLoader = ImageLoader.getInstance();
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The Timer starts at once with no delay, so ticks arrive before any song is chosen.
		playbackProgress = new Timer();
		playbackProgress.schedule(progressTimerTask, 0, PLAYBACK_UPDATE_TIME_MS);
	}

	public static class ViewHolder {

		public TextView trackName;
		public TextView artistName;
		public TextView albumName;
		public ImageView image;
		public STMediaButton btnMedia;
		public RelativeLayout layout;
		/**
		 * Position this holder was last bound to; the click listener reads it at click time
		 * because a recycled view may now show a different row.
		 */
		public int holderPos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		final ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.song_search_item, null);
			holder = new ViewHolder();

			holder.layout = (RelativeLayout) vi.findViewById(R.id.track_rl);
			holder.trackName = (TextView) vi.findViewById(R.id.txt_song_name);
			holder.artistName = (TextView) vi.findViewById(R.id.txt_artist_name);
			holder.albumName = (TextView) vi.findViewById(R.id.album_name);
			holder.btnMedia = (STMediaButton) vi.findViewById(R.id.btn_media);
			holder.image = (ImageView) vi.findViewById(R.id.img_artist);
			vi.setTag(holder);

		} else
			holder = (ViewHolder) vi.getTag();

		holder.holderPos = position;
		Song song = mSongSearchResponse.songs.get(position);

		holder.trackName.setText(song.name);

		holder.artistName.setText(song.artist_display_name);

		if (song.release_date != null) {
			// Appends the first four characters of release_date in parentheses after the album
			// name.
			holder.albumName.setText(song.album_name + " (" + song.release_date.substring(0, 4) + ")");
		} else {
			holder.albumName.setText(song.album_name);
		}

		// The button is hidden only when the song has neither a non-empty iTunes preview URL nor a
		// non-empty Rdio key.
		if ((song.itunes == null || song.itunes.preview_url == null || song.itunes.preview_url.length() <= 0) && (song.rdio == null || song.rdio.key == null || song.rdio.key.length() <= 0)) {
			// no preview available
			holder.btnMedia.setVisibility(View.GONE);
		} else {
			holder.btnMedia.setVisibility(View.VISIBLE);
		}

		if (song.song_state == Song.SongState.PLAYING) {
			holder.layout.setBackgroundResource(R.drawable.pressable_usearch_row_bg);
		} else if (song.song_state == Song.SongState.PAUSED) {
			holder.layout.setBackgroundResource(R.drawable.pressable_usearch_row_bg);
		} else if (song.song_state == Song.SongState.BUFFERING) {
			holder.layout.setBackgroundResource(R.drawable.pressable_usearch_row_bg);
		} else if (song.song_state != Song.SongState.PLAYING && song.song_state != Song.SongState.PAUSED && song.song_state != Song.SongState.BUFFERING) {
			holder.layout.setBackgroundResource(R.drawable.lightbg_pressed);
		}

		holder.btnMedia.changeState(song.song_state);
		
		mImageLoader.displayImage(song.album_art_urls.thumb, holder.image);

		final ViewHolder boundHolder = holder;
		
		holder.btnMedia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.v(TAG, "btnPlay clicked");
				
				Instrumentation.fireSimple("user played a post");

				// A paused preview resumes only when the click is on the row that shows that song.
				if (mPlayingSong != null && mPlayingSong.song_state == Song.SongState.PAUSED && mPlayingSong == mSongSearchResponse.songs.get(boundHolder.holderPos)) {
					if (act.rdioPlayer != null)
						act.rdioPlayer.start();
					else if (act.mp != null)
						act.mp.start();

					// update clicked position & start playing
					mPlayingSongHolder = boundHolder;
					mPlayingSong.song_state = Song.SongState.PLAYING;
					TIMER_PAUSED = false;

					boundHolder.btnMedia.changeState(mPlayingSong.song_state);

				} else if (mPlayingSong != null && mPlayingSong.song_state == Song.SongState.PLAYING && mPlayingSong == mSongSearchResponse.songs.get(boundHolder.holderPos)) {
					if (act.mp != null)
						act.mp.pause();
					if (act.rdioPlayer != null)
						act.rdioPlayer.pause();

					mPlayingSong.song_state = Song.SongState.PAUSED;
					TIMER_PAUSED = true;

					boundHolder.btnMedia.changeState(mPlayingSong.song_state);
				} else {
					// Third path: any other click stops both players and cancels pending fetches
					// so an older preview cannot start after this one.
					if (act.mp != null)
						act.mp.stop();
					if (act.rdioPlayer != null)
						act.rdioPlayer.stop();

					if (itunesTask != null) {
			            Logger.e(TAG, "*** cancelling previous task");
			            itunesTask.cancel(true);
					}

					if (rdioTask != null) {
			            Logger.e(TAG, "*** cancelling previous task");
			            rdioTask.cancel(true);
					}


					// Resets every song to NULL and refreshes the list before the new song is
					// marked BUFFERING, so only one row keeps an active state.
					clearAllPlaying();
					boundHolder.layout.setBackgroundResource(R.drawable.pressable_usearch_row_bg);
					mPlayingSong = mSongSearchResponse.songs.get(boundHolder.holderPos);
					mPlayingSongHolder = boundHolder;
					mPlayingSong.song_state = Song.SongState.BUFFERING;

					MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// The listener reads mPlayingSong when playback ends, so it acts on
							// whichever song is tracked at that moment.
							mPlayingSong.song_state = Song.SongState.NULL;
							boundHolder.layout.setBackgroundResource(R.drawable.pressable_row_bg);
							TIMER_PAUSED = true;
							boundHolder.btnMedia.changeState(mPlayingSong.song_state);
						}
					};

                    STPlayerActivity.OnMusicPreppedListener preppedListener = Objects.requireNonNull(act).new OnMusicPreppedListener() {

						@Override
						public void onMusicPrepped() {
							Logger.e(TAG, "Pos: " + mPlayingSongHolder.holderPos);
							mPlayingSong.song_state = Song.SongState.PLAYING;
							TIMER_PAUSED = false;
							boundHolder.btnMedia.changeState(mPlayingSong.song_state);
						}
					};
					
					String rdioId = null;
	                String iTunesUrl = null;
	                
	                if (mPlayingSong.rdio != null) {
	                	rdioId = mPlayingSong.rdio.key;
	                }
	                
	                if (mPlayingSong.itunes != null) {
	                	iTunesUrl = mPlayingSong.itunes.preview_url;
	                }

	                // Rdio is used whenever a key exists, with the iTunes URL passed along as
	                // well; otherwise the iTunes URL goes to the iTunes task.
	                if (rdioId == null) {
	                	// On the staging environment a toast shows which source is being played.
	                	if(Persist.getString(act, "ENVIRONMENT").equals("STAGING")){
	                		Toast.makeText(act, act.getString(R.string.playing_itunes), Toast.LENGTH_SHORT).show();
	                	}

	                	Logger.d(TAG, "RDIOID null, using iTunes");
	                	itunesTask = act.new FetchItunes(completionListener, preppedListener);
	                	itunesTask.execute(iTunesUrl);
	                } else {
	                	if(Persist.getString(act, "ENVIRONMENT").equals("STAGING")){
	                		Toast.makeText(act, act.getString(R.string.playing_rdio), Toast.LENGTH_SHORT).show();
	                	}
	          			Logger.d(TAG, "getting player for rdio track: [" + rdioId + "]");
	                	rdioTask = act.new FetchRdio(completionListener, preppedListener, iTunesUrl);
	                	rdioTask.execute(rdioId);
	                }
				}
			}
		});

		return vi;
	}

	/**
	 * Runs on the Timer's background thread, so the UI work is posted to the activity's UI thread.
	 */
	private void TimerMethod() {
		act.runOnUiThread(Timer_Tick);
	}

	/**
	 * Clears state for all songs but updates only the tracked holder's button directly; other rows
	 * pick up NULL when notifyDataSetChanged rebinds them.
	 */
	public void clearAllPlaying() {
		for (int i = 0; i < mSongSearchResponse.songs.size(); i++) {

			mSongSearchResponse.songs.get(i).song_state = Song.SongState.NULL;
		}

		if (mPlayingSongHolder != null) {
			mPlayingSongHolder.btnMedia.changeState(Song.SongState.NULL);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSongSearchResponse.songs.size();
	}

	@Override
	public Song getItem(int position) {
		return mSongSearchResponse.songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
