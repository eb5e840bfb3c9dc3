/*
 * Runs one Rdio API request as an AsyncTask: doInBackground passes the ApiCall array to fetch,
 * which keeps the first call's method, parameters and callback in fields, and onPostExecute later
 * reads those fields to report success or failure to that callback.
 */
package com.cyvonix.android.api;

import android.os.AsyncTask;

import java.util.List;

import org.json.JSONObject;

/**
 * Handles performing API calls in a separate thread and posting the results
 * back to the original thread through the callback.
 */

final class ApiCallTask extends AsyncTask {

	private RdioApiCallback callback;
	private Exception error;
	private List parameters;
	private String method;
	private Rdio rdio;

	ApiCallTask(Rdio the_rdio) {
		rdio = the_rdio;
	}

	private JSONObject fetch(ApiCall...requests) {
		JSONObject out = null;
		callback = requests[0].callback;
		parameters = requests[0].parameters;
		method = requests[0].method;

		try {
			out = rdio.core.apiMethodRequest(method, parameters);
		} catch (Exception e) {
			error = e;
			out = null;
		}

		return out;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return fetch((ApiCall[]) params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		JSONObject response = (JSONObject) result;
		// A null result without an exception also reaches onApiFailure, with error still null.
		if (response == null) {
			callback.onApiFailure(method, error);
		} else {
			callback.onApiSuccess(response);
		}
	}
}
