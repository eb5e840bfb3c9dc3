package com.ixdavan.mmid.MobileSDK;

/**
 * Receives the result of a search, on the main thread.
 */
public interface GNSearchResultReady {
    void GNResultReady(GNSearchResult result);
}
