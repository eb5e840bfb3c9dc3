// Stand-in for Google Maps v1's Overlay: a layer that the MapView stand-in draws and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(float x, float y, MapView mapView) {
		return false;
	}
}
