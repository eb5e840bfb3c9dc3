/*
 * Runs one Foursquare API call on a background thread and delivers the raw response string to the
 * subclass's onCompletion on the UI thread.
 */
package com.quavovel.soundtracking.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.jiramot.foursquare.android.Foursquare;

import java.io.IOException;
import java.net.MalformedURLException;

public abstract class AsyncFoursquareRequest extends AsyncTask<String, String, String> {
	String TAG = "AsyncFoursquareRequest";

	String graphPath; // method
	Bundle params;
	public Foursquare foursquare;

	public AsyncFoursquareRequest(String method, Foursquare ffoursquare, Bundle params) {
		graphPath = method;
		foursquare = ffoursquare;
		this.params = params;
	}

	@Override
	protected String doInBackground(String... args) {
		// A null Bundle is replaced with an empty one before the request is made.
		if (params == null) {
			params = new Bundle();
		}
		try {
			Log.d(TAG, "LOADING " + graphPath);
			return foursquare.request(graphPath, params);
		} catch (MalformedURLException e) {
			Log.d(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		// Reached only after an exception, so on failure onCompletion gets an empty string, not
		// null.
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		onCompletion(result);
	}

	public abstract void onCompletion(String result);
}
