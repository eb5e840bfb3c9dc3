package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.activities.NotificationDialogActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.STUtils;
import com.urbanairship.push.PushManager;

/**
 * The app's push receiver. PushManager announces to it a finished registration, each received push
 * and each tap on a push's notification, with the push's fields as extras.
 */
public class IntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
			// The push id exists only now, so enablePush can send it to the server this time.
			((STApplication) context.getApplicationContext()).enablePush();
		} else if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			// A missing count reads as -1, so the first push stores 1. The tabs show the count as
			// the unread state and the notifications list sets it back to 0.
			int unread = Math.max(Persist.getInt(context, Persist.NOTIF_UNREAD_COUNT), 0);
			Persist.setInt(context, Persist.NOTIF_UNREAD_COUNT, unread + 1);
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent open = getOpenIntent(context, intent);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(open);
		}
	}

	/**
	 * A nudge push (request, dedication or request_reply in the ACTION field, with the sender as
	 * JSON in the USER field) opens its dialog. Any other push starts Main, whose IntentRouter
	 * opens the post (POST_ID) or the profile (user_id) that the push names, else the tabs.
	 */
	private Intent getOpenIntent(Context context, Intent push) {
		String nudge = push.getStringExtra("com.quavovel.soundtracking.ACTION");

		if (nudge != null) {
			User user = User.getFromJson(push.getStringExtra("com.quavovel.soundtracking.models.USER"));
			String description = user == null ? null : STUtils.getNudgeNotificationText(context, nudge, user.username);

			if (description != null) {
				Intent dialog = new Intent(context, NotificationDialogActivity.class);
				dialog.putExtras(push.getExtras());
				dialog.putExtra("com.quavovel.soundtracking.models.USER", user);
				dialog.putExtra("com.quavovel.soundtracking.DESCRIPTION", description);
				return dialog;
			}
		}

		Intent main = new Intent(context, Main.class);
		main.setAction(Intent.ACTION_MAIN);
		main.putExtras(push.getExtras());
		return main;
	}
}
