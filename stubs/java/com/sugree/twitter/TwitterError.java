// Stand-in for the Twitter sign-in library's TwitterError: named by Twitter.DialogListener; the stand-in never raises it.
package com.sugree.twitter;

public class TwitterError extends Throwable {
}
