// Stand-in for the push library's Logger: the level below which the push stand-ins' logcat lines are dropped.
package com.urbanairship;

import android.util.Log;

public class Logger {
	public static int logLevel = Log.INFO;

	public static void log(int priority, String message) {
		if (priority >= logLevel) {
			Log.println(priority, "UALib", message);
		}
	}
}
