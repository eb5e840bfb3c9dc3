package com.quavovel.soundtracking.util;

import com.twitter.Regex;

import java.util.regex.Pattern;

/**
 * Twitter's text patterns, as twitter-text defines them.
 */
public class TwitterRegex {
    public static final Pattern VALID_HASHTAG = Regex.VALID_HASHTAG;
}
