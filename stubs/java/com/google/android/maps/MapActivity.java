// Stand-in for Google Maps v1's MapActivity: a plain Activity base for screens that hold the MapView stand-in.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
