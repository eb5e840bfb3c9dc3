/*
 * Holds this package's two custom permission names as string constants that code can reference.
 */
package com.quavovel.soundtracking;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quavovel.soundtracking.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.quavovel.soundtracking.permission.MAPS_RECEIVE";
    }
}
