// Stand-in for the push library's Analytics: counts the started activities and logs them; nothing leaves the device.
package com.urbanairship.analytics;

import android.app.Activity;
import android.util.Log;

import com.urbanairship.Logger;

public class Analytics {
	private int startedActivities;

	public void activityStarted(Activity activity) {
		startedActivities++;
		Logger.log(Log.VERBOSE, "started " + activity.getClass().getSimpleName() + ", " + startedActivities + " visible");
	}

	public void activityStopped(Activity activity) {
		startedActivities--;
		Logger.log(Log.VERBOSE, "stopped " + activity.getClass().getSimpleName() + ", " + startedActivities + " visible");
	}
}
