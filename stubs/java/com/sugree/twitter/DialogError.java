// Stand-in for the Twitter sign-in library's DialogError: named by Twitter.DialogListener; the stand-in never raises it.
package com.sugree.twitter;

public class DialogError extends Throwable {
}
