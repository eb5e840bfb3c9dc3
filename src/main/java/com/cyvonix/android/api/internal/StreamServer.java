package com.cyvonix.android.api.internal;

import android.util.Log;

import com.cyvonix.android.api.services.RdioCommonAPI;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * One track's stream. A thread fetches it from the Rdio server, with the playback token, into a
 * RingBuffer as a whole HTTP response (status line, headers, body); serve() copies that to the
 * media player's socket. A failed fetch gives a 502 with no body, which the player reports as an
 * error.
 */
final class StreamServer implements Runnable {

	final String key;
	final int offset;
	boolean served;
	private boolean bufferedOnly, finished;
	private int timeout;
	private HttpPost upstream;
	private RingBuffer buffer = new RingBuffer();

	/**
	 * @param offset the byte to start from, sent upstream as a Range
	 */
	StreamServer(String track_key, String quality, boolean buffered_only, int offset) throws IOException {
		key = track_key;
		bufferedOnly = buffered_only;
		this.offset = offset;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(4);
		pairs.add(new BasicNameValuePair("method", "getStream"));
		pairs.add(new BasicNameValuePair("key", track_key));
		pairs.add(new BasicNameValuePair("quality", quality));
		pairs.add(new BasicNameValuePair("playbackToken", RdioStatus.playbackToken));
		upstream = new HttpPost(RdioCommonAPI.URL_API_ENDPOINT);
		upstream.setEntity(new UrlEncodedFormEntity(pairs));
		upstream.addHeader("User-Agent", RdioCommonAPI.userAgent);
		if (offset > 0) {
			upstream.addHeader("Range", "bytes=" + offset + "-");
		}
	}

	/**
	 * @param timeout socket timeout of the fetch, in milliseconds
	 */
	final void start(int timeout) {
		this.timeout = timeout;
		Thread fetch = new Thread(this, StreamServer.class.getSimpleName());
		fetch.setDaemon(true);
		fetch.start();
	}

	public final void run() {
		RingBufferOutputStream out = (RingBufferOutputStream) buffer.getOutputStream();
		boolean headSent = false;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
			HttpResponse response = client.execute(upstream);
			StringBuilder head = new StringBuilder("HTTP/1.1 " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + "\r\n");
			for (Header header : response.getAllHeaders()) {
				if (header.getName().matches("(?i)Content-(Type|Length|Range)|Accept-Ranges")) {
					head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
				}
			}
			out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("US-ASCII"));
			headSent = true;
			if (response.getEntity() != null) {
				response.getEntity().writeTo(out);
			}
		} catch (Exception e) {
			Log.e("RdioAPI", "Stream failed for " + key + ". " + e);
			if (!headSent) {
				try {
					out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
				} catch (IOException e2) {
					Log.w("RdioAPI", "Could not answer the player. " + e2);
				}
			}
		} finally {
			out.close();
			client.getConnectionManager().shutdown();
			synchronized (this) {
				finished = true;
				notifyAll();
			}
		}
	}

	/**
	 * Copies the response to the player, once the whole track is fetched when buffered only.
	 */
	final void serve(Socket client) {
		RingBufferInputStream in = (RingBufferInputStream) buffer.getInputStream();
		try {
			if (bufferedOnly) {
				synchronized (this) {
					while (!finished) {
						wait();
					}
				}
			}
			OutputStream out = client.getOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			while ((count = in.read(chunk)) != -1) {
				out.write(chunk, 0, count);
			}
			out.flush();
		} catch (Exception e) {
			Log.w("RdioAPI", "Stream to player ended. " + e);
		} finally {
			in.close();
			try {
				client.close();
			} catch (IOException e) {
				Log.w("RdioAPI", "Could not close player socket. " + e);
			}
		}
	}

	/**
	 * Stops the fetch and the copy to the player.
	 */
	final void close() throws IOException {
		upstream.abort();
		buffer.getInputStream().close();
	}
}
