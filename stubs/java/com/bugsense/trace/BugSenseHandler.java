// Stand-in for the crash-reporting library's BugSenseHandler: keeps extras and events on the device (logcat); sends nothing.
package com.bugsense.trace;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";
	private static final Map<String, String> extras = new HashMap<String, String>();

	public static void initAndStartSession(Context c, String apiKey) {
		Log.i(TAG, "session started (local only)");
	}

	public static synchronized void addCrashExtraMap(HashMap<String, String> map) {
		extras.putAll(map);
	}

	public static synchronized void addCrashExtraData(String key, String value) {
		extras.put(key, value);
	}

	public static synchronized void sendEvent(String event) {
		Log.i(TAG, "event: " + event + " extras: " + extras);
	}
}
