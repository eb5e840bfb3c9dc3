// Stand-in for the older Facebook SDK's DialogError: named by Facebook.DialogListener; the stand-in never raises it.
package com.facebook.android;

public class DialogError extends Throwable {
}
