/*
 * Sends one HTTP call to the current API as an AsyncTask and hands an STResponse to a listener.
 * The static factories build the path, query string and params for each endpoint and return a task
 * that has not been started; the caller executes it. doInBackground turns params into a form or
 * multipart entity, writes it, then reads the body from the input stream or, at status 400 and
 * above, from the error stream. Some factories wrap the caller's listener so that parts of the
 * answer are cached in Persist before it runs.
 */
package com.quavovel.soundtracking.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the current API. The path is appended to STURL_BASE and signed with the stored access
 * token. Params go as a form, or as a multipart body when a photo is attached. The listener gets
 * the body and status code on the main thread; a failed connection gives the body NET_ERR.
 */
public class STRequest extends AsyncTask<Void, Void, STResponse> {

	static String TAG = "STRequest";
	/**
	 * Put in the body instead of a server answer when the call throws IOException; code then stays
	 * as a new STResponse has it.
	 */
	public static final String NET_ERR = "NET_ERR";

	public interface OnFinishListener {
		void onFinish(STResponse resp);
	}

	Context ctx;
	Bundle params;
	/**
	 * Built once in the constructor, so the base URL and signing are fixed when the request is
	 * created, not when it runs.
	 */
	String url;
	String method;
	/**
	 * When set, the body becomes multipart, and the photo goes as a JPEG part named attachmentKey.
	 */
	Bitmap attachment;
	String attachmentKey;
	OnFinishListener ofl;

	/**
	 * path may carry its own query string; it is appended to the base before authURL is applied.
	 */
	public STRequest(Context ctx, Bundle params, String path, String method, Bitmap attachment, String attachmentKey, OnFinishListener ofl) {
		this.ctx = ctx;
		this.params = params;
		this.url = STUtils.authURL(ctx, Constants.getC(ctx, "STURL_BASE") + path);
		this.method = method;
		this.attachment = attachment;
		this.attachmentKey = attachmentKey;
		this.ofl = ofl;
	}

	STRequest(Context ctx, Bundle params, String path, String method, OnFinishListener ofl) {
		this(ctx, params, path, method, null, null, ofl);
	}

	public String getURL() {
		return url;
	}

	public Bundle getParams() {
		return params;
	}

	public String getMethod() {
		return method;
	}

	public Bitmap getAttachment() {
		return attachment;
	}

	public String getAttachmentKey() {
		return attachmentKey;
	}

	public OnFinishListener getOnFinishListener() {
		return ofl;
	}

	/**
	 * Runs on the worker thread; the finished STResponse is passed to onPostExecute on the main
	 * thread.
	 */
	@Override
	protected STResponse doInBackground(Void... v) {
		STResponse resp = new STResponse();
		// The access_token value is masked so the log line never shows the token.
		Logger.d(TAG, method + " " + url.replaceAll("access_token=[^&]*", "access_token=***"));
		try {
			HttpEntity entity = null;
			// An attachment takes precedence: params then go as UTF-8 text parts beside the image,
			// not as a form.
			if (attachment != null) {
				MultipartEntityBuilder mb = MultipartEntityBuilder.create();
				for (NameValuePair p : formParams()) {
					mb.addTextBody(p.getName(), p.getValue(), ContentType.create("text/plain", "UTF-8"));
				}
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				// JPEG at quality 90, compressed in memory before the connection is opened.
				attachment.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				// The file name is the key plus .jpg, for example image.jpg for a post photo.
				mb.addBinaryBody(attachmentKey, jpeg.toByteArray(), ContentType.create("image/jpeg"), attachmentKey + ".jpg");
				entity = mb.build();
			} else if (params != null) {
				entity = new UrlEncodedFormEntity(formParams(), "UTF-8");
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setRequestMethod(method);
				if (entity != null) {
					// Output is enabled only when there is a body. The Content-Type comes from the
					// entity, so a multipart body carries its boundary and a form carries its
					// encoded type.
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
					OutputStream out = conn.getOutputStream();
					try {
						entity.writeTo(out);
					} finally {
						out.close();
					}
				}
				resp.code = conn.getResponseCode();
				// For error statuses the body is read from getErrorStream, because getInputStream
				// throws there. The error stream may be null, which the check below handles.
				InputStream in = resp.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (in != null) {
					try {
						byte[] buf = new byte[8192];
						// Copies until read returns -1; a read of 0 also ends the loop.
						for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
					} finally {
						in.close();
					}
				}
				// Decoded as UTF-8; a missing or empty stream gives an empty string.
				resp.body = body.toString("UTF-8");
			} finally {
				// Runs even when writing or reading throws, so the connection is released on both
				// paths.
				conn.disconnect();
			}
		} catch (IOException e) {
			// Only IOException is caught. The response then carries NET_ERR and still goes to the
			// listener like any other answer.
			Logger.d(TAG, "IOException: " + e);
			resp.body = NET_ERR;
		}
		Logger.v(TAG, "API response: " + resp.code + " " + resp.body);
		return resp;
	}

