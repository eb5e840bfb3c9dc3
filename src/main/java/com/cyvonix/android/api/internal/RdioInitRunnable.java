package com.cyvonix.android.api.internal;

import android.os.AsyncTask;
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
        // Off the app's serial queue: the task may sleep between retries.
        new RdioInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
