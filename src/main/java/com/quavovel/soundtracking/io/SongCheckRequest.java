/*
 * Wraps an STRequest to call the older endpoints and hands only the body string to a listener. The
 * constructor builds the inner request without a listener. doInBackground then calls that
 * request's doInBackground directly on this task's worker thread, so the inner task is never
 * executed on its own. postSongCheck sets the inner request's attachment fields after
 * construction, before the task runs.
 */
package com.quavovel.soundtracking.io;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quavovel.soundtracking.util.Logger;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the older API, sent by an STRequest (same base URL, token and NET_ERR on a failed
 * connection). The listener gets the body on the main thread. The older screens' own shapes sit
 * under /v1; calls they read the same way as the current screens use the /v2 paths.
 */
public class SongCheckRequest extends AsyncTask<String, Void, String> {

	static String TAG = "SongCheckRequest";

	public interface OnFinishListener {
		void onFinish(String resp);
	}

	final STRequest request;
	final OnFinishListener ofl;

	SongCheckRequest(Context ctx, Bundle params, String path, String method, OnFinishListener ofl) {
		// The inner request gets no listener because its onPostExecute never runs; this task's
		// onPostExecute delivers the body.
		request = new STRequest(ctx, params, path, method, null);
		this.ofl = ofl;
	}

	@Override
	protected String doInBackground(String... args) {
		// Calls the inner method synchronously and drops the status code, so callers see only body
		// text or NET_ERR.
		return request.doInBackground().body;
	}

	@Override
	protected void onPostExecute(String result) {
		if (ofl != null) ofl.onFinish(result);
	}

	/**
	 * A missing user id stands for the signed-in user.
	 */
	private static String enc(String id) {
		// Unlike STRequest.enc, null maps to "self"; for example, getFollowers with a null id
		// reaches /v1/users/self/followers.
		return id == null ? "self" : URLEncoder.encode(id);
	}

	private static SongCheckRequest get(Context ctx, String path, OnFinishListener ofl) {
		return new SongCheckRequest(ctx, null, path, "GET", ofl);
	}

	// ---------- account ----------

	public static SongCheckRequest registerUser(Context ctx, String username, String provider, String token, String secret, String uid, OnFinishListener ofl) {
		return new SongCheckRequest(ctx, STRequest.bundle("username", username, "provider", provider, "token", token, "secret", secret, "uid", uid), "/v1/users", "POST", ofl);
	}

	public static SongCheckRequest isUsernameAvailable(Context ctx, String username, OnFinishListener ofl) {
		// The username is encoded directly rather than through enc.
		return get(ctx, "/v2/users/available?username=" + URLEncoder.encode(username), ofl);
	}

	public static SongCheckRequest getFacebookPerms(Context ctx, OnFinishListener ofl) {
		return get(ctx, "/v2/facebook/permissions", ofl);
	}

	/**
	 * Signs in with a provider token, storing the answer's access token, or links the provider to
	 * the signed-in account (isLink).
	 */
	public static SongCheckRequest authAProvider(String provider, final boolean isLink, final Activity act, String token, String secret, final OnFinishListener ofl) {
		// mode is "link" or "sign_in". No signup_type is sent, unlike STRequest.authAProvider.
		return new SongCheckRequest(act, STRequest.bundle("provider", provider, "token", token, "secret", secret, "mode", isLink ? "link" : "sign_in"),
				"/v2/authentications", "POST", new OnFinishListener() {
			@Override
			public void onFinish(String resp) {
				try {
					JSONObject jo = new JSONObject(resp);
					// A token is stored only for a sign-in whose answer has access_token. A
					// non-JSON body is logged and still passed on.
					if (!isLink && jo.has("access_token")) Persist.cacheAccessToken(act, jo.getString("access_token"));
				} catch (JSONException e) {
					Logger.v(TAG, e.getMessage(), e);
				}
				if (ofl != null) ofl.onFinish(resp);
			}
		});
	}

	// ---------- people ----------

	public static SongCheckRequest getUserProfile(Context ctx, String userId, OnFinishListener ofl) {
		return get(ctx, "/v1/users/" + enc(userId), ofl);
	}

	public static SongCheckRequest followUser(Context ctx, String userId, OnFinishListener ofl) {
		return new SongCheckRequest(ctx, null, "/v2/users/" + enc(userId) + "/follow", "POST", ofl);
	}

	public static SongCheckRequest unFollowUser(Context ctx, String userId, OnFinishListener ofl) {
		return new SongCheckRequest(ctx, null, "/v2/users/" + enc(userId) + "/follow", "DELETE", ofl);
	}

	public static SongCheckRequest getFollowers(Context ctx, int page, String userId, OnFinishListener ofl) {
		return get(ctx, "/v1/users/" + enc(userId) + "/followers?page=" + page, ofl);
	}

