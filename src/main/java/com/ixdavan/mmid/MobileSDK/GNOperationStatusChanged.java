package com.ixdavan.mmid.MobileSDK;

/**
 * Implemented beside GNSearchResultReady by a listener that wants the progress of its operation,
 * on the main thread.
 */
public interface GNOperationStatusChanged {
    void GNStatusChanged(GNStatus status);
}
