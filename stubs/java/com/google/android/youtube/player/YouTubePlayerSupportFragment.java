// Stand-in for the YouTube player's YouTubePlayerSupportFragment: a plain view naming the video; initialize reports
// success once the fragment starts, loadVideo reports the video as loading, loaded and started, and the play position
// runs on the device clock.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
	private final Player player = new Player();
	private YouTubePlayer.OnInitializedListener pending;
	private TextView screen;

	public static YouTubePlayerSupportFragment newInstance() {
		return new YouTubePlayerSupportFragment();
	}

	/**
	 * developerKey is ignored and no failure is ever reported, whereas the real fragment checks
	 * the key with the YouTube service.
	 */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		pending = listener;
		if (isResumed()) {
			reportInitialized();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		screen = new TextView(getActivity());
		screen.setBackgroundColor(Color.BLACK);
		screen.setTextColor(Color.WHITE);
		screen.setGravity(Gravity.CENTER);
		player.show();
		return screen;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pending != null) {
			reportInitialized();
		}
	}

	private void reportInitialized() {
		YouTubePlayer.OnInitializedListener listener = pending;
		pending = null;
		// wasRestored is always false here, while the real fragment passes true when the player
		// comes back from saved state.
		listener.onInitializationSuccess(this, player, false);
	}

	private class Player implements YouTubePlayer {
		private OnFullscreenListener fullscreenListener;
		private PlayerStateChangeListener stateListener;
		private String videoId;
		private boolean playing;
		private boolean fullscreen;
		private int position;
		private long startedAt;

		public void loadVideo(final String id, int timeMillis) {
			videoId = id;
			position = timeMillis;
			playing = false;
			show();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (!id.equals(videoId)) {
						return;
					}
					play();
					if (stateListener != null) {
						stateListener.onLoading();
						stateListener.onLoaded(id);
					}
					if (playing && stateListener != null) {
						stateListener.onVideoStarted();
					}
				}
			});
		}

		public void play() {
			if (!playing && videoId != null) {
				playing = true;
				startedAt = SystemClock.elapsedRealtime();
				show();
			}
		}

		public void pause() {
			position = getCurrentTimeMillis();
			playing = false;
			show();
		}

		public void seekToMillis(int millis) {
			position = millis;
			startedAt = SystemClock.elapsedRealtime();
		}

		public int getCurrentTimeMillis() {
			return playing ? position + (int) (SystemClock.elapsedRealtime() - startedAt) : position;
		}

		/**
		 * Only the flag and the listener change here, whereas the real player also switches its
		 * view to full screen.
		 */
		public void setFullscreen(boolean fullscreen) {
			if (this.fullscreen != fullscreen) {
				this.fullscreen = fullscreen;
				if (fullscreenListener != null) {
					fullscreenListener.onFullscreen(fullscreen);
				}
			}
		}

		/**
		 * The real player cannot be used after release, while this one still accepts loadVideo and
		 * play.
		 */
		public void release() {
			pause();
			videoId = null;
			fullscreenListener = null;
			stateListener = null;
			show();
		}

		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			stateListener = listener;
		}

		void show() {
			if (screen != null) {
				screen.setText(videoId == null ? "" : "YouTube " + videoId + (playing ? " (playing)" : " (paused)"));
			}
		}
	}
}
