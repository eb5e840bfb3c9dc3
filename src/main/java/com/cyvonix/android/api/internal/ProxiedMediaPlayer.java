/*
 * Plays one track from the localhost URL StreamProxy returns and reports progress through
 * PlaybackReporter. The constructor installs proxy listeners on the superclass; the public
 * setOn...Listener overrides only store the caller's listener, which each proxy calls after its
 * own handling. start launches a one-second MonitorTask that shares the report flags with stop,
 * and stop, reset, release, completion and finalize cancel it.
 */
package com.cyvonix.android.api.internal;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Timer;

/**
 * MediaPlayer that plays a track through the local stream proxy and reports
 * playback progress.
 */
public final class ProxiedMediaPlayer extends MediaPlayer {

	OnCompletionListener completionListener;
	OnErrorListener errorListener;
	OnInfoListener infoListener;
	PlaybackReporter reporter;
	boolean startReported, midReported, stopPending;
	String trackKey;
	private Timer monitorTimer;

	protected ProxiedMediaPlayer(String track_id, boolean high_quality) throws IOException {
		super();
		trackKey = track_id;
		reporter = PlaybackReporter.getInstance();
		setAudioStreamType(AudioManager.STREAM_MUSIC);
		// StreamProxy.start must have run first, since getStreamUrl uses its single instance;
		// high_quality is passed on as the buffered-only flag.
		super.setDataSource(StreamProxy.getStreamUrl(track_id, "mp3-low", high_quality));
		// super is called directly because this class's overrides only save the listener.
		super.setOnCompletionListener(new ProxyCompletionListener(this));
		super.setOnInfoListener(new ProxyInfoListener(this));
		super.setOnErrorListener(new ProxyErrorListener(this));
	}

	final void stopMonitor() {
		if (monitorTimer != null) {
			Log.i("RdioAPI", "Monitor stopped");
			try {
				monitorTimer.cancel();
				monitorTimer = null;
			} catch (Exception x) {
				Log.e("RdioAPI", "Could not shut down timer. May be leaking.");
			}
		}
	}

	/**
	 * Compares whole seconds: duration 200900 ms and position 198100 ms give 200 - 198 = 2 left,
	 * so true.
	 */
	final boolean isNearEnd() {
		int position = getCurrentPosition() / 1000;
		int left = (getDuration() / 1000) - position;
		return left < 3;
	}

	@Override
	protected final void finalize() {
		stopMonitor();
		super.finalize();
	}

	@Override
	public final void release() {
		super.release();
		stopMonitor();
	}

	@Override
	public final void reset() {
		super.reset();
		stopMonitor();
	}

	/**
	 * Every setDataSource overload throws, so the source chosen in the constructor cannot be
	 * replaced.
	 */
	@Override
	public final void setDataSource(Context c, Uri u) {
		throw new IllegalStateException("Do not call setDataSource on MediaPlayer objects from the Rdio API");
	}

	@Override
	public final void setDataSource(FileDescriptor fd) {
		throw new IllegalStateException("Do not call setDataSource on MediaPlayer objects from the Rdio API");
	}

	@Override
	public final void setDataSource(FileDescriptor fd, long offset, long length) {
		throw new IllegalStateException("Do not call setDataSource on MediaPlayer objects from the Rdio API");
	}

	@Override
	public final void setDataSource(String path) {
		throw new IllegalStateException("Do not call setDataSource on MediaPlayer objects from the Rdio API");
	}

	@Override
	public final void setOnCompletionListener(OnCompletionListener cl) {
		completionListener = cl;
	}

	@Override
	public final void setOnErrorListener(OnErrorListener el) {
		errorListener = el;
	}

	@Override
	public final void setOnInfoListener(OnInfoListener il) {
		infoListener = il;
	}

	@Override
	public final void start() {
		// The null check stops repeated start calls from creating a second timer.
		if (monitorTimer == null) {
			Log.i("RdioAPI", "Monitor started");
			monitorTimer = new Timer();
			// Every second.
			monitorTimer.scheduleAtFixedRate(new MonitorTask(this), 1000L, 1000L);
		}
		super.start();
	}

	@Override
	public final void stop() {
		stopMonitor();
		// Sends at most one stop report per start report, and none in the last 3 seconds or while
		// not playing.
		if (startReported && stopPending && isPlaying() && !isNearEnd()) {
			stopPending = false;
			int position = getCurrentPosition() / 1000;
			reporter.reportStop(trackKey, position);
		}
		super.stop();
	}
}
