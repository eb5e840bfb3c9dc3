package com.cyvonix.android.api.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts initialization of the API when the Rdio app broadcasts that it is running.
 */
final class RdioRunningReceiver extends BroadcastReceiver {
    private RdioApi api;

    RdioRunningReceiver(RdioApi api) {
        super();
        this.api = api;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i("RdioAPI", "Received broadcast indicating that Rdio is running");
        if (!this.api.initializing) {
            this.api.init();
        }
    }
}
