package com.ixdavan.mmid.MobileSDK;

class GNAssert {
    /**
     * Throws an AssertionError carrying the message when the condition is false.
     */
    static void Assert(boolean condition, String message) {
        if (!condition)
            throw new AssertionError(message);
    }
}
