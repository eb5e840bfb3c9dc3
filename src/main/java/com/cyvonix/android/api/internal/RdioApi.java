package com.cyvonix.android.api.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.cyvonix.android.api.RdioListener;
import com.cyvonix.android.api.RdioSubscriptionType;
import com.cyvonix.android.api.services.RdioAuthorisationException;
import com.cyvonix.android.api.services.RdioCommonAPI;
import com.cyvonix.android.api.services.RdioSignupException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class RdioApi {
    protected static void notifyUserPlayingElsewhere() {
        if (instance != null)
            instance.handler.post(new RdioUserPlayingElsewhereNotifier(instance));
    }


    private Context context;
    private BroadcastReceiver runningReceiver = new RdioRunningReceiver(this);
    private static RdioApi instance;
    final Object initLock = new Object();

    /**
     * Whether or not init is running
     */
    boolean initializing = false;


    private final boolean isJellyBean = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    RdioStatus tokenManager;

    RdioSubscriptionType subscriptionType;

    /**
     * Handler for callbacks to the UI thread.
     */
    Handler handler;

    RdioAppConnector appConnector;

    String accessToken;
    String accessTokenSecret;
    RdioListener listener;
    String appKey;
    String appSecret;

    OAuthConsumer consumer;

    /**
     * Creates an Rdio API object. You must specify your oauth key and secret (see developer.cyvonix.com),
     * which links your API calls and user to your application. You must also pass an application
     * context, which the API will use to communicate with the Rdio Android App.
     *
     * @param appKey            Rdio oauth key for your application
     * @param appSecret         Rdio oauth secret for your application
     * @param accessToken       Obtained oauth token that grants authorisation to access this user's Rdio account.
     * @param accessTokenSecret Obtained oauth token secret that grants authorisation to access this user's Rdio account.
     * @param appContext        An application or activity context
     * @param readyCallback     A callback for when API events occur
     */
    public RdioApi(final String appKey, final String appSecret, final String accessToken, final String accessTokenSecret, final Context appContext, final RdioListener readyCallback) {
        if (appKey == null || appSecret == null || appContext == null || readyCallback == null) {
            throw new IllegalArgumentException("You must specify an OAuth key and secret, application context, and callback listener. " +
                    "See developer.cyvonix.com for details.");
        }

        if (instance != null) {
            //we cannot create two rdio api objects
            //we just want one instance.

            Log.e("RdioAPI", "Attempted to instantiate more than one Rdio API object");
            throw new IllegalStateException("Attempted to instantiate more than one Rdio API object");
        } else {
            instance = this;

            this.appKey = appKey;
            this.appSecret = appSecret;
            this.accessToken = accessToken;
            this.accessTokenSecret = accessTokenSecret;
            this.listener = readyCallback;
            this.handler = new Handler(appContext.getMainLooper());
            RdioCommonAPI.userAgent = "Rdio API v3 " + RdioCommonAPI.userAgent;

            this.appConnector = new RdioAppConnector(appContext);
            this.tokenManager = RdioStatus.getInstance();
            StreamProxy.start(this.isJellyBean);
            this.subscriptionType = RdioSubscriptionType.ANONYMOUS;


            this.consumer = new CommonsHttpOAuthConsumer(this.appKey, this.appSecret);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyvonix.android.intent.broadcast.UserSignedIn");
            appContext.registerReceiver(this.runningReceiver, filter);
            this.context = appContext;
            this.init();
        }
    }


    final void init() {
        initializing = true;
        Log.i("RdioAPI", "Preparing to init.");
        this.handler.post(new RdioInitRunnable(this));
    }


    /**
     * Creates a player for the specified track key. Blocks until the API has obtained
     * a playback token.
     *
     * @param trackKey      The key of the track to play
     * @param token         The playback token (not used)
     * @param forceExternal Whether or not to force the plugin (if present) not to be used.
     * @return A player for the track
     */
    public final MediaPlayer getPlayerForTrack(String trackKey, String token, final boolean forceExternal) {
        try {
            synchronized (this.initLock) {
                while (RdioStatus.playbackToken == null) {
                    this.initLock.wait();
                }
            }

            return new ProxiedMediaPlayer(trackKey, forceExternal);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Calls the given method on the Rdio web service with the given parameters, signed
     * with the current OAuth consumer.<br><br>
     * <p/>
     * An RdioAuthorisationException is passed on to the caller; any other failure is logged
     * and reported as a generic exception.
     *
     * @param method     The method you wish to request
     * @param parameters The parameters you wish to request
     * @return The JSON returned from the Rdio servers
     */
    public final JSONObject apiMethodRequest(String method, List<NameValuePair> parameters) {
        try {
            if (parameters == null) {
                parameters = new ArrayList<NameValuePair>(2);
            }

            parameters.add(new BasicNameValuePair("method", method));

            try {
                return RdioCommonAPI.request(RdioCommonAPI.URL_API_ENDPOINT, parameters, this.consumer);
            } catch (final RdioAuthorisationException e) {
                throw e;
            } catch (final Exception e) {
                Log.e("RdioAPI", "apiMethodRequest exception: ", e);
            }

            throw new Exception("WTF just happened");
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Frees the resources used by the associated object. You must call this method when
     * finished with the object (e.g., in onDestroy()). You should not access
     * the API object after calling this method.
     */
    public final void destroy() {
        if (this.context != null) {
            this.context.unregisterReceiver(this.runningReceiver);
            this.context = null;
        }
        this.listener = null;
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Load the authorisation tokens identified in this intent as extra.appkey and extra.appsecret.
     *
     * @param intent An intent with these attributes
     */
    public final void loadTokensFromIntent(final Intent intent) {
        this.accessToken = intent.getStringExtra("extra.appkey");
        this.accessTokenSecret = intent.getStringExtra("extra.appsecret");

        this.consumer = new CommonsHttpOAuthConsumer(this.appKey, this.appSecret);
        this.consumer.setTokenWithSecret(this.accessToken, this.accessTokenSecret);

        if (this.listener != null) {
            this.listener.onRdioAuthorised(this.accessToken, this.accessTokenSecret);
        }
    }

    /**
     * Sign a request using OAuth. This method is for streaming/downloading only
     *
     * @param request The request
     */
    public final void signRequest(final Object request) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        this.tokenManager.signRequest(request, this.appKey, this.appSecret);
    }

    /**
     * Signs up a user with basic free subscription. An affiliate URL ("Installer Link")
     * may be given to attribute the signup.<br><br>
     * <p/>
     * If an error occurs while connecting to the server, a RdioSignupException is the likely
     * exception but an IOException may be thrown.
     *
     * @param email        The user's email address.
     * @param affiliateUrl [Optional] The affiliate URL (from your dashboard under Tools > Affiliate)
     * @throws RdioSignupException A human-readable exception (if signup failed)
     * @throws IOException         An exception in the HTTP client (if a network error occurred)
     */
    public final void signUp(final String email, final String affiliateUrl) throws RdioSignupException, IOException {
            final DefaultHttpClient client = new DefaultHttpClient();
        try {
            if (affiliateUrl != null) {
                if (!affiliateUrl.startsWith("http://click.linksynergy.com/fs-bin/click")) {
                    throw new RdioSignupException("The affiliate URL must begin with: \"http://click.linksynergy.com/fs-bin/click\"");
                }

                final HttpGet request = new HttpGet(affiliateUrl);
                try {
                    final HttpResponse response = client.execute(request);
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }

                    for (final Cookie cookie : client.getCookieStore().getCookies()) {
                        if (cookie.getName().equals("_ref") && cookie.getDomain().equals("www.cyvonix.com")) {
                            final BasicClientCookie newCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
                            newCookie.setVersion(0);
                            newCookie.setDomain(".cyvonix.com");
                            newCookie.setPath("/");
                            newCookie.setExpiryDate(cookie.getExpiryDate());
                            client.getCookieStore().addCookie(newCookie);
                        }
                    }
                } catch (final IOException e) {
                    Log.e("RdioAPI", "signUp affiliate", e);
                    throw e;
                }
            }

            final String methodName = "selfInvite";
            final List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
            parameters.add(new BasicNameValuePair("method", methodName));
            parameters.add(new BasicNameValuePair("email", email));

            try {
                JSONObject json;
                json = RdioCommonAPI.request(RdioCommonAPI.URL_API_ENDPOINT, parameters, this.consumer, client);

                if (!json.getString("status").equals("ok")) {
                    Log.w("RdioAPI", json.toString());
                    throw new RdioSignupException(json.getString("message"));
                }

                json = json.getJSONObject("result");
                if (json != null && !json.getBoolean("success")) {
                    final String error = json.getString("error");
                    Log.e("RdioAPI", "signUp API error: " + error);
                    throw new RdioSignupException(error);
                }
            } catch (final RdioSignupException e) {
                throw e;
            } catch (final IOException e) {
                Log.e("RdioAPI", "signUp API call", e);
                throw e;
            } catch (final Exception e) {
                Log.e("RdioAPI", "signUp API call", e);
                throw new RdioSignupException("Exception making signup API call: " + e.toString());
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }


    /**
     * Whether this system should allow playback of subscriber content (rather than requiring the previews).
     *
     * @return True if a playback token has been obtained and the user is in trial or has an unlimited subscription; false otherwise.
     */
    public final boolean isSubscriptionActive() {
        return RdioStatus.playbackToken != null && (this.subscriptionType == RdioSubscriptionType.IN_TRIAL || this.subscriptionType == RdioSubscriptionType.UNLIMITED);
    }

    /**
     * Request the subscription type for the user authorised through the Rdio Android App.
     * You may not call this method before onRdioReady returns.
     * Returns ANONYMOUS if the Rdio app is not present
     */
    public final RdioSubscriptionType getSubscriptionType() {
        return this.subscriptionType;
    }



    /**
     * Notifies the rdio API callback object.
     * Calls the callback on the UI thread
     */
    protected final void notifyReady() {
        Log.i("RdioAPI", "Rdio API initialized");
        this.handler.post(new RdioReadyNotifier(this));

    }

    /**
     * Rethrows any throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
