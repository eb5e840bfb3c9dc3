package com.cyvonix.android.api;

import android.content.Intent;

/**
 * Interface that contains callbacks to handle state changes etc.
 */
public interface RdioListener {

	/**
	 * Called when the authentication/authorisation procedure is complete.
	 * 
	 * @param access_token
	 * @param access_secret
	 */
	public void onRdioAuthorised(String access_token, String access_secret);

	/**
	 * This callback is called when Rdio is ready to receive Play requests.
	 */
	public void onRdioReady();

	/**
	 * Called with an intent that opens the Rdio android app so the user can
	 * approve this application.
	 */
	public void onRdioUserAppApprovalNeeded(Intent in);

	/**
	 * Called when the user is playing Rdio elsewhere.
	 */
	public void onRdioUserPlayingElsewhere();
}
