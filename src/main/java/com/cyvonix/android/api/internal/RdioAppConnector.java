package com.cyvonix.android.api.internal;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.cyvonix.android.api.RdioSubscriptionType;
import com.cyvonix.android.api.services.IRdioService;

/**
 * Provides means for the Rdio API to communicate with the Rdio Android App.
 */
public final class RdioAppConnector {
    private ServiceConnection connection = new RdioServiceConnection(this);

    /**
     * Instantiates the Rdio App connector.
     */
    protected RdioAppConnector(Context appContext) {
        this.context = appContext;
    }


    private Context context;
    boolean connected = false;
    boolean binding = false;
    IRdioService service = null;

    /**
     * Waits for up to sixty seconds for a connection
     */
    private void waitForConnection() {
        try {
            synchronized (this) {
                if (!connected && binding) {
                    Log.i("RdioAPI", "Waiting for Rdio app connection");
                    this.wait(60000);
                }
            }
        } catch (final Exception e) {
            Log.w("RdioAPI", "Error waiting for app connection. " + e);
        }
    }

    /**
     * Requests a playback token from the Rdio App. This method may wait up to a minute
     * for a connection to be established before returning.
     *
     * @return Playback token for Rdio or null
     */
    protected final String getPlaybackToken(final String appKey, final String appSecret) {
        this.waitForConnection();
        String token = null;
        if (connected) {
            try {
                token = this.service.getPlaybackToken(appKey, appSecret);
            } catch (final Exception e) {
                Log.w("RdioAPI", "Could not communicate with Rdio App. " + e);
            }
        }
        return token;
    }

    /**
     * Connect to the Rdio Android service.
     */
    protected final void bind() {
        this.binding = false;
        Intent b = null;
        try {
            b = new Intent(IRdioService.class.getName()).setPackage("com.cyvonix.android");
            this.binding = this.context.bindService(b, this.connection, Context.BIND_AUTO_CREATE);
        } catch (final Exception e) {
            Log.e("RdioAPI", "Exception connecting to Rdio service");
        }
        Log.i("RdioAPI", "Sent bind request");
    }

    /**
     * Disconnects from the Rdio Android service.
     */
    protected final void unbind() {
        try {
            this.context.unbindService(this.connection);
        } catch (final Exception e) {
            Log.e("RdioAPI", "Exception disconnecting to Rdio service. " + e);
        }
    }

    /**
     * Requests the user's subscription information from the Rdio service.
     * @return the user's subscription type
     */
    protected final RdioSubscriptionType getSubscriptionType() {
        this.waitForConnection();
        int t = -1;

        RdioSubscriptionType subscriptionType;
        if (!this.connected) {
            subscriptionType = RdioSubscriptionType.ANONYMOUS;
        } else {
            try {
                t = this.service.getUserSubscriptionType();
            } catch (final Exception e) {
                Log.w("RdioAPI", "Could not communicate with Rdio App. " + e);
            }
            switch (t) {
                case 0:
                    subscriptionType = RdioSubscriptionType.NONE;
                    break;
                case 1:
                    subscriptionType = RdioSubscriptionType.IN_TRIAL;
                    break;
                case 2:
                    subscriptionType = RdioSubscriptionType.WEB_ONLY;
                    break;
                case 3:
                    subscriptionType = RdioSubscriptionType.UNLIMITED;
                    break;
                default:
                    subscriptionType = RdioSubscriptionType.ANONYMOUS;
                    break;
            }
        }

        return subscriptionType;
    }

}
