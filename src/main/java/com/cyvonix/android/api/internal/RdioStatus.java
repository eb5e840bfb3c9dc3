package com.cyvonix.android.api.internal;

import android.util.Log;

import com.cyvonix.android.api.services.RdioCommonAPI;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide playback state: the token manager and the playback token that init publishes.
 */
public final class RdioStatus {

	public static RdioStatus current;
	static String playbackToken;

	static synchronized RdioStatus getInstance() {
		if (current == null) {
			current = new RdioStatus();
		}
		return current;
	}

	/**
	 * Signs an HTTP request with the application's OAuth key and secret.
	 */
	final void signRequest(Object request, String appKey, String appSecret) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
		new CommonsHttpOAuthConsumer(appKey, appSecret).sign(request);
	}

	/**
	 * Asks the Rdio server for a playback token. A failed call is answered as a failed status, so
	 * the caller can tell it from a token.
	 */
	final JSONObject requestPlaybackToken(String appKey, String appSecret) throws JSONException {
		try {
			return RdioCommonAPI.apiMethodRequest("getPlaybackToken", null, new CommonsHttpOAuthConsumer(appKey, appSecret));
		} catch (Exception e) {
			Log.w("RdioAPI", "Playback token request failed. " + e);
			return new JSONObject().put(RdioCommonAPI.RESPONSE_STATUS, "error").put("message", e.toString());
		}
	}
}
