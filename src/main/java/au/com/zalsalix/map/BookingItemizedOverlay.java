package au.com.zalsalix.map;

import android.graphics.drawable.Drawable;

import au.com.zalsalix.booking.MapBooking;
import au.com.zalsalix.lib.LogHelper;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that listens on base overlay item events and calls implementations
 * that are specific for the booking map
 *
 */
public class BookingItemizedOverlay extends TaxiItemizedOverlay {	

	/**
	 * Set once in the constructor and used without a null check on every balloon tap.
	 */
	private MapBooking mParentBookingMap = null;
	
	/**
	 * Constructor for the booking itemized overlay
	 * @param defaultMarker The default marker image for map location items
	 * @param mapView The map view this overlay is associated to
	 * @param parent The parent booking map instance holding this overlay
	 */
	public BookingItemizedOverlay(Drawable defaultMarker, MapView mapView, 
			MapBooking parent) {
		super(defaultMarker, mapView);
		mParentBookingMap = parent;
	}

	/* (non-Javadoc)
	 * @see au.com.zalsalix.map.TaxiItemizedOverlay#onBalloonTap(int, com.google.android.maps.OverlayItem)
	 */
	protected boolean onBalloonTap(int index, OverlayItem item) {
		LogHelper.Info("zalsaLix", "Executing base action listener for booking itemized overlay");
		// Every balloon tap shows the booking info whatever the index or item, and returning true
		// marks the tap as handled.
		mParentBookingMap.showBookingInfo();
		return true;
	}
	
}
