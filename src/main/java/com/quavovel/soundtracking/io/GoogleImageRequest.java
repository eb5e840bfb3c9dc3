/*
 * Runs an image search on a background thread and passes the result to an abstract onFinish on the
 * UI thread. getImages builds the URL from the configured base and the encoded query, passes it
 * through STUtils.authURL, and wraps the caller's listener in an anonymous subclass; the caller
 * still has to execute the returned task. doInBackground sets up the HTTP client, registers host
 * credentials only for the staging or sandbox environment, sends a GET, and fills an STResponse
 * with the status code and body. An IOException shows a network-error toast and returns NET_ERR as
 * the body instead of server text.
 */
package com.quavovel.soundtracking.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpRequest;
import com.github.droidfu.http.BetterHttpResponse;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

import java.io.IOException;
import java.net.URLEncoder;

public abstract class GoogleImageRequest extends AsyncTask<String, String, STResponse> {

	static String TAG = "ArtistImageRequest";
	public static final String NET_ERR = "NET_ERR";
	Activity ctx;
	Bundle params;
	String url;
	String method;

	GoogleImageRequest(Activity ctx, Bundle params, String url) {
		this.ctx = ctx;
		this.params = params;
		this.url = url;
		this.method = "POST";
	}

	GoogleImageRequest(Activity ctx, Bundle params, String url, String method) {
		this.ctx = ctx;
		this.params = params;
		this.url = url;
		this.method = method;
	}

	@Override
	protected STResponse doInBackground(String... urls) {

		// If send returns null, the body stays this empty string and the code keeps its default.
		String outStr = "";
		STResponse resp = new STResponse();
		try {

			BetterHttp.setupHttpClient(ctx);

			if (Persist.getString(ctx, "ENVIRONMENT").equals("STAGING")) {
				Logger.d(TAG, "sending staging pass");
				BetterHttp.setupCredentials("api.staging.example", "STAGING_USER", "STAGING_PASSWORD");
			} else if (Persist.getString(ctx, "ENVIRONMENT").equals("SANDBOX")) {
				Logger.d(TAG, "sending sandbox pass");
				BetterHttp.setupCredentials("api.sandbox.example", "STAGING_USER", "STAGING_PASSWORD");
			} else {
				Logger.d(TAG, "NOT sending pass");
			}
			Logger.d(TAG, method + " " + url);

			BetterHttpRequest get = BetterHttp.get(url);
			BetterHttpResponse bhr = get.send();
			if (bhr != null) {
				resp.code = bhr.getStatusCode();
				outStr = bhr.getResponseBodyAsString();
			}
			Logger.v("", outStr);

		} catch (IOException e) {
			// doInBackground runs on a worker thread, so the toast has to be posted to the UI
			// thread.
			ctx.runOnUiThread(new Thread() {
				@Override
				public void run() {
					Toast.makeText(ctx, ctx.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			});
			Logger.d(url, e.toString());
			Logger.d("", outStr);
			resp.body = NET_ERR;
			return resp;
		}
		Logger.d(TAG, "SCRequest complete");
		resp.body = outStr;
		return resp;
	}

	// What to do when Async returns a response
	@Override
	protected void onPostExecute(STResponse result) {
		super.onPostExecute(result);
		// onPostExecute runs on the UI thread, so onFinish implementations may touch views
		// directly.
		onFinish(result);
	}

	public static GoogleImageRequest getImages(Activity ctx, String search, STRequest.OnFinishListener ofl) {
		// The one-argument URLEncoder.encode uses the platform default charset, and it turns
		// spaces into '+'.
		String s = URLEncoder.encode(search);
		String authedUrl = STUtils.authURL(ctx, Constants.getC(ctx, "STURL_BASE") + "/v2/images/search?q=" + s);

		Logger.d(TAG, authedUrl);

		return new GoogleImageRequest(ctx, null, authedUrl, "GET") {
			@Override
			public void onFinish(STResponse response) {
				ofl.onFinish(response);
			}
		};
	}

	public abstract void onFinish(STResponse response);

}
