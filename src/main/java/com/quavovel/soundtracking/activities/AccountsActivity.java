/*
 * Shared base activity for account work. It signs the user out everywhere and wipes local state,
 * sends a login request to the matching provider, and reads saved sharing preferences into static
 * flags. Login buttons carry an AuthProvider in their view tag. The click listener saves that
 * provider in mAuthProvider and passes it to triggerAuthForLogin. The static flags are global to
 * the process and only match the preferences as of the last updateStatus call.
 */
package com.quavovel.soundtracking.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.HomeWidget;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.auth.AuthFacebook;
import com.quavovel.soundtracking.auth.AuthFoursquare;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.auth.AuthTwitter;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

/**
 * Frequently used account related tasks
 */
public class AccountsActivity extends STActivity implements OnAuthFinishedListener {

	public static final String TAG = "AccountsActivity";

	public static final String SIGNUP_KEY_TYPE = "SIGNUP_KEY_TYPE";

	/**
	 * Linked means the preference key exists at all, whatever its value. These flags are written
	 * only by updateStatus.
	 */
	public static boolean isFacebookLinked = false;
	public static boolean isTwitterLinked = false;
	public static boolean isFoursquareLinked = false;

	/**
	 * Active means the stored preference is true, so a provider can be linked but inactive.
	 */
	public static boolean isFacebookActive = false;
	public static boolean isFoursquareActive = false;
	public static boolean isTwitterActive = false;

	public OnAuthFinishedListener authFinishedListener;

	/**
	 * Each auth button's tag must be an AuthProvider; any other tag makes the cast throw
	 * ClassCastException.
	 */
	public View.OnClickListener mAuthButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mAuthProvider = (AuthProvider) v.getTag();
			// Modify the flow depending on the intent
			triggerAuthForLogin(AccountsActivity.this, mAuthProvider);
		}
	};

	/**
	 * logout the current user.
	 */
	public void logoutAll() {
		// Tokens and provider sessions are cleared first. The broadcast and widget refresh come
		// last, so anything they trigger sees the signed-out state.
		Instrumentation.logout();

		// Clear the disc cache of the image loader
		ImageLoader.getInstance().clearDiscCache();

		Persist.clearAccessToken(this);
		UserSingleton.clear();
		AuthFoursquare.logout(this);
		AuthFacebook.logout(this);
		AuthTwitter.logout(this);

		// delete all settings except the version number the user had installed
		String version = Persist.getString(this, "NONE");
		// The value under NONE is read before deleteAll and written back after it, so it is the
		// only preference that survives the wipe.
		Persist.deleteAll(this);
		Persist.setString(this, "NONE", version);

		// Let's notify any interested activity that the logout was made
		// In case onResume() is not called and there is something that needs to
		// be updated/hidden.
		Intent logout = new Intent();
		logout.setAction("com.quavovel.soundtracking.ACTION_LOGOUT");
		// LocalBroadcastManager delivers only to receivers registered inside this app's process.
		LocalBroadcastManager.getInstance(AccountsActivity.this).sendBroadcast(logout);

		// Finally update widget
		HomeWidget.updateWidget(this);

		// LoginActivity is started but this activity is not finished, so it stays on the back
		// stack.
		Intent i = new Intent(AccountsActivity.this, LoginActivity.class);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Clears whatever the superclass added, so this screen shows no menu items.
		menu.clear();
		return true;
	}

	public static void updateStatus(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("SoundTracking.prefs", Context.MODE_PRIVATE);

		// contains checks presence only, so a stored false still counts as linked.
		if (sp.contains("FBShare"))
			isFacebookLinked = true;
		else
			isFacebookLinked = false;
		if (sp.contains("4SqShare"))
			isFoursquareLinked = true;
		else
			isFoursquareLinked = false;
		if (sp.contains("TWShare"))
			isTwitterLinked = true;
		else
			isTwitterLinked = false;

		// CHECK IF SHARING IS ACTIVE
		if (sp.getBoolean("FBShare", false))
			isFacebookActive = true;
		else
			isFacebookActive = false;
		if (sp.getBoolean("4SqShare", false))
			isFoursquareActive = true;
		else
			isFoursquareActive = false;
		if (sp.getBoolean("TWShare", false))
			isTwitterActive = true;
		else
			isTwitterActive = false;
	}

	/**
	 * Login is judged only by a non-null, non-empty access token in Persist; no server check is
	 * made.
	 */
	public static boolean isLoggedIn(Context ctx) {
		boolean res = false;
		String authToken = Persist.getAccessToken(ctx);
		if (authToken != null && !authToken.equals("")) {
			res = true;
			Logger.d(TAG, "isLoggedIn");
		} else {
			Logger.d(TAG, "isNOTLoggedIn");
		}
		return res;
	}

	/**
	 * The default branch casts act to LoginActivity, so for an unhandled provider type act must be
	 * a LoginActivity.
	 */
	protected void triggerAuthForLogin(Activity act, AuthProvider ap) {
		switch (ap.type) {
		case FACEBOOK:
			// Only the constructor call is needed here; the AuthFacebook object is not stored.
			new AuthFacebook(this, ap);
			break;
		case TWITTER:
			AuthTwitter.doAuth(ap.mode, this);
			break;
		case FOURSQUARE:
			AuthFoursquare.doAuth(ap.mode, this);
			break;
		case EMAIL:
			Intent claimIntent = new Intent(this, ClaimYourNameActivity.class);
			// The email path passes signup type 4 to ClaimYourNameActivity under SIGNUP_KEY_TYPE.
			claimIntent.putExtra(SIGNUP_KEY_TYPE, 4);
			startActivity(claimIntent);
			break;
		default:
			((LoginActivity) act).onAuthError(getString(R.string.acounts_act_no_prov_spec));
		}
	}

}
