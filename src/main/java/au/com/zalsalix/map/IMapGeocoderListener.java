package au.com.zalsalix.map;

import com.google.android.maps.GeoPoint;

/**
 * Listener interface that geo-coding lookup tasks can use to set required
 * properties during background operations
 *
 */
public interface IMapGeocoderListener {
	
	/**
	 * Gets the location name in string form that is being searched for
	 * @return The suburb of the location that is being searched for
	 */
	public String getLocationName ();
	
	/**
	 * Sets the GeoPoint of the location that was being searched for
	 * @param currentLocation The GeoPoint of the location that was searched for
	 */
	public void setLocationPoint (GeoPoint currentLocation);	
	
}
