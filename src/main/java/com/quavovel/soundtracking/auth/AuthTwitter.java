/*
 * Runs the Twitter sign-in or account-link flow for an AccountsActivity and reports the outcome
 * back to it. doAuth opens the Twitter authorization dialog with consumer credentials read from
 * Constants. On completion it sends the access token and secret to the app server through
 * STRequest.authAProvider, and the server's answer decides whether the activity's onAuthSuccess or
 * onAuthError is called. Dialog errors go straight to onAuthError, while a cancel only hides the
 * progress modal. The mode decides when the tokens are cached: before the server call for SIGN_IN,
 * and only after a successful server answer for LINK_ACCOUNT.
 */
package com.quavovel.soundtracking.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.AccountsActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Logger;
import com.sugree.twitter.DialogError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

import twitter4j.conf.ConfigurationBuilder;

public class AuthTwitter {
	public static final String TAG = "AuthTwitter";
	
	public static void logout(Context c) {

	}
	
	public void onResult(Intent i, int requestCode, int resultCode) {
	}
	
	
	public static void doAuth(final AuthProvider.Mode loginMode, final AccountsActivity act) {
		final Twitter twitter = new Twitter(R.drawable.twitter_enabled);
		

		final String consumerKey = Constants
				.getC(act, "TWITTER_CONSUMER_KEY");
		final String consumerSecret = Constants.getC(act,
				"TWITTER_CONSUMER_SECRET");
		
		// authorize against the parent activity when this one is embedded
		Activity realAct = act;
		if (act.getParent() != null) {
			realAct = act.getParent();
		}
		
		Logger.d(TAG,"calling twitter.authorize...");
		twitter.authorize(realAct, consumerKey, consumerSecret,
				new Twitter.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						Logger.v(TAG,"onComplete");
						ConfigurationBuilder cb = new ConfigurationBuilder();
						cb.setDebugEnabled(true)
								.setOAuthConsumerKey(consumerKey)
								.setOAuthConsumerSecret(consumerSecret)
								.setOAuthAccessToken(twitter.getAccessToken())
								.setOAuthAccessTokenSecret(
										twitter.getSecretToken());

						// cache creds for persistent use
						if (loginMode == AuthProvider.Mode.SIGN_IN) {
							// SIGN_IN caches the tokens here, before the server has answered, so
							// they stay cached even if the server later rejects them; LINK_ACCOUNT
							// waits for the answer below.
							Persist.cacheCredentials(act, "twitter",
									twitter.getAccessToken(),
									twitter.getSecretToken());
						}
						
						try{
							Thread runMe = new Thread() {
								@Override
								public void run() {
									super.run();
									Logger.d(TAG,"calling SongCheckRequest.authAProvider...");
									STRequest.authAProvider("twitter", loginMode, act, twitter
											.getAccessToken(), twitter
											.getSecretToken(),
											new STRequest.OnFinishListener() {
												@Override
												public void onFinish(
														STResponse resp) {
													// A failed connection or an error answer is no sign-in or link.
													if (STRequest.NET_ERR.equals(resp.body) || STResponse.ErrorCodes.contains(resp.code)) {
														act.onAuthError(resp.body);
														return;
													}
													// Reached only after the error check has passed, so
													// a linked account's tokens are stored only when the
													// server accepted them.
													if (loginMode == AuthProvider.Mode.LINK_ACCOUNT) {
														Persist.cacheCredentials(act,
																"twitter", twitter
																		.getAccessToken(),
																twitter
																		.getSecretToken());
													}
													act.onAuthSuccess();
												}
											}, 1).execute();
								}
							};
							// The Thread is never started: runOnUiThread calls its run method on
							// the UI thread, and the request is built and executed there.
							act.runOnUiThread(runMe);
						}catch(IllegalStateException e){
							Logger.d(TAG,"IllegalStateException: " + e.getMessage(),e);
						}
					}

					@Override
					public void onTwitterError(TwitterError e) {
						Logger.d(TAG,"onTwitterError: " + e.getMessage(),e);
						act.onAuthError(e.getMessage());
					}

					@Override
					public void onError(DialogError e) {
						Logger.d(TAG,"onError: " + e.getMessage(),e);
						act.onAuthError(e.getMessage());
					}

					@Override
					public void onCancel() {
						Logger.v(TAG,"onCancel");
						// A cancel is not treated as an error, so onAuthError is not called; only
						// the progress modal is dismissed.
						act.hideModalProgress();
					}
				});
	}
}
