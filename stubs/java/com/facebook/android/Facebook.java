// Stand-in for the older Facebook SDK's Facebook object: authorize and dialog open the WebDialog stand-in on the
// device; authorize keeps the token that it issues; a cancel reaches onCancel.
package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;

public class Facebook {
	private String accessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("message", TextUtils.join(", ", permissions));
		dialog(activity, "oauth", params, listener);
	}

	// Sign-in happens in a dialog, never in another activity, so there is no result to take.
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle params, final DialogListener listener) {
		new WebDialog(context, action, params, new WebDialog.OnCompleteListener() {
			public void onComplete(Bundle values, FacebookException error) {
				if (error != null) {
					listener.onCancel();
					return;
				}
				if (values.containsKey("access_token")) {
					accessToken = values.getString("access_token");
				}
				listener.onComplete(values);
			}
		}).show();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
	}
}
