package com.ixdavan.mmid.MobileSDK;

/**
 * A descriptor of a track or album (genre, mood, tempo, origin, era, artist type). The service
 * sends none, so responses carry null arrays.
 */
public class GNDescriptor {
}
