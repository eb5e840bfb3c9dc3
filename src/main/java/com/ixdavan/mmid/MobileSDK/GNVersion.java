/*
 * Version strings; GNLibraryVersion also suffixes the native library name.
 */
package com.ixdavan.mmid.MobileSDK;

class GNVersion {
    public static final String GNLibraryVersion = "3.2.0.144";
    public static final String GNSDKVersion = "3.2.0.144";
}
