/*
 * Sends music catalog requests (song search, artist search, an artist's songs, song lookup) to the
 * configured music API on a background thread and reports the outcome through an abstract onFinish
 * on the UI thread. Static factories build a relative, URL-encoded path, pass it through
 * STUtils.authURL and return an anonymous subclass that forwards to the caller's listener; the
 * caller must execute it. doInBackground prefixes the base URL, adds staging or sandbox
 * credentials, then sends either a form-encoded POST built from the params Bundle or a GET.
 * onPostExecute turns network failures, non-JSON bodies and JSON error objects into the NET_ERR
 * body before calling onFinish.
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
import com.quavovel.soundtracking.models.v1.SongGN;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MusicAPIRequest extends AsyncTask<String, String, STResponse> {

	static String TAG = "MusicAPIRequest";
	public static final String NET_ERR = "NET_ERR";
	Activity ctx;
	Bundle params;
	String url;
	String method;

	MusicAPIRequest(Activity ctx, Bundle params, String url) {
		this.ctx = ctx;
		this.params = params;
		this.url = url;
		this.method = "POST";
	}

	MusicAPIRequest(Activity ctx, Bundle params, String url, String method) {
		this.ctx = ctx;
		this.params = params;
		this.url = url;
		this.method = method;
	}

	@Override
	protected STResponse doInBackground(String... urls) {
		// The base is prepended here, so factories pass paths relative to MUSIC_URL_BASE. The
		// composed URL replaces the field and is the one shown in the logs.
		url = Constants.getC(ctx, "MUSIC_URL_BASE") + url;
		String outStr = "";
		STResponse resp = new STResponse();
		try {

			BetterHttp.setupHttpClient(ctx);

			// Credentials are registered only for staging and sandbox; any other environment sends
			// none.
			if (Persist.getString(ctx, "ENVIRONMENT").equals("STAGING")) {
				Logger.v(TAG, "sending staging pass");
				BetterHttp.setupCredentials(Constants.getC(ctx, "MUSIC_URL_DOMAIN"), "STAGING_USER",
						"STAGING_PASSWORD");
			} else if (Persist.getString(ctx, "ENVIRONMENT").equals("SANDBOX")) {
				Logger.v(TAG, "sending sandbox pass");
				BetterHttp.setupCredentials("api.sandbox.example", "STAGING_USER", "STAGING_PASSWORD");
			}
			Logger.d(TAG, method + " " + url);

			// POST
			if (method.equals("POST")) {

				List<NameValuePair> formparams = new ArrayList<NameValuePair>();

				// Only one level of nesting is flattened: a key "song" holding a Bundle {"title":
				// "x"} becomes the form field song[title]=x, and other values are read with
				// getString.
				if (params != null) {
					for (String key : params.keySet()) {
						if (params.get(key) instanceof Bundle) {
							Bundle innerBundle = (Bundle) params.get(key);
							for (String innerKey : innerBundle.keySet()) {
								Logger.v(TAG, key + "[" + innerKey + "]=" + innerBundle.getString(innerKey));
								formparams.add(new BasicNameValuePair(key + "[" + innerKey + "]", innerBundle.getString(innerKey)));
							}
						} else {
							Logger.v(TAG, key + " = " + params.getString(key));
							formparams.add(new BasicNameValuePair(key, params.getString(key)));
						}
					}
				}

				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(formparams, "UTF-8");

				BetterHttpRequest post = BetterHttp.post(url, urlEncodedFormEntity);

				BetterHttpResponse bhr = post.send();
				if (bhr != null) {
					resp.code = bhr.getStatusCode();
					outStr = bhr.getResponseBodyAsString();
				}

				// GET
			} else if (method.equals("GET")) {

				BetterHttpRequest get = BetterHttp.get(url);
				BetterHttpResponse bhr = get.send();
				if (bhr != null) {
					resp.code = bhr.getStatusCode();
					outStr = bhr.getResponseBodyAsString();
				}

			}

			Logger.v("", outStr);

		} catch (IOException e) {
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

		// Listeners see the single NET_ERR marker for network, parse and API errors alike.
		if (result.body.equals(NET_ERR)) {
			result.body = NET_ERR;
			onFinish(result);
		} else if (result != null && result.body != null) {
			JSONObject jr = null;
			try {
				// Only a JSON object parses here; a top-level array also ends up reported as
				// NET_ERR.
				jr = new JSONObject(result.body);
			} catch (JSONException e) {
				result.body = NET_ERR;
				onFinish(result);
			}

			// a body that is not JSON has already been reported above
			if (jr != null) {
				// The body is logged before it is replaced, so the server's error text is kept
				// only in the log.
				if (jr.has("error")) {
					Logger.d(TAG, result.body);
					result.body = NET_ERR;
					onFinish(result);
				} else {
					onFinish(result);
				}
			}
		}
	}

	/**
	 * Spaces in the query become '+', so "a b" is sent as q=a+b, with up to 200 results requested.
	 */
	public static MusicAPIRequest songSearch(Activity ctx, String q, STRequest.OnFinishListener ofl) {
		String url = "/v2/songs/search.json?q=" + URLEncoder.encode(q) + "&limit=200&preferred_provider=rdio";
		String authedURL = STUtils.authURL(ctx, url);
		return new MusicAPIRequest(ctx, null, authedURL, "GET") {
			@Override
			public void onFinish(STResponse response) {
				ofl.onFinish(response);
			}
		};
	}

	public static MusicAPIRequest getArtists(Activity ctx, String artist, STRequest.OnFinishListener ofl) {
		String url = "/v2/artists/search.json?q=" + URLEncoder.encode(artist);
		String authedURL = STUtils.authURL(ctx, url);
		return new MusicAPIRequest(ctx, null, authedURL, "GET") {
			@Override
			public void onFinish(STResponse response) {
				ofl.onFinish(response);
			}
		};
	}

	public static MusicAPIRequest listSongsForArtistId(Activity ctx, String artistId, STRequest.OnFinishListener ofl) {
		// The artist id is encoded and placed as a path segment, not as a query parameter.
		String url = "/v2/artists/" + URLEncoder.encode(artistId) + "/songs.json";
		String authedURL = STUtils.authURL(ctx, url);
		return new MusicAPIRequest(ctx, null, authedURL, "GET") {
			@Override
			public void onFinish(STResponse response) {
				ofl.onFinish(response);
			}
		};
	}

	public static MusicAPIRequest getSongsForArtist(Activity ctx, String artist, STRequest.OnFinishListener ofl) {
		String url = "/v2/songs/search.json?artist_name=" + URLEncoder.encode(artist) + "&preferred_provider=rdio";
		String authedURL = STUtils.authURL(ctx, url);
		return new MusicAPIRequest(ctx, null, authedURL, "GET") {
			@Override
			public void onFinish(STResponse response) {
				ofl.onFinish(response);
			}
		};
	}

	public static MusicAPIRequest getSongsForArtist(Activity ctx, String artist, final SongCheckRequest.OnFinishListener ofl) {
		// Reuses the STResponse overload and forwards only response.body to the SongCheckRequest
		// listener.
		return getSongsForArtist(ctx, artist, (STResponse response) -> ofl.onFinish(response.body));
	}

	public static MusicAPIRequest getSongForArtistAndTrack(Activity ctx, String artist, String track, final SongCheckRequest.OnFinishListener ofl) {
		String url = "/v2/songs/search.json?artist_name=" + URLEncoder.encode(artist) + "&q=" + URLEncoder.encode(track) + "&preferred_provider=rdio";
		return new MusicAPIRequest(ctx, null, STUtils.authURL(ctx, url), "GET") {
			@Override
			public void onFinish(STResponse response) {
				ofl.onFinish(response.body);
			}
		};
	}

	public static MusicAPIRequest getSongForArtistAndTrackAndItunesID(Activity ctx, SongGN songGN, STRequest.OnFinishListener ofl) {

		String artist = URLEncoder.encode(songGN.getArtist());
		String track = URLEncoder.encode(songGN.getTrack());
		String url = "";
		// An empty track drops the name parameter. For artist "Foo" and an empty track the path
		// becomes /v2/songs/lookup.json?artist_name=Foo followed by the suffix below.
		if (track.equals("")) {
			url += "/v2/songs/lookup.json?artist_name=" + artist;
		} else {
			url += "/v2/songs/lookup.json?artist_name=" + artist + "&name=" + track;
		}

		// artist_name is always present, so the '&' joins correctly. Whatever stringifyISRCs
		// returns is appended as is after the limit and provider parameters.
		url += "&limit=200&preferred_provider=rdio" + songGN.stringifyISRCs();

		String authedURL = STUtils.authURL(ctx, url);
		return new MusicAPIRequest(ctx, null, authedURL, "GET") {
			@Override
			public void onFinish(STResponse response) {
				ofl.onFinish(response);
			}
		};
	}

	public abstract void onFinish(STResponse response);

}
