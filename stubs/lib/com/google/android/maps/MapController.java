// Stand-in for the Google Maps v1 MapController: a small working replacement written from this app's callers.
package com.google.android.maps;

/**
 * Moves and zooms the MapView it belongs to. Changes take effect at once (there is no animation).
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/**
	 * Sets the zoom level, kept between 1 (whole world) and 21, and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	/**
	 * Zooms in as far as possible while a span of the given micro-degrees around the centre still
	 * fits in the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
