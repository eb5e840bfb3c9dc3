// Stand-in for the push library's UAirship: takeOff keeps the application context for the push stand-ins; nothing
// leaves the device.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.analytics.Analytics;

public class UAirship {
	private static UAirship shared;
	private final Context context;
	private final Analytics analytics = new Analytics();

	private UAirship(Context context) {
		this.context = context;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(application);
		Logger.log(Log.INFO, "takeOff: app key " + options.getAppKey() + ", production " + options.inProduction);
	}

	public static UAirship shared() {
		return shared;
	}

	public Context getApplicationContext() {
		return context;
	}

	public Analytics getAnalytics() {
		return analytics;
	}
}
