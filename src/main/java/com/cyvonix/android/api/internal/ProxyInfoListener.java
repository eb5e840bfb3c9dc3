/*
 * Logs each player info event and forwards it to the caller's info listener, returning false when
 * none is set.
 */
package com.cyvonix.android.api.internal;

import android.media.MediaPlayer;
import android.util.Log;

final class ProxyInfoListener implements MediaPlayer.OnInfoListener {

	private ProxiedMediaPlayer owner;

	ProxyInfoListener(ProxiedMediaPlayer player) {
		owner = player;
	}

	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i("RdioAPI", "INFO " + what);
		return owner.infoListener != null ? owner.infoListener.onInfo(mp, what, extra) : false;
	}
}
