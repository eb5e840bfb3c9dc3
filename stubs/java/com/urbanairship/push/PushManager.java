// Stand-in for the push library's PushManager: enable and disable are stored; the first enable registers, making a
// push id (APID) of its own and announcing it to the app's intent receiver; pushes handed in by GCMPushReceiver are
// shown with the app's builder (vibrate and quiet time applied) and announced, and so is opening their notification.
package com.urbanairship.push;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;

public class PushManager {
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	private static PushManager shared;
	private final Context context;
	private final PushPreferences preferences;
	private PushNotificationBuilder notificationBuilder;
	private Class<? extends BroadcastReceiver> intentReceiver;

	private PushManager(Context context) {
		this.context = context;
		preferences = new PushPreferences(context);
	}

	public static synchronized PushManager shared() {
		if (shared == null || shared.context != UAirship.shared().getApplicationContext()) {
			shared = new PushManager(UAirship.shared().getApplicationContext());
		}
		return shared;
	}

	public static void enablePush() {
		final PushManager manager = shared();
		manager.preferences.setPushEnabled(true);
		if (manager.preferences.getPushId() == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// No GCM registration is made here, while the real library registers with GCM
					// using the gcmSender option.
					manager.register();
				}
			});
		}
	}

	public static void disablePush() {
		shared().preferences.setPushEnabled(false);
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	public void setNotificationBuilder(PushNotificationBuilder builder) {
		notificationBuilder = builder;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	/**
	 * The alias is only kept in the local preferences, whereas the real PushManager also sends it
	 * to the push service with the registration.
	 */
	public void setAlias(String alias) {
		preferences.setAlias(alias);
	}

	private void register() {
		if (preferences.getPushId() != null) {
			return;
		}
		String apid = UUID.randomUUID().toString();
		preferences.setPushId(apid);
		Logger.log(Log.INFO, "registered, APID " + apid);
		Bundle extras = new Bundle();
		extras.putString(EXTRA_APID, apid);
		announce(ACTION_REGISTRATION_FINISHED, extras);
	}

	void deliverPush(Bundle push) {
		if (!preferences.isPushEnabled()) {
			Logger.log(Log.INFO, "push disabled, dropped: " + push);
			return;
		}
		String alert = push.getString(EXTRA_ALERT);
		Map<String, String> extras = new HashMap<String, String>();
		for (String key : push.keySet()) {
			extras.put(key, String.valueOf(push.get(key)));
		}
		Bundle announced = new Bundle(push);
		if (notificationBuilder != null) {
			Notification notification = notificationBuilder.buildNotification(alert, extras);
			int id = notificationBuilder.getNextId(alert, extras);
			announced.putInt(EXTRA_NOTIFICATION_ID, id);
			if (notification != null) {
				if (preferences.isInQuietTime()) {
					notification.sound = null;
					notification.vibrate = null;
					notification.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				} else if (preferences.isVibrateEnabled()) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
				Intent open = new Intent(GCMPushReceiver.ACTION_OPEN, null, context, GCMPushReceiver.class).putExtras(announced);
				notification.contentIntent = PendingIntent.getBroadcast(context, id, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
			}
		}
		announce(ACTION_PUSH_RECEIVED, announced);
	}

	void announce(String action, Bundle extras) {
		if (intentReceiver != null) {
			context.sendBroadcast(new Intent(action).setClass(context, intentReceiver).putExtras(extras));
		}
	}
}
