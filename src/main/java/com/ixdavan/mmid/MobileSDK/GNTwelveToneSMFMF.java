package com.ixdavan.mmid.MobileSDK;

/**
 * Twelve-tone data of a track. The service sends none, so responses carry null.
 */
public class GNTwelveToneSMFMF {
}
