package com.quavovel.soundtracking.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.quavovel.soundtracking.BaseSoundTrackingActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.SongCheckRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook login helpers. login and doAuthorize are static and act on whichever activity is passed
 * in.
 */
public class LoginFacebook extends BaseSoundTrackingActivity {

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}

	public static final String TAG = "LoginFacebook";

	/**
	 * displaying the Facebook's Dialog Authorizing if necessary.
	 */
	public static void login(final boolean isLink, final Facebook mFb,
			final BaseSoundTrackingActivity act,
			final AccountsActivity.OnLoginFinishedListener onLoginFinishedListener) {
		act.showModalProgress();
		// The permission list comes from the server. The response must hold a "permissions" array
		// of strings.
		SongCheckRequest.getFacebookPerms(act,
				new SongCheckRequest.OnFinishListener() {
					@Override
					public void onFinish(String resp) {
						try {
							JSONObject o = new JSONObject(resp);
							JSONArray a = o.getJSONArray("permissions");
							String[] perms = new String[a.length()];
							for (int i = 0; i < a.length(); i++) {
								perms[i] = a.getString(i);
							}
							doAuthorize(isLink, perms, mFb, act,
									onLoginFinishedListener);
						} catch (JSONException e) {
							// A malformed response stops here: doAuthorize is not called and
							// the progress is dismissed.
							e.printStackTrace();
							act.hideModalProgress();
						}
					}
				}).execute();
	}

	/**
	 * 
	 * @param isLink
	 *            true if the user want to link this user to other provider
	 *            otherwise he want to login to it.
	 * @param perms
	 *            needed permissions
	 * @param mFb
	 *            Facebook object
	 */
	public static void doAuthorize(final boolean isLink, String[] perms,
			final Facebook mFb, final BaseSoundTrackingActivity act,
			final AccountsActivity.OnLoginFinishedListener onLoginFinishedListener) {
		Activity realAct;
		// When embedded in a parent activity, authorization is started from the parent.
		if (act.getParent() == null)
			realAct = act;
		else
			realAct = act.getParent();

		mFb.authorize(realAct, perms, new com.facebook.android.Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle fbAuthValues) {
				// A plain login caches the token before the server call. A link caches it only
				// after the server responds.
				if (!isLink) {
					Persist.cacheCredentials(act,
							"facebook",
							mFb.getAccessToken(), "");
				}

				// The Thread serves only as a Runnable. run() executes on the UI thread and no
				// thread is started.
				act.runOnUiThread(new Thread() {
					public void run() {
						SongCheckRequest.authAProvider(
								"facebook", isLink,
								act, mFb.getAccessToken(), null,
								new SongCheckRequest.OnFinishListener() {
									@Override
									public void onFinish(String resp) {
										// A failed connection or an error answer ("error" key) is no login or link.
										if (resp.equals("NET_ERR") || resp.contains("\"error\":")) {
											act.hideModalProgress();
											return;
										}
										if (isLink)
											Persist.cacheCredentials(
													act,
													"facebook",
													mFb.getAccessToken(), "");
										onLoginFinishedListener.onLogin();
									}
								}).execute();
					}
				});
			}

			// Errors log and dismiss the progress; onLogin is not called on these
			// paths. Cancel does nothing.
			@Override
			public void onFacebookError(FacebookError e) {
				Log.d(TAG, e.getStackTrace()[0].toString());
				Log.d(TAG, e.getMessage());
				act.hideModalProgress();
			}

			@Override
			public void onError(DialogError e) {
				Log.d(TAG, e.getStackTrace()[0].toString());
				Log.d(TAG, e.getMessage());
				act.hideModalProgress();
			}

			@Override
			public void onCancel() {
			}
		});
	}
}
