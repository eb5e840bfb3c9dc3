// Stand-in for the push library's receiver of the device's push messages: a push (broadcast action
// com.google.android.c2dm.intent.RECEIVE, its alert under PushManager.EXTRA_ALERT, its fields as extras) goes to
// PushManager; a tap on its notification is announced to the app's intent receiver.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMPushReceiver extends BroadcastReceiver {
	static final String ACTION_OPEN = "com.urbanairship.push.OPEN";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_OPEN.equals(intent.getAction())) {
			PushManager.shared().announce(PushManager.ACTION_NOTIFICATION_OPENED, intent.getExtras());
		} else {
			PushManager.shared().deliverPush(intent.getExtras());
		}
	}
}
