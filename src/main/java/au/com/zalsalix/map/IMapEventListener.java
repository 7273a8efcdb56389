package au.com.zalsalix.map;

import au.com.zalsalix.lib.GoogleStandardAddress;

import com.google.android.maps.GeoPoint;

/**
 * Listener interface that the reverse geo-coder can use to reference for updated
 * GeoPoint locations and set the current string address upon query of the service.
 * Anything referencing the IMapEventListener should implement these methods to have
 * full access to the reverse geo-coder API.
 *
 */
public interface IMapEventListener {
	/**
	 * Gets the GeoPoint used to find the location on the map
	 * @return The GeoPoint of the current location
	 */
	public GeoPoint getCurrentLocationPoint ();
	
	/**
	 * Sets the GeoPoint used to find the location on the specific map instance
	 * @param location The GeoPoint for the locatin on the map
	 */
	public void setCurrentLocationPoint (GeoPoint location);
	
	/**
	 * Sets the current address from the location coordinates on the map
	 * @param address The parsed reverse geo coded address from the location on the map
	 */
	public void setCurrentAddress(GoogleStandardAddress address);
}
