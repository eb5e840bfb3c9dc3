/*
 * Base activity that holds the Facebook, Foursquare and Twitter client objects and the login and
 * logout entry points for each service. Each login method builds a client from keys read through
 * getC and passes it to the matching LoginFacebook, LoginFoursquare or LoginTwitter helper along
 * with an OnLoginFinishedListener. The static linked and active flags are shared across the app
 * and are refreshed only by updateStatus from the SoundTracking.prefs file. Facebook's
 * authorization result reaches mFb through both onActivityResult and onResult, so loginFB must
 * have run before either fires.
 */
package com.quavovel.soundtracking.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.android.Facebook;
import com.jiramot.foursquare.android.Foursquare;
import com.jiramot.foursquare.android.Util;
import com.quavovel.soundtracking.BaseSoundTrackingActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;
import com.sugree.twitter.Twitter;

import java.io.IOException;
import java.net.MalformedURLException;

public class AccountsActivity extends BaseSoundTrackingActivity {
	public static final String TAG = "AccountsActivity";
	public Facebook mFb;
	public Foursquare m4Sq;
	public Twitter tw;
	/**
	 * Linked means the service's share key exists in preferences; Active means its stored boolean
	 * is true. Only updateStatus writes these flags.
	 */
	public static boolean isFacebookLinked = false;
	public static boolean isFacebookActive = false;
	public static boolean isFoursquareLinked = false;
	public static boolean isFoursquareActive = false;
	public static boolean isTwitterLinked = false;
	public static boolean isTwitterActive = false;

	/**
	 * Callback handed to each Login helper; its single onLogin hook takes no arguments.
	 */
	public static abstract class OnLoginFinishedListener {
		public abstract void onLogin();
	}

	/**
	 * The stored access token and the per-service sessions are cleared before Persist.deleteAll.
	 * The parent activity is then finished, and the login screen is started with the
	 * exclude-from-recents flag.
	 */
	public void logoutAll() {
		Persist.clearAccessToken(this);
		logoutFoursquare();
		logoutFB();
		logoutTwitter();
		Persist.deleteAll(this);
		getParentActivity().finish();
		Intent loginIntent = new Intent(this, LoginMain.class);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(loginIntent);
	}

	public static void updateStatus(Context ctx) {
		// For each service, the key's presence sets Linked and its value sets Active. For example,
		// FBShare stored as false gives isFacebookLinked true and isFacebookActive false; a
		// missing key gives both false.
		SharedPreferences sp = ctx.getSharedPreferences("SoundTracking.prefs", Context.MODE_PRIVATE);
		if (sp.contains("FBShare")) {
			isFacebookLinked = true;
		} else {
			isFacebookLinked = false;
		}
		if (sp.contains("4SqShare")) {
			isFoursquareLinked = true;
		} else {
			isFoursquareLinked = false;
		}
		if (sp.contains("TWShare")) {
			isTwitterLinked = true;
		} else {
			isTwitterLinked = false;
		}

		if (sp.getBoolean("FBShare", false)) {
			isFacebookActive = true;
		} else {
			isFacebookActive = false;
		}
		if (sp.getBoolean("4SqShare", false)) {
			isFoursquareActive = true;
		} else {
			isFoursquareActive = false;
		}
		if (sp.getBoolean("TWShare", false)) {
			isTwitterActive = true;
		} else {
			isTwitterActive = false;
		}
	}

	public static boolean isLoggedIn(Context ctx) {
		boolean isLoggedIn;
		// A null token and an empty token both count as logged out.
		String bToken = Persist.getAccessToken(ctx);
		if (bToken == null || bToken.equals("")) {
			Log.d(TAG, "isNOTLoggedIn: " + bToken);
			isLoggedIn = false;
		} else {
			Log.d(TAG, "isLoggedIn");
			isLoggedIn = true;
		}
		return isLoggedIn;
	}

	public void loginFoursquare(boolean isLink, OnLoginFinishedListener olfl) {
		// Create a Foursquare object
		m4Sq = new Foursquare(getC("FOURSQUARE_APP_KEY"), getC("FOURSQUARE_SECRET"), getC("FOURSQUARE_REDIRECT"));
		LoginFoursquare.login(isLink, m4Sq, this, olfl);
	}

	/**
	 * Foursquare logout only clears web cookies through Util.clearCookies; m4Sq itself is not
	 * touched.
	 */
	public void logoutFoursquare() {
		Util.clearCookies(this);
	}

	public void loginTwitter(boolean isLink, OnLoginFinishedListener olfl) {
		tw = new Twitter(R.drawable.twitter_enabled);
		LoginTwitter.login(isLink, tw, this, olfl, getC("TWITTER_CONSUMER_KEY"), getC("TWITTER_CONSUMER_SECRET"));
	}

	public void logoutTwitter() {
		// Skipped when tw was never created by loginTwitter or its session is invalid. Otherwise
		// logout runs on the calling thread, and failures are only logged.
		if (tw != null && tw.isSessionValid()) {
			try {
				tw.logout(this);
			} catch (MalformedURLException e) {
				Log.d(TAG, e.getMessage(), e);
			} catch (IOException e) {
				Log.d(TAG, e.getMessage(), e);
			}
		}
	}

	public void loginFB(boolean isLink, OnLoginFinishedListener olfl) {
		mFb = new Facebook(getC("FACEBOOK_APP_KEY"));
		LoginFacebook.login(isLink, mFb, this, olfl);
	}

	public void logoutFB() {
		// Unlike Twitter, Facebook logout runs inside an AsyncTask's doInBackground, off the UI
		// thread. Exceptions are logged and the task result is always null.
		if (mFb != null && mFb.isSessionValid()) {
			AsyncTask<String, String, String> logoutTask = new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					try {
						mFb.logout(AccountsActivity.this);
					} catch (MalformedURLException e) {
						Log.d(TAG, e.getMessage(), e);
					} catch (IOException e) {
						Log.d(TAG, e.getMessage(), e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
				}
			};
			logoutTask.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to mFb.authorizeCallback, whatever its request code.
		mFb.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
		mFb.authorizeCallback(requestCode, resultCode, i);
	}
}
