// Stand-in for the YouTube player's YouTubePlayer interface and its listeners, as the player stand-in in
// YouTubePlayerSupportFragment implements them.
package com.google.android.youtube.player;

public interface YouTubePlayer {
	void loadVideo(String videoId, int timeMillis);

	void play();

	void pause();

	void seekToMillis(int millis);

	int getCurrentTimeMillis();

	void setFullscreen(boolean fullscreen);

	void release();

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	/**
	 * Only one reason is declared here, while the YouTube player API's ErrorReason has many more,
	 * such as NETWORK_ERROR and NOT_PLAYABLE.
	 */
	enum ErrorReason {
		UNAUTHORIZED_OVERLAY
	}
}
