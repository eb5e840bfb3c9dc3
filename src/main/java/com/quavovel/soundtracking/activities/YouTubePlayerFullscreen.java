/*
 * Finds the player fragment in R.id.container or adds a new one, then initializes it with the
 * YOUTUBE_API_KEY setting of the current environment. onInitializationSuccess keeps the player,
 * switches it to full screen and calls finish when full screen ends. onInitializationFailure calls
 * finish too. The overridden finish is the single exit point, where the position is written to
 * Persist.
 */
package com.quavovel.soundtracking.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;

/**
 * Plays the video in the "videoId" extra full screen, from the position the inline player stored in
 * YOUTUBE_LAST_PLAYBACK_MILLIS. Leaving full screen or pressing back closes it and stores the
 * position again, so the inline player goes on from there.
 */
public class YouTubePlayerFullscreen extends FragmentActivity implements YouTubePlayer.OnInitializedListener {
	public static final String TAG = "YouTubePlayerFullscreen";

	private YouTubePlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_pages);

		YouTubePlayerSupportFragment playerFragment =
				(YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		// After a restart the fragment manager has already restored the player fragment, so it is
		// looked up first and only added when absent.
		if (playerFragment == null) {
			playerFragment = YouTubePlayerSupportFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.container, playerFragment).commit();
		}
		playerFragment.initialize(Constants.getC(this, "YOUTUBE_API_KEY"), this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		mPlayer = player;
		mPlayer.setFullscreen(true);
		mPlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
			@Override
			public void onFullscreen(boolean isFullscreen) {
				if (!isFullscreen) {
					finish();
				}
			}
		});

		// A restored player keeps its own video and position, so loading here would jump back to
		// the stored millis.
		if (!wasRestored) {
			mPlayer.loadVideo(getIntent().getStringExtra("videoId"),
					Persist.getInt(this, "YOUTUBE_LAST_PLAYBACK_MILLIS"));
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		finish();
	}

	@Override
	public void finish() {
		// mPlayer is still null when initialization failed, and then the stored position is left
		// unchanged.
		if (mPlayer != null) {
			Persist.setInt(this, "YOUTUBE_LAST_PLAYBACK_MILLIS", mPlayer.getCurrentTimeMillis());
		}
		super.finish();
	}
}
