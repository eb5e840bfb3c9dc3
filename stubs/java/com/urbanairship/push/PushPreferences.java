// Stand-in for the push library's PushPreferences: push id (APID), alias, push enabled, vibrate and quiet time, kept
// on the device in SharedPreferences.
package com.urbanairship.push;

import java.util.Calendar;
import java.util.Date;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {
	private final SharedPreferences prefs;

	PushPreferences(Context context) {
		prefs = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
	}

	public String getPushId() {
		return prefs.getString("apid", null);
	}

	void setPushId(String apid) {
		prefs.edit().putString("apid", apid).commit();
	}

	void setAlias(String alias) {
		prefs.edit().putString("alias", alias).commit();
	}

	boolean isPushEnabled() {
		return prefs.getBoolean("push_enabled", false);
	}

	void setPushEnabled(boolean enabled) {
		prefs.edit().putBoolean("push_enabled", enabled).commit();
	}

	public boolean isVibrateEnabled() {
		return prefs.getBoolean("vibrate", false);
	}

	public void setVibrateEnabled(boolean enabled) {
		prefs.edit().putBoolean("vibrate", enabled).commit();
	}

	public void setQuietTimeEnabled(boolean enabled) {
		prefs.edit().putBoolean("quiet_time", enabled).commit();
	}

	public void setQuietTimeInterval(Date from, Date to) {
		prefs.edit().putInt("quiet_from", minuteOfDay(from)).putInt("quiet_to", minuteOfDay(to)).commit();
	}

	boolean isInQuietTime() {
		if (!prefs.getBoolean("quiet_time", false) || !prefs.contains("quiet_from")) {
			return false;
		}
		int now = minuteOfDay(new Date());
		int from = prefs.getInt("quiet_from", 0);
		int to = prefs.getInt("quiet_to", 0);
		return from <= to ? now >= from && now < to : now >= from || now < to;
	}

	private static int minuteOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}
}
