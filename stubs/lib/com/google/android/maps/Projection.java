// Stand-in for the Google Maps v1 Projection: a small working replacement written from this app's callers.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between GeoPoints and pixels on a MapView, using the view's centre and zoom at the
 * time of each call (web-mercator, 256 pixels for the world at zoom 0).
 */
public class Projection {

	private final MapView mMapView;

	/**
	 * In Maps v1, Projection is an interface got from MapView.getProjection, and it also offers
	 * metersToEquatorPixels; this stub is a class without that method.
	 */
	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Returns the pixel of point in out (a new Point when out is null).
	 */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		double worldSize = mMapView.worldSize();
		GeoPoint centre = mMapView.getCenter();
		out.x = (int) Math.round((worldX(point, worldSize) - worldX(centre, worldSize)) + mMapView.viewWidth() / 2.0);
		out.y = (int) Math.round((worldY(point, worldSize) - worldY(centre, worldSize)) + mMapView.viewHeight() / 2.0);
		return out;
	}

	/**
	 * Returns the GeoPoint under pixel (x, y) of the view.
	 */
	public GeoPoint fromPixels(int x, int y) {
		double worldSize = mMapView.worldSize();
		GeoPoint centre = mMapView.getCenter();
		double wx = worldX(centre, worldSize) + x - mMapView.viewWidth() / 2.0;
		double wy = worldY(centre, worldSize) + y - mMapView.viewHeight() / 2.0;
		double longitude = wx / worldSize * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
		longitude = Math.max(-180.0, Math.min(180.0, longitude));
		return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	static double worldX(GeoPoint point, double worldSize) {
		return (point.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize;
	}

	static double worldY(GeoPoint point, double worldSize) {
		// Mercator is undefined at the poles, so latitudes are kept within +-85 degrees.
		double latitude = Math.max(-85.0, Math.min(85.0, point.getLatitudeE6() / 1E6));
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