	public static SongCheckRequest getFollowing(Context ctx, int page, String userId, OnFinishListener ofl) {
		return get(ctx, "/v1/users/" + enc(userId) + "/followees?page=" + page, ofl);
	}

	public static SongCheckRequest findFriends(Context ctx, String service, int page, OnFinishListener ofl) {
		// service also goes through enc, so a null service becomes "self" in the path.
		return get(ctx, "/v1/users/self/friends/" + enc(service) + "?page=" + page, ofl);
	}

	public static SongCheckRequest searchUsers(Context ctx, String query, int page, OnFinishListener ofl) {
		return get(ctx, "/v1/users/search?q=" + URLEncoder.encode(query) + "&page=" + page, ofl);
	}

	public static SongCheckRequest notifications(Context ctx, int page, OnFinishListener ofl) {
		return get(ctx, "/v1/notifications?page=" + page, ofl);
	}

	// ---------- feeds ----------

	public static SongCheckRequest getFriendFeed(Context ctx, int page, OnFinishListener ofl) {
		return get(ctx, "/v1/feeds/friends?page=" + page, ofl);
	}

	public static SongCheckRequest getUsersFeed(Context ctx, int page, String userId, OnFinishListener ofl) {
		return get(ctx, "/v1/users/" + enc(userId) + "/posts?page=" + page, ofl);
	}

	public static SongCheckRequest getUserLikesFeed(Context ctx, int page, String userId, OnFinishListener ofl) {
		return get(ctx, "/v1/users/" + enc(userId) + "/likes?page=" + page, ofl);
	}

	public static SongCheckRequest getUserLovesFeed(Context ctx, int page, String userId, OnFinishListener ofl) {
		return get(ctx, "/v1/users/" + enc(userId) + "/loves?page=" + page, ofl);
	}

	public static SongCheckRequest getPopular(Context ctx, int page, String userId, OnFinishListener ofl) {
		return get(ctx, "/v1/users/" + enc(userId) + "/popular?page=" + page, ofl);
	}

	public static SongCheckRequest getTrending(Context ctx, int page, OnFinishListener ofl) {
		return get(ctx, "/v1/posts/trending?page=" + page, ofl);
	}

	public static SongCheckRequest getVenueFeed(Context ctx, String venueId, int page, OnFinishListener ofl) {
		// Venue and region ids share the /v1/places path and are told apart by the f or g placed
		// before the encoded id.
		return get(ctx, "/v1/places/f" + enc(venueId) + "/posts?page=" + page, ofl);
	}

	public static SongCheckRequest getRegionFeed(Context ctx, String regionId, int page, OnFinishListener ofl) {
		return get(ctx, "/v1/places/g" + enc(regionId) + "/posts?page=" + page, ofl);
	}

	// ---------- tracks ----------

	public static SongCheckRequest getSongCheck(Context ctx, String trackId, OnFinishListener ofl) {
		return get(ctx, "/v1/posts/" + enc(trackId), ofl);
	}

	/**
	 * The photo param is the URI of the picture to upload, if any.
	 */
	public static SongCheckRequest postSongCheck(Context ctx, Bundle params, OnFinishListener ofl) {
		SongCheckRequest req = new SongCheckRequest(ctx, params, "/v1/posts", "POST", ofl);
		// photo is a URI string; only its path part is used to decode the bitmap.
		String photo = params.getString("photo");
		if (photo != null) {
			// Set on the inner request so its doInBackground sends a multipart image part. A file
			// that does not decode leaves attachment null, and the post then goes as a form.
			req.request.attachment = BitmapFactory.decodeFile(Uri.parse(photo).getPath());
			req.request.attachmentKey = "image";
		}
		return req;
	}

	public static SongCheckRequest comment(Context ctx, String trackId, String body, OnFinishListener ofl) {
		return new SongCheckRequest(ctx, STRequest.bundle("body", body), "/v2/posts/" + enc(trackId) + "/comments", "POST", ofl);
	}

	public static SongCheckRequest likeSongCheck(Context ctx, String trackId, OnFinishListener ofl) {
		// Like and love are sent as current-API reactions with a fixed reaction_type.
		return new SongCheckRequest(ctx, STRequest.bundle("reaction_type", "like"), "/v2/posts/" + enc(trackId) + "/reactions", "POST", ofl);
	}

	public static SongCheckRequest loveSongCheck(Context ctx, String trackId, OnFinishListener ofl) {
		return new SongCheckRequest(ctx, STRequest.bundle("reaction_type", "love"), "/v2/posts/" + enc(trackId) + "/reactions", "POST", ofl);
	}
}
