package com.cyvonix.android.api;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.cyvonix.android.api.internal.RdioApi;
import com.cyvonix.android.api.internal.RdioStatus;
import com.cyvonix.android.api.services.RdioSignupException;

import java.io.IOException;
import java.util.List;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

/**
 * Entry point to the Rdio Android API.
 */
public class Rdio {

	public static final int LIBRARY_VERSION = 3;

	/**
	 * Indicates that the user has granted access to this application.
	 */
	public static final int RESULT_AUTHORISATION_ACCEPTED = 100;

	/**
	 * Indicates that the user denied this application access to their Rdio
	 * account.
	 */
	public static final int RESULT_AUTHORISATION_REJECTED = 101;
	/**
	 * Main handler for Rdio API. Contains basic playback and authentication
	 * methods.
	 */
	RdioApi core;

	/**
	 * Creates a new Rdio object with the supplied keys.
	 * 
	 * @param appKey
	 * @param appSecret
	 * @param accessToken
	 * @param accessTokenSecret
	 * @param context
	 * @param callback
	 */
	public Rdio(String appKey, String appSecret, String accessToken, String accessTokenSecret, Context context, RdioListener callback) {
		// Every public method delegates to this core object.
		core = new RdioApi(appKey, appSecret, accessToken, accessTokenSecret, context, callback);
	}

	/**
	 * Calls a web service method with the given arguments.
	 * 
	 * @param method_name
	 * @param args
	 * @param callback
	 */
	public void apiCall(String method_name, List args, RdioApiCallback callback) {
		// The request runs in an AsyncTask. The callback is invoked from onPostExecute, on the UI
		// thread. Each task carries exactly one ApiCall.
		new ApiCallTask(this).execute(new ApiCall[] { new ApiCall(this, method_name, args, callback) });
	}

	/**
	 * @return true if this user can play full streams
	 */
	public boolean canUserPlayFullStreams() {
		return core.isSubscriptionActive();
	}

	/**
	 * Call to indicate the library is no longer needed. This is used to release
	 * any resources etc.
	 */
	public void cleanup() {
		core.destroy();
	}

	/**
	 * Returns a MediaPlayer for the given track. Its setDataSource methods
	 * throw an IllegalStateException.
	 * 
	 * @param track_key
	 * @param quality
	 * @param buffer_full_track
	 */
	public MediaPlayer getPlayerForTrack(String track_key, String quality, boolean buffer_full_track) {
		return core.getPlayerForTrack(track_key,quality, buffer_full_track);
	}

	/**
	 * Return the current user's subscription status.
	 */
	public RdioSubscriptionType getSubscriptionState() {
		return core.getSubscriptionType();
	}

	/**
	 * @return true if this object is ready for use
	 */
	public boolean isReady() {
		// Readiness comes from the shared static RdioStatus.current, so every Rdio instance gives
		// the same answer.
		return RdioStatus.current != null;
	}

	/**
	 * Loads the access token and secret from the given intent.
	 * 
	 * @param in
	 */
	public void setTokenAndSecret(Intent in) {
		core.loadTokensFromIntent(in);
	}

	/**
	 * Will sign an api request using the saved credentials.
	 * 
	 * @throws OAuthExpectationFailedException
	 * @throws OAuthCommunicationException
	 * @throws OAuthMessageSignerException
	 */
	public void signRequest(Object in) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
		core.signRequest(in);
	}

	/**
	 * Signs up a new user without a password.
	 * 
	 * @param email
	 * @throws RdioSignupException
	 * @throws IOException
	 */
	public void signUp(String email) throws RdioSignupException, IOException {
		// Delegates with a null password.
		core.signUp(email, null);
	}

	/**
	 * Signs up a new user.
	 * 
	 * @param email
	 * @param password
	 * @throws IOException
	 * @throws RdioSignupException
	 */
	public void signUp(String email, String password) throws RdioSignupException, IOException {
		core.signUp(email, password);
	}
}
