package com.urbanairship;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.widget.RemoteViews;

import com.quavovel.soundtracking.R;
import com.urbanairship.push.PushNotificationBuilder;

import java.util.Map;

/**
 * The app's look for push notifications: the status-bar icon, and a custom layout showing an icon,
 * the app name as subject and the push's alert as message. The fields are set by STApplication
 * before the builder is handed to PushManager.
 */
public class STNotificationBuilder implements PushNotificationBuilder {

	public int statusBarIconDrawableId;
	public int layout;
	public int layoutIconDrawableId;
	public int layoutIconId;
	public int layoutSubjectId;
	public int layoutMessageId;
	/**
	 * Every push gets this id, so a new push replaces the one shown before.
	 */
	public int constantNotificationId;
	/**
	 * Null plays the default notification sound.
	 */
	public Uri soundUri;

	private Context mContext;

	public STNotificationBuilder(Context context) {
		mContext = context;
	}

	@Override
	public Notification buildNotification(String alert, Map<String, String> extras) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), layout);
		contentView.setImageViewResource(layoutIconId, layoutIconDrawableId);
		contentView.setTextViewText(layoutSubjectId, mContext.getString(R.string.app_name));
		contentView.setTextViewText(layoutMessageId, alert);

		Notification notification = new Notification();
		notification.icon = statusBarIconDrawableId;
		notification.tickerText = alert;
		notification.when = System.currentTimeMillis();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentView = contentView;

		if (soundUri != null) {
			notification.sound = soundUri;
		} else {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		return notification;
	}

	@Override
	public int getNextId(String alert, Map<String, String> extras) {
		return constantNotificationId;
	}
}
