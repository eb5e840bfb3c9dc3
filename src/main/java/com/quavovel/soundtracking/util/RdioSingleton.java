/*
 * Keeps one process-wide Rdio client, built on the first request from the RDIO_KEY and RDIO_SECRET
 * constants plus any access-token pair cached in the calling activity's private preferences. Later
 * calls return the same client and ignore their activity and listener arguments, so the first
 * caller's context and listener stay bound to it.
 */
package com.quavovel.soundtracking.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyvonix.android.api.Rdio;
import com.cyvonix.android.api.RdioListener;
import com.quavovel.soundtracking.Constants;

public class RdioSingleton {
    private static final String TAG = "RdioSingleton";
    
    public static final String PREF_ACCESSTOKEN = "prefs.accesstoken";
    public static final String PREF_ACCESSTOKENSECRET = "prefs.accesstokensecret";
    
    /**
     * Public and static, so other code can read or clear it; get() builds a new client only when
     * it is null.
     */
    public static Rdio sRdio;
    
    public static Rdio get(Activity ctx, RdioListener rdioListener) {
        
        if (sRdio == null) {
            // see if we can pull rdio credentials from shared preferences
            SharedPreferences settings = ctx.getPreferences(ctx.MODE_PRIVATE);
            String accessToken = settings.getString(PREF_ACCESSTOKEN, null);
            String accessTokenSecret = settings.getString(PREF_ACCESSTOKENSECRET, null);
            
            // The tokens are used only as a complete pair; if either is missing, both are passed
            // as null and the client starts without cached credentials.
            if (accessToken == null || accessTokenSecret == null) {
                accessToken = null;
                accessTokenSecret = null;
            } else {
                Logger.d(TAG, "Found cached credentials:");
            }
            sRdio = new Rdio(getC("RDIO_KEY", ctx), getC("RDIO_SECRET", ctx), accessToken, accessTokenSecret, ctx, rdioListener);
            
        }
        
        return sRdio;
    }
    
    private static String getC(String name, Context ctx) {
        return Constants.getC(ctx, name);
    }

    
}
