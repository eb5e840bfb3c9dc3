package com.cyvonix.android.api.internal;

/**
 * Notifies the API's listener that the user is playing elsewhere
 */
final class RdioUserPlayingElsewhereNotifier implements Runnable {
    private RdioApi api;

    RdioUserPlayingElsewhereNotifier(RdioApi api) {
        this.api = api;
    }

    public final void run() {
        if (this.api.listener != null) {
            this.api.listener.onRdioUserPlayingElsewhere();
        }
    }
}
