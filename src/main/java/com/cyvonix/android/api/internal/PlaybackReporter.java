/*
 * Each of the three reports becomes one form-encoded POST carrying the method name, the track key,
 * the token RdioStatus holds and, when given, a position. The report methods only pick the method
 * name and position, then share send, which builds the parameters on the caller's thread and posts
 * them from a new thread per report.
 */
package com.cyvonix.android.api.internal;

import android.util.Log;

import com.cyvonix.android.api.services.RdioCommonAPI;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Reports playback of streamed tracks to the Rdio server, with the playback token, off the calling
 * thread. A report that fails is logged and dropped.
 */
final class PlaybackReporter {

	/**
	 * Made lazily by getInstance; there are no other fields, so one object serves every caller.
	 */
	private static PlaybackReporter instance;

	static synchronized PlaybackReporter getInstance() {
		if (instance == null) {
			instance = new PlaybackReporter();
		}
		return instance;
	}

	/**
	 * @param position seconds played, or null for the start of playback
	 */
	final void reportPosition(String trackKey, Integer position) {
		send("reportPosition", trackKey, position);
	}

	final void reportStop(String trackKey, int position) {
		send("reportStop", trackKey, position);
	}

	final void reportCompletion(String trackKey) {
		send("reportCompletion", trackKey, null);
	}

	private void send(String method, String trackKey, Integer position) {
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>(4);
		pairs.add(new BasicNameValuePair("method", method));
		pairs.add(new BasicNameValuePair("key", trackKey));
		// Read on the caller's thread, so a report carries the token held when it is made, not
		// when it is posted.
		pairs.add(new BasicNameValuePair("playbackToken", RdioStatus.playbackToken));
		// reportCompletion passes null and so sends no position; reportStop's int is boxed and
		// always sent.
		if (position != null) {
			pairs.add(new BasicNameValuePair("position", String.valueOf(position)));
		}
		Thread reporter = new Thread(new Runnable() {
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpPost post = new HttpPost(RdioCommonAPI.URL_API_ENDPOINT);
					post.setEntity(new UrlEncodedFormEntity(pairs));
					post.addHeader("User-Agent", RdioCommonAPI.userAgent);
					HttpResponse response = client.execute(post);
					Log.i("RdioAPI", "Reported " + pairs + ": " + response.getStatusLine());
					EntityUtils.consume(response.getEntity());
				} catch (Exception e) {
					Log.w("RdioAPI", "Could not report playback. " + e);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}, PlaybackReporter.class.getSimpleName());
		// A daemon thread does not keep the JVM alive, so a report still running at exit can be
		// lost.
		reporter.setDaemon(true);
		reporter.start();
	}
}
