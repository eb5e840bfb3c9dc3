// Stand-in for the Twitter sign-in library's Twitter object: authorize opens a small on-device dialog; OK issues an
// access token and secret of its own making, Cancel or Back reports onCancel.
package com.sugree.twitter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class Twitter {
	private final int icon;
	private String accessToken;
	private String secretToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onTwitterError(TwitterError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Twitter(int icon) {
		this.icon = icon;
	}

	/**
	 * consumerKey and consumerSecret are ignored: the real library uses them for an OAuth sign-in
	 * with Twitter, whereas these tokens are random and not issued by Twitter.
	 */
	public void authorize(Context context, String consumerKey, String consumerSecret, final DialogListener listener) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle("Twitter").setMessage("Sign in")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						accessToken = UUID.randomUUID().toString();
						secretToken = UUID.randomUUID().toString();
						Bundle values = new Bundle();
						values.putString("access_token", accessToken);
						values.putString("secret_token", secretToken);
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

	public String getSecretToken() {
		return secretToken;
	}

	public boolean isSessionValid() {
		return accessToken != null && secretToken != null;
	}

	public void logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		secretToken = null;
	}
}
