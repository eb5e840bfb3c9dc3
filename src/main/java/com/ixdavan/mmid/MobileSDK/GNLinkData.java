package com.ixdavan.mmid.MobileSDK;

/**
 * The id of a matched track or album in another catalogue, named by its source, for example
 * "appletrackid" for an iTunes track id.
 */
public class GNLinkData {
    private String source;
    private String id;

    GNLinkData(String source, String id) {
        this.source = source;
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public String getId() {
        return id;
    }
}
