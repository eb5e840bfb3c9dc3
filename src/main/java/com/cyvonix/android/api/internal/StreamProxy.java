package com.cyvonix.android.api.internal;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

/**
 * Serves registered track streams to MediaPlayer through a local socket.
 */
public class StreamProxy {

	static StreamServer activeConnection;
	static boolean bufferedOnly;
	static final Map playerCache = new LruMap(16, 0.75f, true);
	private static StreamProxy instance;
	protected static String getStreamUrl(String track_key, String quality, boolean buffered_only) {
		return instance.registerStream(track_key, quality, buffered_only);
	}

	/**
	 * Only the first call creates the instance, so later calls leave bufferedOnly unchanged.
	 */
	protected static void start(boolean high_quality) {
		if (instance == null) {
			bufferedOnly = high_quality;
			instance = new StreamProxy();
		}
	}
	int port;

	protected StreamProxy() {

		Thread store = new Thread(new ServerLoop(this), StreamProxy.class.getSimpleName());
		store.setDaemon(false);
		store.start();
	}

	private String registerStream(String track_key, String quality, boolean buffered_only) {
		StreamRequest request = new StreamRequest();
		request.key = track_key;
		request.quality = quality;
		request.bufferedOnly = buffered_only;
		// The lock is held so that concurrent registrations replace activeConnection one at a
		// time.
		synchronized (playerCache) {
			playerCache.put(track_key, request);
			if (activeConnection != null) {
				Log.w("RdioAPI", "Old preparedPlayer found. Unexpected.");
				try {
					activeConnection.close();
				} catch (IOException e) {
					Log.e("RdioAPI", "Failed to close old connection?", e);
				}
				activeConnection = null;
			}
			// If the new StreamServer fails to build or start, it is closed and cleared, yet the
			// URL is still returned.
			try {
				activeConnection = new StreamServer(request.key, request.quality, request.bufferedOnly, 0);
				activeConnection.start(60 * 60 * 1000);
			} catch (Exception e) {
				Log.e("RdioAPI", "Failed to close old connection?", e);
				try {
					if (activeConnection != null) {
						activeConnection.close();
					}
				} catch (Exception e2) {
					Log.e("RdioAPI", "Could not close failed connection", e);
				}
				activeConnection = null;
			}
		}
		return "http://127.0.0.1:" + port + "/m/" + track_key;
	}
}
