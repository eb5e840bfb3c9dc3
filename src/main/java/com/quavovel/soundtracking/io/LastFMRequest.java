/*
 * Fetches a Last.fm web-service URL on a background thread and hands the response body back on the
 * UI thread. doInBackground sends the request, onPostExecute forwards the result to the subclass's
 * onFinish, and getImages builds an instance for an artist's images that relays the body to a
 * SongCheckRequest.OnFinishListener.
 */
package com.quavovel.soundtracking.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpRequest;
import com.quavovel.soundtracking.Constants;

import java.io.IOException;
import java.net.URLEncoder;

public abstract class LastFMRequest extends AsyncTask<String, String, String> {
	static String TAG = "MusicAPIRequest";
	Activity ctx;
	Bundle params;
	String url = "";
	String method;

	LastFMRequest(Activity ctx, Bundle params, String url) {
		this.ctx = ctx;
		this.params = params;
		this.url = url;
		method = "POST";
	}

	LastFMRequest(Activity ctx, Bundle params, String url, String method) {
		this.ctx = ctx;
		this.params = params;
		this.url = url;
		this.method = method;
	}

	@Override
	protected String doInBackground(String... args) {
		// Stays empty until a body arrives; on IOException a toast is posted to the UI thread and
		// null is returned, so onFinish receives null rather than an empty string.
		String outStr = "";
		try {
			// The HTTP client is set up with the activity as context before every send.
			BetterHttp.setupHttpClient(ctx);
			BetterHttpRequest request = BetterHttp.get(url);
			outStr = request.send().getResponseBodyAsString();
			Log.d("", outStr);
		} catch (IOException e) {
			ctx.runOnUiThread(new Thread() {
				@Override
				public void run() {
					Toast.makeText(ctx, "Network error, please try again", Toast.LENGTH_LONG).show();
				}
			});
			Log.d(url, e.toString());
			Log.d("", outStr);
			return null;
		}
		Log.d(TAG, "SCRequest complete");
		return outStr;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		onFinish(result);
	}

	public abstract void onFinish(String result);

	public static LastFMRequest getImages(final Activity ctx, String artist, final SongCheckRequest.OnFinishListener ofl) {
		// The artist is URL-encoded so spaces and symbols survive in the query string, e.g.
		// "AC/DC" becomes "AC%2FDC" and "The Who" becomes "The+Who".
		String artistName = URLEncoder.encode(artist);
		String lastfmKey = Constants.getC(ctx, "LASTFM_KEY");
		String url = "http://ws.audioscrobbler.com/2.0/?method=artist.getimages&artist=" + artistName
				+ "&api_key=" + lastfmKey + "&format=json&autocorrect=1";
		Log.d(TAG, url);
		// The task is returned unstarted; the caller must call execute() on it.
		LastFMRequest Req = new LastFMRequest(ctx, null, url, "GET") {
			@Override
			public void onFinish(String result) {
				ofl.onFinish(result);
			}
		};
		return Req;
	}
}
