/*
 * Builds a directions request URL from start and end coordinates, hands it to GoogleParser and
 * returns the Route its parse produces. The GeoPoint overload converts both points to latitude and
 * longitude and delegates to the double overload.
 */
package au.com.zalsalix.map.gson;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import com.google.android.maps.GeoPoint;

public class RouteProvider {
	
	public final static String JSON_DIRECTIONS_URL = "http://maps.google.com/maps/api/directions/json?";
	
	public static Route getDirections (GeoPoint start, GeoPoint end, boolean walking) {
		double startLat = Utilities.getGeoPointLatitude(start);
		double startLong = Utilities.getGeoPointLongitude(start);
		double endLat = Utilities.getGeoPointLatitude(end);
		double endLong = Utilities.getGeoPointLongitude(end);
		return getDirections(startLat, startLong, endLat, endLong, walking);
	}
	
	public static Route getDirections (double startLat, double startLong, double endLat, double endLong, boolean walking) {
	
		StringBuffer sBuf = new StringBuffer(JSON_DIRECTIONS_URL);
		
		sBuf.append("origin=");
		sBuf.append(startLat);
		sBuf.append(',');
		sBuf.append(startLong);
		sBuf.append("&destination="); 
		sBuf.append(endLat);
		sBuf.append(',');
		sBuf.append(endLong);
		// Example: start -33.8,151.2 and end -33.9,151.1 with walking true produce
		// origin=-33.8,151.2&destination=-33.9,151.1&sensor=true&mode=walking after the base URL.
		if (walking)
			sBuf.append("&sensor=true&mode=walking");
		else
			sBuf.append("&sensor=true&mode=driving");
		
		LogHelper.Debug("zalsaLix", "Got url [" + sBuf.toString() + "]");
	
		Parser parser = new GoogleParser (sBuf.toString());
		return parser.parse();
		
	}
	

}
