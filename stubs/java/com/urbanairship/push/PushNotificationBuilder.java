// Stand-in for the push library's PushNotificationBuilder: what PushManager asks of the app's notification builder
// for each push shown.
package com.urbanairship.push;

import java.util.Map;

import android.app.Notification;

public interface PushNotificationBuilder {
	Notification buildNotification(String alert, Map<String, String> extras);

	int getNextId(String alert, Map<String, String> extras);
}
