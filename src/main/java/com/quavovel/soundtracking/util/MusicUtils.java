/*
 * Declares MusicUtils, a public class with no fields or methods.
 */
package com.quavovel.soundtracking.util;

public class MusicUtils {
}
