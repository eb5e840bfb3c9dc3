package com.ixdavan.mmid.MobileSDK;

/**
 * A response of the recognition service, with the status it came with (for example "OK").
 */
public class GNResponse {
    private String status;

    GNResponse(String status) {
        this.status = status;
    }
}
