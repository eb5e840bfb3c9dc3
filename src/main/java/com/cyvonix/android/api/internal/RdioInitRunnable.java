package com.cyvonix.android.api.internal;

import android.util.Log;

/**
 * Initialize the API (connect to playback service).
 */
final class RdioInitRunnable implements Runnable {

    /**
     * the api being initialized
     */
    final RdioApi api;

    RdioInitRunnable(RdioApi api) {
        this.api = api;
    }

    public final void run() {
        Log.i("RdioAPI", "Running init task.");
        new RdioInitTask(this).execute();
    }

}
