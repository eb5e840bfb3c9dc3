// Stand-in for the Foursquare sign-in library's DialogError: named by Foursquare.DialogListener; the stand-in never raises it.
package com.jiramot.foursquare.android;

public class DialogError extends Throwable {
}
