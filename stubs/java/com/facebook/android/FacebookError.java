// Stand-in for the older Facebook SDK's FacebookError: named by the listener interfaces; the stand-in never raises it.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
