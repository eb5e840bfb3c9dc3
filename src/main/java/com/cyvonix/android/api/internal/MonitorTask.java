/*
 * Runs on ProxiedMediaPlayer's timer each second while playing, reporting a start once the
 * whole-second position passes 2 and one 30-second report later.
 */
package com.cyvonix.android.api.internal;

import android.util.Log;

import java.util.TimerTask;

final class MonitorTask extends TimerTask {
	private ProxiedMediaPlayer owner;

	MonitorTask(ProxiedMediaPlayer player) {
		owner = player;
	}

	@Override
	public final void run() {
		try {
			if (owner.isPlaying()) {
				int position = owner.getCurrentPosition() / 1000;
				// The start report also arms the 30-second report and lets stop send one stop
				// report.
				if (!owner.startReported && position > 2) {
					owner.startReported = true;
					owner.midReported = false;
					owner.stopPending = true;
					owner.reporter.reportPosition(owner.trackKey, null);
				} else if (!owner.midReported && position > 30) {
					owner.midReported = true;
					owner.reporter.reportPosition(owner.trackKey, 30);
				}
			}
		} catch (Exception x) {
			Log.e("RdioAPI", "Position check failing. " + x);
		}

	}
}
