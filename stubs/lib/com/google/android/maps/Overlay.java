// Stand-in for the Google Maps v1 Overlay: a small working replacement written from this app's callers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn over the map. The MapView draws its overlays in list order and offers touches
 * and taps to them in reverse order; by default an overlay draws nothing and handles nothing.
 */
public abstract class Overlay {

	/**
	 * Unlike Maps v1, this stub has no key, trackball or timed draw hooks.
	 */
	public Overlay() {
	}

	/**
	 * Called by the MapView on every draw, with shadow false.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called with every touch event on the MapView. Returning true consumes the event.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * Called when the map is tapped at point. Returning true stops the tap reaching overlays
	 * below this one.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
