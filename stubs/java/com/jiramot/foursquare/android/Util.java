// Stand-in for the Foursquare sign-in library's Util: clears the device's web cookies.
package com.jiramot.foursquare.android;

import android.content.Context;
import android.webkit.CookieManager;

public class Util {
	public static void clearCookies(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
