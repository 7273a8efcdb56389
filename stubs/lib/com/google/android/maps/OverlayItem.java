// Stand-in for the Google Maps v1 OverlayItem: a small working replacement written from this app's callers.
package com.google.android.maps;

/**
 * A titled point shown by an ItemizedOverlay.
 */
public class OverlayItem {

	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	/**
	 * No setMarker here, unlike the Maps v1 OverlayItem.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
