package com.quavovel.soundtracking;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
