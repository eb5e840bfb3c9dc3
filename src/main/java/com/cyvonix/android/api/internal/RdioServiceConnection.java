/*
 * Receives the Android binding callbacks for the Rdio service and records the result in the
 * connector's shared fields. It then wakes a thread waiting in the connector's waitForConnection.
 */
package com.cyvonix.android.api.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.cyvonix.android.api.services.IRdioService;

/**
 * Listen for Rdio Android Service connections and disconnections.
 */
final class RdioServiceConnection implements ServiceConnection {
    private RdioAppConnector connector;

    RdioServiceConnection(RdioAppConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        this.connector.service = IRdioService.Stub.asInterface(binder);
        Log.i("RdioAPI", "App service connection established");
        // The flags change under the connector's monitor, the same lock that waitForConnection
        // waits on, so notify ends that wait early instead of after sixty seconds.
        synchronized (this.connector) {
            this.connector.connected = true;
            this.connector.binding = false;
            this.connector.notify();
        }

    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.connector.service = null;
        Log.i("RdioAPI", "Disconnected");
        synchronized (this.connector) {
            this.connector.binding = false;
            this.connector.connected = false;
            this.connector.notify();
        }
    }
}
