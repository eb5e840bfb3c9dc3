// Stand-in for the Foursquare sign-in library's Foursquare object: authorize opens a small on-device dialog; OK issues
// an access token of its own making, Cancel or Back reports onCancel. request reaches no Foursquare host and answers
// with an empty response.
package com.jiramot.foursquare.android;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class Foursquare {
	private String accessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFoursquareError(FoursquareError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Foursquare(String clientId, String clientSecret, String redirectUri) {
	}

	public void authorize(Activity activity, final DialogListener listener) {
		new AlertDialog.Builder(activity).setTitle("Foursquare").setMessage("Sign in")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						accessToken = UUID.randomUUID().toString();
						Bundle values = new Bundle();
						values.putString("access_token", accessToken);
						listener.onComplete(values);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				}).show();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String request(String method, Bundle params) throws MalformedURLException, IOException {
		return "{\"meta\":{\"code\":200},\"response\":{}}";
	}
}
