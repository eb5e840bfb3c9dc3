/*
 * Starts crash reporting through BugSenseHandler and attaches extra data to later crash reports.
 * enableReporting reads the STApplication.IS_RELEASE and IS_BUILD flags and picks an API key from
 * Constants, or only logs when neither flag is set. addBasicMetadata and addExtra add user fields
 * or single key-value pairs to reports. isDebugBuild works on its own: it compares the package's
 * signing certificates against the standard debug subject.
 */
package com.quavovel.soundtracking.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.bugsense.trace.BugSenseHandler;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bugsense helpers.
 */
public class ErrorReporting {

	/**
	 * Subject of the standard Android debug signing certificate.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal(
			"CN=Android Debug,O=Android,C=US");

	/**
	 * The release flag is checked first, so a build with both flags set uses the public key.
	 * Example: IS_RELEASE false and IS_BUILD true select the internal key, whatever is_monkeytalk
	 * says; both false means no session is started.
	 */
	public static void enableReporting(Context c) {
		// Bugsense should ALWAYS be on for every release build that has been put onto the Google Play marketplace
		if (STApplication.IS_RELEASE) {
			Logger.i("ErrorReporting",
					"ENABLING bugsense because we are a live Google Play release *************************************************************************************************");
			// A RuntimeException during startup is printed and swallowed, so the app keeps running
			// without crash reporting.
			try {
				BugSenseHandler.initAndStartSession(c, Constants.getC(
						c, "BUGSENSE_API_KEY"));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// turn on bugsense on internal QA builds
		} else if (STApplication.IS_BUILD) {
			// The comparison ignores case, so a string resource of "true" or "True" both choose
			// this branch.
			if (c.getResources().getString(R.string.is_monkeytalk).equalsIgnoreCase("TRUE")) {
				BugSenseHandler.initAndStartSession(c,
						Constants.getC(c,
								"INTERNAL_BUGSENSE_API_KEY"));
				Logger.i(
						"ErrorReporting",
						"MONKEYTALK build; bugsense ENABLED *************************************************************************************************");				
			} else {				
				Logger.i("ErrorReporting",
						"internal QA build; bugsense ENABLED *************************************************************************************************");
				// Any Exception from startup is printed and swallowed here, the same as in the
				// release branch.
				try {
					BugSenseHandler.initAndStartSession(c,
							Constants.getC(c,
									"INTERNAL_BUGSENSE_API_KEY"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		// if we are not release or internal QA
		} else {
			Logger.e("ErrorReporting",
					"NOT ENABLING bugsense. We are on a development build with is_release and is_build set to false *************************************************************************************************");
		}
	}

	/**
	 * Builds the whole map first and registers it with a single call. If any listed key is missing
	 * from the user object, getString throws JSONException before the map is registered, so no
	 * user extras are added. getString also turns numeric counts into their text form.
	 */
	public static void addBasicMetadata(JSONObject user) throws JSONException {
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("ST_username", user.getString("username"));
		extras.put("ST_fullname", user.getString("fullname"));
		extras.put("ST_email", user.getString("email"));
		extras.put("ST_created_at", user.getString("created_at"));
		extras.put("ST_updated_at", user.getString("updated_at"));
		extras.put("ST_updated_at", user.getString("updated_at"));
		extras.put("ST_friends_count", user.getString("friends_count"));
		extras.put("ST_followers_count", user.getString("followers_count"));
		extras.put("ST_likes_count", user.getString("likes_count"));
		extras.put("ST_loves_count", user.getString("loves_count"));
		extras.put("ST_comments_count", user.getString("comments_count"));
		extras.put("ST_friends_count", user.getString("friends_count"));
		extras.put("ST_tracks_count", user.getString("tracks_count"));
		extras.put("ST_broadcasts_count", user.getString("broadcasts_count"));

		BugSenseHandler.addCrashExtraMap(extras);
	}

	/**
	 * Returns true if the current package is signed with the Android debug certificate
	 */
	public static boolean isDebugBuild(Context ctx) {
		// Starts false, so a missing package or an unparsable certificate ends in false.
		boolean debuggable = false;
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			// Decodes each signature as an X.509 certificate and stops at the first one whose
			// subject matches DEBUG_DN. The result is therefore true if any signature is the debug
			// certificate.
			Signature signatures[] = pinfo.signatures;
			for (int i = 0; i < signatures.length; i++) {
				CertificateFactory cf = CertificateFactory
						.getInstance("X.509");
				ByteArrayInputStream stream = new ByteArrayInputStream(
						signatures[i].toByteArray());
				X509Certificate cert = (X509Certificate) cf
						.generateCertificate(stream);
				debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
				if (debuggable)
					break;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// debuggable variable will remain false
		} catch (CertificateException e) {
			// debuggable variable will remain false
		}
		return debuggable;
	}
	
	/**
	 * Adds additional data to the crash report.
	 * 
	 * @param key
	 *            the key for the value added
	 * @param value
	 *            the value added
	 */
	public static void addExtra(String key, String value) {
		// Forwards one pair to BugSenseHandler; nothing is checked here.
		BugSenseHandler.addCrashExtraData(key, value);
	}
}
