/*
 * Logs each player error and forwards it to the caller's error listener, returning false when none
 * is set so the error stays unhandled.
 */
package com.cyvonix.android.api.internal;

import android.media.MediaPlayer;
import android.util.Log;

final class ProxyErrorListener implements MediaPlayer.OnErrorListener {

	private ProxiedMediaPlayer owner;

	ProxyErrorListener(ProxiedMediaPlayer player) {
		owner = player;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("RdioAPI", "ERROR " + what);
		return owner.errorListener != null ? owner.errorListener.onError(mp, what, extra) : false;
	}
}
