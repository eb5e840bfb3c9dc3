package com.quavovel.soundtracking.util;

import android.graphics.Color;
import android.os.Handler;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A singleton class that linkifies web links, hashtags and mentions in text views
 * 
 */
public class Linkifier {
    public static final String TAG = "Linkifier";

    private static final String SCHEME_HASHTAGS = "sdtk://hashtags/";
    private static final String SCHEME_USERS = "sdtk://users/";

    private int mLinkColor;

    /**
     * Static, so each new Linkifier replaces the handler used by every instance; it is tied to the
     * looper of the thread that built it.
     */
    private static Handler mHandler;
    private static Linkifier sLinkifier;

    public Linkifier() {
        mHandler = new Handler();
        mLinkColor = Color.parseColor("#18788C");
    }

    /**
     * Creates the instance lazily on the first call, with no synchronization.
     */
    public static Linkifier get() {
        if (sLinkifier == null)
            sLinkifier = new Linkifier();

        return sLinkifier;
    }

    public void linkify(final TextView txtDescription) {
        Runnable r = new Runnable() {
            public void run() {
                linkify(txtDescription, true);
            }
        };
        mHandler.post(r);
    }
    
    public void linkifyMentions(final TextView txtDescription, final LinkedHashMap<String, String> atMentions) {
        if (atMentions != null) {
            Runnable r = new Runnable() {
                public void run() {
                    List<String> keys = new ArrayList<String>(atMentions.keySet());
                    // An empty map builds no pattern and adds no links.
                    if (keys.isEmpty())
                        return;
                    // Longest keys come first so the alternation prefers the longer of two
                    // overlapping names, for example @abc over @ab.
                    Collections.sort(keys, new Comparator<String>() {
                        public int compare(String a, String b) {
                            return b.length() - a.length();
                        }
                    });
                    StringBuilder alternatives = new StringBuilder();
                    for (String key : keys) {
                        if (alternatives.length() > 0)
                            alternatives.append('|');
                        // Pattern.quote makes each key match literally even when it contains regex
                        // characters.
                        alternatives.append(Pattern.quote(key));
                    }
                    Linkify.addLinks(txtDescription, Pattern.compile("@(?:" + alternatives + ")", Pattern.CASE_INSENSITIVE), SCHEME_USERS);
                }
            };
            mHandler.post(r);

        }
    }

    public void linkify(TextView txtDescription, boolean linkifyHashtags) {

        // Runs immediately on the calling thread, unlike the one-argument overload.
        Linkify.addLinks(txtDescription, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS);
        if (linkifyHashtags)
            Linkify.addLinks(txtDescription, TwitterRegex.VALID_HASHTAG, SCHEME_HASHTAGS);

        txtDescription.setLinkTextColor(mLinkColor);

    }
}
