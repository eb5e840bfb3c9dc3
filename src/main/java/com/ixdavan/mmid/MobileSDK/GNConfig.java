package com.ixdavan.mmid.MobileSDK;

import android.content.Context;

import com.ixdavan.mmid.standin.RecognitionService;

import java.util.HashMap;
import java.util.Locale;

/**
 * Settings of one client of the SDK. Property names ignore case, so "content.coverArt" and
 * "Content.coverart" are the same property. Unset properties are null, and false as booleans.
 */
public class GNConfig {
    private HashMap<String, String> properties = new HashMap<String, String>();

    public static GNConfig init(String clientId, Context context) {
        GNConfig config = new GNConfig();
        config.setProperty("clientId", clientId);
        return config;
    }

    public void setProperty(String name, String value) {
        properties.put(name.toLowerCase(Locale.US), value);
    }

    public String getProperty(String name) {
        return properties.get(name.toLowerCase(Locale.US));
    }

    /**
     * "1" and "true" in any case are true.
     */
    public boolean getBooleanProperty(String name) {
        String value = getProperty(name);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    /**
     * Loads a downloaded lookup bundle, given as a path or a file:// URI, into the local lookup.
     * Returns false when the bundle is missing or unreadable.
     */
    public boolean loadCache(String bundlePath) {
        return RecognitionService.loadCache(bundlePath);
    }
}
