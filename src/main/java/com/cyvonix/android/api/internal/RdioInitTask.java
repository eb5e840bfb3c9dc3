/*
 * Obtains a playback token on a background thread. It asks the Rdio app through the app connector
 * first and, failing that, asks the server through the status manager, retrying every 30 seconds
 * until a token arrives. Once it has one, it stores it in the shared RdioStatus.playbackToken
 * under the API's initLock, which wakes a caller blocked in getPlayerForTrack, and then posts the
 * ready callback. Afterwards, on the main thread, it either posts an authorisation request or
 * rebuilds the OAuth consumer from the stored access token and secret.
 */
package com.cyvonix.android.api.internal;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvonix.android.api.RdioSubscriptionType;

import java.util.Date;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

/**
 * Initializes the Rdio playback system.
 */
final class RdioInitTask extends AsyncTask {
    private RdioInitRunnable runner;

    /**
     * The init task runs on an AsyncTask (to avoid blocking on the main thread).
     * It populates token data for that application.
     *
     * @param runner The creator of this task.
     */
    RdioInitTask(RdioInitRunnable runner) {
        super();
        this.runner = runner;
    }

    private Void initialize() {
        final long init = new Date().getTime();

        try {
            // Reset to ANONYMOUS so that isSubscriptionActive reports false during the run unless
            // the app connection reports another type.
            runner.api.subscriptionType = RdioSubscriptionType.ANONYMOUS;
            String token = null;

            // Keep trying until a token has been obtained
            while (true) {
                Log.i("RdioAPI", "Initializing");

                //App system gets first crack at the token
                try {
                    // Connect to SDK app
                    Log.i("RdioAPI", "Connecting to Rdio app");

                    runner.api.appConnector.bind();
                    // This call may block for up to sixty seconds while the bind is pending. It
                    // yields ANONYMOUS when no connection came up, and that skips the app token
                    // request below.
                    runner.api.subscriptionType = runner.api.appConnector.getSubscriptionType();
                    Log.i("RdioAPI", "Got Rdio subscription type: " + String.valueOf(runner.api.subscriptionType));

                    if (runner.api.subscriptionType != RdioSubscriptionType.ANONYMOUS) {
                        token = runner.api.appConnector.getPlaybackToken(runner.api.appKey, runner.api.appSecret);
                    }


                    runner.api.appConnector.unbind();
                    Log.i("RdioAPI", "Finished app connection");
                } catch (final Exception e) {
                    Log.e("RdioAPI", "Error connecting to Rdio App: " + e);
                }


                // If the SDK app didn't give us the token, hit the rdio server
                if (token == null) {
                    try {
                        Log.i("RdioAPI", "Could not get token from Rdio app. Connecting to server.");
                        final JSONObject json = runner.api.tokenManager.requestPlaybackToken(runner.api.appKey, runner.api.appSecret);
                        token = json.optString("result");

                        Log.i("RdioAPI", "Got token from server.");
                        if (!"ok".equals(json.get("status")) || token == null) {
                            throw new Exception("Rdio could not get a playback token. Playback will fail.");
                        }
                    } catch (final Exception e) {
                        Log.e("RdioAPI", "Error initializing Rdio API. Delaying 30 seconds");
                        // An interrupt during this sleep leaves the loop through the outer catch,
                        // so no token is published, though initializing is still cleared.
                        Thread.sleep(30000);// Retry after 30 seconds
                    }
                }

                // Publish the token and alert the user:
                if (token != null) {
                    Log.i("RdioAPI", "Notifying token ready.");

                    // Setting the token while holding initLock and then calling notify pairs with
                    // the wait loop in getPlayerForTrack. notify wakes only one thread blocked on
                    // that lock.
                    synchronized (runner.api.initLock) {
                        RdioStatus.playbackToken = token;
                        runner.api.initLock.notify();
                    }
                    Log.i("RdioAPI", "Rdio API ready. Time:" + (new Date().getTime() - init));
                    runner.api.notifyReady();
                    break;
                }
            }

        } catch (final Exception e) {
            Log.e("RdioAPI", "Error initializing Rdio API. " + e);
        }

        // Cleared on every exit from initialize so that a later UserSignedIn broadcast received by
        // RdioRunningReceiver can start init again.
        runner.api.initializing = false;
        return null;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return this.initialize();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the main thread after initialize returns, whether or not a token was obtained.
        if (runner.api.accessToken == null || runner.api.accessTokenSecret == null) {
            runner.api.handler.post(new AuthorisationRunnable(runner.api));
        } else {
            runner.api.consumer = new CommonsHttpOAuthConsumer(runner.api.appKey, runner.api.appSecret);
            runner.api.consumer.setTokenWithSecret(runner.api.accessToken, runner.api.accessTokenSecret);
        }
    }
}
