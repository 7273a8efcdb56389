package au.com.zalsalix.map;

import android.graphics.drawable.Drawable;

import au.com.zalsalix.booking.CarLocationMap;
import au.com.zalsalix.lib.LogHelper;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that listens on base overlay item events and calls implementations
 * that are specific for the car location map
 *
 */
public class CarLocationItemizedOverlay extends TaxiItemizedOverlay {

	/**
	 * Set once in the constructor and used without a null check on every balloon tap.
	 */
	private CarLocationMap mParentCarMap = null;
	
	/**
	 * Constructor for the car location itemized overlay
	 * @param defaultMarker The default marker image for map location items
	 * @param mapView The map view this overlay is associated to
	 * @param parent The parent car location map instance holding this overlay
	 */
	public CarLocationItemizedOverlay(Drawable defaultMarker,
			MapView mapView, CarLocationMap parent) {
		super(defaultMarker, mapView);
		mParentCarMap = parent;
	}	
	
	/* (non-Javadoc)
	 * @see au.com.zalsalix.map.TaxiItemizedOverlay#onBalloonTap(int, com.google.android.maps.OverlayItem)
	 */
	protected boolean onBalloonTap(int index, OverlayItem item) {
		LogHelper.Info("zalsaLix", "Executing base action listener for car location itemized overlay");
		// Every balloon tap requests the booking status whatever the index or item, and returning
		// true marks the tap as handled.
		mParentCarMap.getBookingStatus();	
		return true;
	}
	
}
