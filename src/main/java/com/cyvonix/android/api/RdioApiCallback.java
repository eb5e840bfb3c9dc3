package com.cyvonix.android.api;

import org.json.JSONObject;

/**
 * Receives the result of Rdio.apiCall on the UI thread.
 */
public interface RdioApiCallback {

	public void onApiSuccess(JSONObject result);

	/**
	 * @param methodName the API method that failed
	 * @param e the cause, or null
	 */
	public void onApiFailure(String methodName, Exception e);
}
