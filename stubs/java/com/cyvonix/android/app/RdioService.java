// Stand-in for the streaming app's bound service (that app is another program, not here): the
// user has no subscription, and it gives no playback token.
package com.cyvonix.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvonix.android.api.services.IRdioService;

public class RdioService extends Service {

	private final IRdioService.Stub binder = new IRdioService.Stub() {
		@Override
		public String getPlaybackToken(String appKey, String appSecret) {
			return null;
		}

		@Override
		public int getUserSubscriptionType() {
			return 0; // none
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