	/**
	 * A nested Bundle is sent as key[innerKey]; null values are left out.
	 */
	private List<NameValuePair> formParams() {
		// Values become text through String.valueOf, so an int 2 is sent as "2" and a boolean true
		// as "true".
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				// Only one level of nesting is flattened; a Bundle inside the inner Bundle is sent
				// as its String.valueOf text.
				if (value instanceof Bundle) {
					Bundle inner = (Bundle) value;
					for (String innerKey : inner.keySet()) {
						if (inner.get(innerKey) != null)
							form.add(new BasicNameValuePair(key + "[" + innerKey + "]", String.valueOf(inner.get(innerKey))));
					}
				} else if (value != null) {
					form.add(new BasicNameValuePair(key, String.valueOf(value)));
				}
			}
		}
		return form;
	}

	/**
	 * Runs on the main thread. With no listener the answer is dropped, as for
	 * instrumentInstagramShare.
	 */
	@Override
	protected void onPostExecute(STResponse result) {
		super.onPostExecute(result);
		if (ofl != null) ofl.onFinish(result);
	}

	private static String enc(String s) {
		// null becomes an empty string; other text is form-encoded, so "a b" becomes "a+b".
		return s == null ? "" : URLEncoder.encode(s);
	}

	/**
	 * keyValues alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException at
	 * the last key. A null value is stored and later left out by formParams.
	 */
	static Bundle bundle(String... keyValues) {
		Bundle b = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			b.putString(keyValues[i], keyValues[i + 1]);
		}
		return b;
	}

	private static String bound(String b) {
		// An absent bound gives an empty value, for example "?lower_bound=" for the first page of
		// a list.
		return b == null ? "" : enc(b);
	}

	// ---------- account ----------

	public static STRequest registerUser(Context ctx, String username, String email, String password, String provider, String token, String secret, String uid, OnFinishListener ofl) {
		// Sign-up fields that do not apply may be null; formParams leaves them out of the form.
		return new STRequest(ctx, bundle("username", username, "email", email, "password", password, "provider", provider,
				"token", token, "secret", secret, "uid", uid), "/v2/users", "POST", ofl);
	}

	public static STRequest loginWithEmailAct(Context ctx, String login, String password, OnFinishListener ofl) {
		// Asks for a token by login and password. Unlike authAProvider, this call stores nothing
		// itself.
		return new STRequest(ctx, bundle("login", login, "password", password), "/v2/oauth/token", "POST", ofl);
	}

	public static STRequest resetPassword(Context ctx, String email, OnFinishListener ofl) {
		return new STRequest(ctx, bundle("email", email), "/v2/users/password_reset", "POST", ofl);
	}

	public static STRequest isUsernameAvailable(Context ctx, String username, OnFinishListener ofl) {
		// The username goes in the query string, so params stay null and no body is sent.
		return new STRequest(ctx, null, "/v2/users/available?username=" + enc(username), "GET", ofl);
	}

	/**
	 * Signs in (or signs up) with a provider token, or links the provider to the signed-in account.
	 * A sign-in answer carrying an access_token stores it before the listener runs.
	 */
	public static STRequest authAProvider(String provider, final AuthProvider.Mode mode, final STActivity act, String token, String secret, final OnFinishListener ofl, int signupValue) {
		// mode goes as its enum name in lower case, so SIGN_IN becomes sign_in. Locale.US keeps
		// the lower-casing the same whatever the device language.
		Bundle b = bundle("provider", provider, "token", token, "secret", secret, "mode", mode.name().toLowerCase(Locale.US));
		// signup_type is stored as an int and sent as its decimal text.
		b.putInt("signup_type", signupValue);
		return new STRequest(act, b, "/v2/authentications", "POST", new OnFinishListener() {
			@Override
			public void onFinish(STResponse resp) {
				// Only SIGN_IN answers are checked for a token; answers in other modes pass
				// straight through.
				if (mode == AuthProvider.Mode.SIGN_IN) {
					try {
						// A NET_ERR or other non-JSON body fails here and is only logged; the
						// caller's listener still runs.
						JSONObject jo = new JSONObject(resp.body);
						if (jo.has("access_token"))
							Persist.cacheAccessToken(act, jo.getString("access_token"));
					} catch (JSONException e) {
						Logger.v(TAG, e.getMessage(), e);
					}
				}
				if (ofl != null) ofl.onFinish(resp);
			}
		});
	}

	public static STRequest getAccount(Context ctx, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/self/account", "GET", ofl);
	}

	public static STRequest getFullAccountInfo(Context ctx, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/account", "GET", ofl);
	}

	public static STRequest getFacebookPerms(Context ctx, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/facebook/permissions", "GET", ofl);
	}

	public static STRequest getFacebookPages(Context ctx, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/facebook/pages", "GET", ofl);
	}

	/**
	 * method is GET to read the settings or PUT to change them with params.
	 */
	public static STRequest manageFacebookSettings(Context ctx, String method, Bundle params, OnFinishListener ofl) {
		// params stay null for a GET, so only a PUT carries a body.
		return new STRequest(ctx, params, "/v2/users/self/facebook_settings", method, ofl);
	}

	public static STRequest putProfileInfo(Context ctx, Bundle params, OnFinishListener ofl) {
		return new STRequest(ctx, params, "/v2/users/self", "PUT", ofl);
	}

	/**
	 * Uploads the last cropped photo as the avatar ("profile_image" in params) or the cover.
	 */
	public static STRequest putUser(Context ctx, Bundle params, OnFinishListener ofl) {
		// getBoolean gives false for a missing key, so without the flag the photo is sent as
		// cover_image.
		String key = params.getBoolean("profile_image") ? "profile_image" : "cover_image";
		// The bitmap is taken from CropImage when the request is built, not when it runs.
		return new STRequest(ctx, params, "/v2/users/self", "PUT", CropImage.croppedImage, key, ofl);
	}

	public static STRequest setTimezone(Context ctx, OnFinishListener ofl) {
		// Sends the device's default time-zone id.
		return new STRequest(ctx, bundle("time_zone", TimeZone.getDefault().getID()), "/v2/users/self/settings", "PUT", ofl);
	}

	public static STRequest setLocaleInfo(Context ctx, Locale locale, OnFinishListener ofl) {
		// locale.toString gives for example en_US, with language en and country US sent alongside.
		return new STRequest(ctx, bundle("locale", locale.toString(), "language", locale.getLanguage(), "country", locale.getCountry()),
				"/v2/users/self/settings", "PUT", ofl);
	}

	public static STRequest setUrbanAirshipDeviceToken(Context ctx, String apid, OnFinishListener ofl) {
		// Registers a push device token for the signed-in user.
		return new STRequest(ctx, bundle("device_token", apid), "/v2/users/self/devices", "PUT", ofl);
	}

	public static STRequest getIxdavanBundleInfo(Context ctx, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/mmid/bundle", "GET", ofl);
	}

	// ---------- people ----------

	public static STRequest getUserProfile(Context ctx, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId), "GET", ofl);
	}

	public static STRequest followUser(Context ctx, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/follow", "POST", ofl);
	}

	public static STRequest unFollowUser(Context ctx, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/follow", "DELETE", ofl);
	}

	public static STRequest blockUser(Context ctx, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/block", "POST", ofl);
	}

	public static STRequest unBlockUser(Context ctx, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/block", "DELETE", ofl);
	}

	public static STRequest getBlockedUsers(Context ctx, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/self/blocks", "GET", ofl);
	}

	public static STRequest getFollowers(Context ctx, String bound, String userId, OnFinishListener ofl) {
		// bound pages through the list; null asks for the first page.
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/followers?lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest getFollowees(Context ctx, String bound, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/followees?lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest searchUsers(Context ctx, String query, int page, OnFinishListener ofl) {
		// Search is paged by page number, unlike the bound-based lists.
		return new STRequest(ctx, null, "/v2/users/search?q=" + enc(query) + "&page=" + page, "GET", ofl);
	}

	public static STRequest searchFollowers(Context ctx, String query, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/self/followers/search?q=" + enc(query), "GET", ofl);
	}

	public static STRequest searchMention(Context ctx, String query, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/mentions?q=" + enc(query), "GET", ofl);
	}

	/**
	 * sulType is "featured" or "newbies"; poolId and bound continue the list of an earlier page.
	 */
	public static STRequest getSuggestedUsers(Context ctx, String sulType, String poolId, String bound, OnFinishListener ofl) {
		// An absent poolId or bound goes as an empty value, which asks for the start of the list.
		return new STRequest(ctx, null, "/v2/users/suggested?type=" + enc(sulType) + "&pool_id=" + bound(poolId) + "&lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest findFriends(Context ctx, String service, int page, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/self/friends/" + enc(service) + "?page=" + page, "GET", ofl);
	}

	public static STRequest requestPost(Context ctx, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/requests", "POST", ofl);
	}

	public static STRequest getRequests(Context ctx, int page, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/requests?page=" + page, "GET", ofl);
	}

	public static STRequest deleteRequests(Context ctx, String requestId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/requests/" + enc(requestId), "DELETE", ofl);
	}

	public static STRequest getNotificationsV2(Context ctx, String bound, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/notifications?lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest sendInvite(Context ctx, String service, String message, String emails, OnFinishListener ofl) {
		return new STRequest(ctx, bundle("service", service, "message", message, "emails", emails), "/v2/invites", "POST", ofl);
	}

	public static STRequest getInviteCopy(Context ctx, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/invites/copy", "GET", ofl);
	}

	/**
	 * The answer is plain text.
	 */
	public static STRequest getSMSCopy(Context ctx, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/invites/sms", "GET", ofl);
	}

	// ---------- feeds ----------

	public static STRequest getFriendFeedV2(Context ctx, String bound, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/feeds/friends?lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest getUserFeedV2(Context ctx, String userId, String bound, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/posts?lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest getFavoritesV2(Context ctx, String bound, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/favorites?lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest getPopularV2(Context ctx, String bound, String userId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/users/" + enc(userId) + "/popular?lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest getHashtagFeed(Context ctx, String bound, String hashtag, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/hashtags/" + enc(hashtag) + "/posts?lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest searchHashtag(Context ctx, String query, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/hashtags/search?q=" + enc(query), "GET", ofl);
	}

	public static STRequest getPlaceV2(Context ctx, String bound, String placeId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/places/" + enc(placeId) + "/posts?lower_bound=" + bound(bound), "GET", ofl);
	}

	public static STRequest getVenueFeed(Context ctx, String venueId, int page, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/venues/" + enc(venueId) + "/tracks?page=" + page, "GET", ofl);
	}

	public static STRequest getRegionFeed(Context ctx, String regionId, int page, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/regions/" + enc(regionId) + "/tracks?page=" + page, "GET", ofl);
	}

	public static STRequest getTrending(Context ctx, int page, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/posts/trending?page=" + page, "GET", ofl);
	}

	public static STRequest getTrendingNearby(Context ctx, double lat, double lng, int page, OnFinishListener ofl) {
		// The coordinates go in Java's default double text, for example 51.5 and -0.12.
		return new STRequest(ctx, null, "/v2/posts/nearby?lat=" + lat + "&lng=" + lng + "&page=" + page, "GET", ofl);
	}

	public static STRequest getDiscoverTiles(Context ctx, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/discover", "GET", ofl);
	}

	// ---------- posts ----------

	/**
	 * The last cropped photo goes along when params flag an image.
	 */
	public static STRequest postSoundTrack(Context ctx, Bundle params, OnFinishListener ofl) {
		// Only the presence of the key counts, not its value.
		Bitmap image = params.containsKey("com.quavovel.soundtracking.actions.IMAGE") ? CropImage.croppedImage : null;
		// When image is null, this becomes a plain form post.
		return new STRequest(ctx, params, "/v2/posts", "POST", image, "image", ofl);
	}

	public static STRequest getPostV2(Context ctx, String postId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/posts/" + enc(postId), "GET", ofl);
	}

	public static STRequest deletePost(Context ctx, String postId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/posts/" + enc(postId), "DELETE", ofl);
	}

	public static STRequest getPostComments(Context ctx, String postId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/posts/" + enc(postId) + "/comments", "GET", ofl);
	}

	public static STRequest comment(Context ctx, String postId, String body, OnFinishListener ofl) {
		return new STRequest(ctx, bundle("body", body), "/v2/posts/" + enc(postId) + "/comments", "POST", ofl);
	}

	public static STRequest deleteComment(Context ctx, String postId, String commentId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/posts/" + enc(postId) + "/comments/" + enc(commentId), "DELETE", ofl);
	}

	public static STRequest reactPost(Context ctx, String postId, String reactionType, OnFinishListener ofl) {
		return new STRequest(ctx, bundle("reaction_type", reactionType), "/v2/posts/" + enc(postId) + "/reactions", "POST", ofl);
	}

	/**
	 * Without a reaction id the signed-in user's reaction to the post is removed.
	 */
	public static STRequest unReactPost(Context ctx, String postId, String reactionId, OnFinishListener ofl) {
		// A null reactionId gives .../reactions; otherwise the path is .../reactions/<encoded id>.
		return new STRequest(ctx, null, "/v2/posts/" + enc(postId) + "/reactions" + (reactionId == null ? "" : "/" + enc(reactionId)), "DELETE", ofl);
	}

	public static STRequest getPostReactions(Context ctx, String postId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/posts/" + enc(postId) + "/reactions", "GET", ofl);
	}

	/**
	 * Stores the share texts that the share screens read from Persist before the listener runs.
	 */
	public static STRequest getPostShareStringsV2(final Context ctx, String postId, final OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/posts/" + enc(postId) + "/share_strings", "GET", new OnFinishListener() {
			@Override
			public void onFinish(STResponse resp) {
				try {
					// All four strings must be present. A missing one throws here, after the
					// earlier ones have already been stored.
					JSONObject s = new JSONObject(resp.body).getJSONObject("share_strings");
					Persist.setString(ctx, "SHARE_TWITTER_STRING", s.getString("twitter"));
					Persist.setString(ctx, "SHARE_SMS_STRING", s.getString("sms"));
					Persist.setString(ctx, "SHARE_EMAIL_SUBJECT_STRING", s.getString("email_subject"));
					Persist.setString(ctx, "SHARE_EMAIL_STRING", s.getString("email"));
				} catch (JSONException e) {
					Logger.v(TAG, e.getMessage(), e);
				}
				// The caller's listener runs whether or not the share strings were parsed.
				if (ofl != null) ofl.onFinish(resp);
			}
		});
	}

	/**
	 * extra holds further share fields; automatic marks a share made right after posting.
	 */
	public static STRequest sharePost(STActivity act, String postId, String service, String message, String fbPageId, Bundle extra, boolean automatic, OnFinishListener ofl) {
		// A null message or page id is dropped from the form by formParams.
		Bundle b = bundle("service", service, "message", message, "facebook_page_id", fbPageId);
		b.putBoolean("automatic", automatic);
		// extra is added last, so its keys override service, message, facebook_page_id and
		// automatic.
		if (extra != null) b.putAll(extra);
		return new STRequest(act, b, "/v2/posts/" + enc(postId) + "/shares", "POST", ofl);
	}

	public static STRequest sharePost(STActivity act, String postId, String service, String message, String fbPageId, OnFinishListener ofl) {
		// The shorter overloads fill the missing arguments with null and false.
		return sharePost(act, postId, service, message, fbPageId, null, false, ofl);
	}

	public static STRequest sharePost(STActivity act, String postId, String service, String fbPageId, boolean automatic, OnFinishListener ofl) {
		return sharePost(act, postId, service, null, fbPageId, null, automatic, ofl);
	}

	public static STRequest instrumentInstagramShare(Context ctx, String postId) {
		// There is no listener, so the answer is ignored once the task is executed.
		return new STRequest(ctx, null, "/v2/posts/" + enc(postId) + "/instagram_shares", "POST", null);
	}

	public static STRequest smartPlayInstrumentation(Context ctx, String postId, String name, OnFinishListener ofl) {
		return new STRequest(ctx, bundle("provider", name), "/v2/posts/" + enc(postId) + "/smart_plays", "POST", ofl);
	}

	public static STRequest userClickedPlay(Context ctx, String postId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/posts/" + enc(postId) + "/plays", "POST", ofl);
	}

	// ---------- songs ----------

	/**
	 * includeSelf keeps the signed-in user among the fans.
	 */
	public static STRequest songFans(Context ctx, String songId, int limit, int page, boolean includeSelf, OnFinishListener ofl) {
		// The booleans go into the query as true or false.
		return new STRequest(ctx, null, "/v2/songs/" + enc(songId) + "/fans?limit=" + limit + "&page=" + page + "&include_self=" + includeSelf, "GET", ofl);
	}

	public static STRequest isArtistOnTwitter(Context ctx, String songId, OnFinishListener ofl) {
		return new STRequest(ctx, null, "/v2/songs/" + enc(songId) + "/artist", "GET", ofl);
	}
}
