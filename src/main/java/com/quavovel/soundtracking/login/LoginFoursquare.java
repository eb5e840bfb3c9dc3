/*
 * Runs the Foursquare sign-in, either as a login or as an account link. It shows the modal
 * progress and opens the Foursquare authorization dialog. It then requests users/self and passes
 * the new token to SongCheckRequest.authAProvider. It calls onLogin only when that answer is
 * neither NET_ERR nor an error object.
 */
package com.quavovel.soundtracking.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.jiramot.foursquare.android.DialogError;
import com.jiramot.foursquare.android.Foursquare;
import com.jiramot.foursquare.android.FoursquareError;
import com.quavovel.soundtracking.BaseSoundTrackingActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.SongCheckRequest;

public class LoginFoursquare {
	public static final String TAG = "LoginFoursquare";
	
	/**
	 * displaying the Foursquare's Dialog Authorization if necessary.
	 */
	public static void login(final boolean isLink, final Foursquare fourSquare,
			final BaseSoundTrackingActivity act,
			final AccountsActivity.OnLoginFinishedListener onLoginFinishedListener) {
		act.showModalProgress();

		// When the activity is embedded in a parent activity, the dialog opens on the parent
		// instead.
		Activity realAct;
		if (act.getParent() == null)
			realAct = act;
		else
			realAct = act.getParent();

		fourSquare.authorize(realAct, new Foursquare.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// A plain login caches the token at once. A link caches it only after the server
				// accepts it, in the isLink step below.
				if (!isLink) {
					Persist.cacheCredentials(act,
							"foursquare",
							fourSquare.getAccessToken(), "");
				}
				// The token goes to the server only after the users/self request completes.
				new AsyncFoursquareRequest("users/self", fourSquare, null) {
					@Override
					public void onCompletion(String response) {
						SongCheckRequest.authAProvider(
								"foursquare", isLink,
								act, fourSquare.getAccessToken(), null,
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
													"foursquare",
													fourSquare.getAccessToken(),
													"");
										onLoginFinishedListener.onLogin();
									}
								}).execute();
					}
				}.execute();
			}

			// Errors log and dismiss the progress; errors and cancel never reach onLogin.
			@Override
			public void onFoursquareError(FoursquareError e) {
				Log.d(TAG, e.getMessage(), e);
				act.hideModalProgress();
			}

			@Override
			public void onError(DialogError e) {
				Log.d(TAG, e.getMessage(), e);
				act.hideModalProgress();
			}

			@Override
			public void onCancel() {
			}
		});
	}
}
