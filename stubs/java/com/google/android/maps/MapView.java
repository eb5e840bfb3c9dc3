// Stand-in for Google Maps v1's MapView: a plain View with no map tiles; it draws a blank map with its overlays,
// placed around the centre point at the zoom level, and passes taps to them.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	Point toPixels(GeoPoint point) {
		double pixelsPerE6 = 256 * Math.pow(2, zoom) / 360e6;
		return new Point((int) (getWidth() / 2 + (point.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6),
				(int) (getHeight() / 2 - (point.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(229, 227, 223));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(event.getX(), event.getY(), this)) {
					return true;
				}
			}
		}
		return true;
	}
}
