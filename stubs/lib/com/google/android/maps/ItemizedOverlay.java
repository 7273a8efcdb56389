// Stand-in for the Google Maps v1 ItemizedOverlay: a small working replacement written from this app's callers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one marker per item and turns a tap on a marker into onTap(index). Subclasses supply the
 * items through createItem and size, and call populate after changing them.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again from createItem for indices 0 to size() - 1.
	 */
	protected final void populate() {
		mItems.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			mItems.add(createItem(i));
		}
	}

	/**
	 * Sets the marker's bounds so that its bottom centre sits on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only the non-shadow pass draws, and always with the default marker; the Maps v1
		// ItemizedOverlay also draws marker shadows in the shadow pass and uses an item's own
		// marker when one is set.
		if (shadow || mDefaultMarker == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pixel = new Point();
		for (Item item : mItems) {
			projection.toPixels(item.getPoint(), pixel);
			canvas.save();
			canvas.translate(pixel.x, pixel.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Finds the top-most item whose marker contains the tapped point and hands its index to
	 * onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		if (mDefaultMarker == null) {
			return false;
		}
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		Point pixel = new Point();
		Rect bounds = mDefaultMarker.getBounds();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			projection.toPixels(mItems.get(i).getPoint(), pixel);
			if (bounds.contains(tap.x - pixel.x, tap.y - pixel.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * Called when the marker of the item at index is tapped. Returns whether the tap was handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}
}
