package com.ixdavan.mmid.MobileSDK;

/**
 * An image at a URL. Its bytes are fetched on the first getData call that finds them missing; a
 * failed fetch gives null and is tried again on the next call.
 */
public class GNImage {
    private String url;
    private byte[] data;

    GNImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getData() {
        if (data == null)
            data = (new SyncWebService()).getDataFromHttpGetURL(url);
        return data;
    }
}
