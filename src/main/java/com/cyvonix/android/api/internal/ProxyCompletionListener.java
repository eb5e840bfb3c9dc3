/*
 * On completion, reports a finished track only if fewer than 3 whole seconds remained, stops the
 * monitor, then forwards to the caller's completion listener if set.
 */
package com.cyvonix.android.api.internal;

import android.media.MediaPlayer;
import android.util.Log;

final class ProxyCompletionListener implements MediaPlayer.OnCompletionListener {

	private ProxiedMediaPlayer owner;

	ProxyCompletionListener(ProxiedMediaPlayer player) {
		owner = player;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		Log.i("RdioAPI", "Complete");
		if (owner.isNearEnd()) {
			owner.reporter.reportCompletion(owner.trackKey);
		}
		owner.stopMonitor();
		if (owner.completionListener != null) {
			owner.completionListener.onCompletion(mp);
		}

	}
}
