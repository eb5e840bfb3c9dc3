package com.quavovel.soundtracking;

import android.content.Context;
import android.os.Build;

import com.quavovel.soundtracking.io.Persist;

/**
 * App settings per environment, read from the string resources in res/values/settings.xml that are
 * named ENVIRONMENT_KEY, e.g. STAGING_STURL_BASE. Also holds the device figures measured at start.
 */
public class Constants {

	public static int DEVICE_WIDTH = 0;
	public static int DEVICE_HEIGHT = 0;
	public static float DEVICE_DENSITY = 0;
	public static int POST_IMAGE_SIZE = 0;
	public static int THIS_PHONES_VERSION = Build.VERSION.SDK_INT;
	public static boolean IS_IDLE = false;
	public static boolean SONG_PLAYED = false;

	/**
	 * The stored environment; nothing stored counts as PRODUCTION.
	 */
	public static String buildEnv(Context ctx) {
		String env = Persist.getString(ctx, Persist.ENVIRONMENT);
		return (env == null || env.length() == 0) ? "PRODUCTION" : env;
	}

	/**
	 * Returns null for a key that has no setting in the current environment.
	 */
	public static String getC(Context ctx, String key) {
		int id = ctx.getResources().getIdentifier(buildEnv(ctx) + "_" + key, "string", ctx.getPackageName());
		return id == 0 ? null : ctx.getString(id);
	}
}
