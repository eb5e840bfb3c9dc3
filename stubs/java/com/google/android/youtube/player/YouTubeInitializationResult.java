// Stand-in for the YouTube player's YouTubeInitializationResult: named by the failure callback; the player stand-in
// always initialises, so it never reports one.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	SERVICE_INVALID;

	public boolean isUserRecoverableError() {
		return this == SERVICE_INVALID;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(name()).create();
	}
}
