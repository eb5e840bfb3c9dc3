/*
 * Fetches the signed-in account's recent media from the Instagram API on a background thread and
 * passes the result to an abstract onFinish on the UI thread. getAccountImages builds the URL from
 * the access token and an optional max_id cursor, and wraps the caller's listener; the caller
 * executes the task. An IOException shows a toast and returns NET_ERR as the body. Otherwise the
 * status code and the raw body are returned as they are, including error responses.
 */
package com.quavovel.soundtracking.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpRequest;
import com.github.droidfu.http.BetterHttpResponse;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.util.Logger;

import java.io.IOException;

public abstract class InstagramImageRequest extends AsyncTask<String, String, STResponse> {

	static String TAG = "InstagramImageRequest";
	public static final String NET_ERR = "NET_ERR";
	Activity ctx;
	Bundle params;
	String url;
	String method;

	InstagramImageRequest(Activity ctx, Bundle params, String url) {
		this.ctx = ctx;
		this.params = params;
		this.url = url;
		this.method = "GET";
	}

	@Override
	protected STResponse doInBackground(String... urls) {

		String outStr = "";
		STResponse resp = new STResponse();

		// the access token is masked so it does not end up in the log
		Logger.i(TAG, method + ": " + (url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***")));

		try {

			BetterHttp.setupHttpClient(ctx);

			BetterHttpRequest get = BetterHttp.get(url);
			BetterHttpResponse bhr = get.send();
			// A null response leaves the body empty and the code at its default.
			if (bhr != null) {
				resp.code = bhr.getStatusCode();
				outStr = bhr.getResponseBodyAsString();
			}

		} catch (IOException e) {
			// The toast must be shown from the UI thread, not from this worker thread.
			ctx.runOnUiThread(new Thread() {
				@Override
				public void run() {
					Toast.makeText(ctx, ctx.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			});
			Logger.d(TAG, "IOException: " + e.toString());
			resp.body = NET_ERR;
			return resp;
		}
		Logger.v(TAG, "request completed");
		resp.body = outStr;
		return resp;
	}

	// What to do when Async returns a response
	@Override
	protected void onPostExecute(STResponse result) {
		super.onPostExecute(result);
		onFinish(result);
	}

	public static InstagramImageRequest getAccountImages(Activity act, String token, String next_max_id, STRequest.OnFinishListener ofl) {
		String url = "https://api.instagram.com/v1/users/self/media/recent/?access_token=" + token;
		// next_max_id must not be null. An empty string requests the first page, and any other
		// value appends max_id to continue from that cursor.
		if (next_max_id.length() > 0) {
			url += "&max_id=" + next_max_id;
		}

		return new InstagramImageRequest(act, null, url) {
			@Override
			public void onFinish(STResponse response) {
				ofl.onFinish(response);
			}
		};
	}

	public abstract void onFinish(STResponse response);

}
