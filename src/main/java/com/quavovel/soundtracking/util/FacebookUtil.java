package com.quavovel.soundtracking.util;

import com.quavovel.soundtracking.auth.UserSingleton;

public class FacebookUtil {

	/**
	 * Returns the names to choose a post target from. First item is the user's wall, then the
	 * rest of the items are from their Pages.
	 */
	public static CharSequence[] getPageNames() {
		// Index 0 is the wall. Entry i is the value for the map's (i-1)th key, in the map's key
		// iteration order.
		CharSequence[] cs = new CharSequence[UserSingleton.fbPages.size() + 1];
		cs[0] = "My Wall";
		for (int i = 1; i < UserSingleton.fbPages.size() + 1; i++) {
			cs[i] = String.valueOf(UserSingleton.fbPages.get(UserSingleton.fbPages
					.keySet().toArray()[i - 1]));
		}
		return cs;
	}
}
