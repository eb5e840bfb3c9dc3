/*
 * Declares one callback, onKillLoginActivity, for closing the login activity.
 */
package com.quavovel.soundtracking.auth;

public interface KillLoginActivityInterface {
	public void onKillLoginActivity();
}
