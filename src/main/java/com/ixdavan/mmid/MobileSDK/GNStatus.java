package com.ixdavan.mmid.MobileSDK;

/**
 * The progress of an operation: its stage and, while recording, the percentage done.
 */
public class GNStatus {
    private GNStatusEnum status;
    private int percentDone;

    GNStatus(GNStatusEnum status, int percentDone) {
        this.status = status;
        this.percentDone = percentDone;
    }

    public GNStatusEnum getStatus() {
        return status;
    }

    public int getPercentDone() {
        return percentDone;
    }
}
