package com.cyvonix.android.api.internal;

/**
 * Notifies the API's listener that Rdio is ready
 */
final class RdioReadyNotifier implements Runnable {
    private RdioApi api;

    RdioReadyNotifier(RdioApi api) {
        this.api = api;
    }

    public final void run() {
        if (this.api.listener != null) {
            this.api.listener.onRdioReady();
        }
    }
}
