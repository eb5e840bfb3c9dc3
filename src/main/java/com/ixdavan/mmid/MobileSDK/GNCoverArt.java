package com.ixdavan.mmid.MobileSDK;

/**
 * The cover art of a matched album, in the size asked for by content.coverArt.sizePreference.
 */
public class GNCoverArt extends GNImage {
    GNCoverArt(String url) {
        super(url);
    }
}
