package au.com.zalsalix.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Suppliers methods for converting a suburb (region, etc) into a specific
 * coordinate GeoPoint
 *
 */
public class DirectGeocoder {
	
	/**
	 * Converts a location name, e.g. a suburb, into a GeoPoint using the
	 * platform geo-coder
	 * @param sLocationName The location of which this point corresponds to
	 * @param clr The context used to create the geo-coder
	 * @return The GeoPoint for the location, or null if none was found
	 */
	public static GeoPoint geocode (String sLocationName, Context clr) {
		LogHelper.Info("zalsaLix", "Geo-coding pickup point [" + sLocationName + "]");
		Geocoder geoCoder = new Geocoder(clr);
		GeoPoint geoPoint = null;
		
		try {
			// Only the first match is requested; a null result is logged and leaves the point
			// null.
			List<Address> result = geoCoder.getFromLocationName(sLocationName, 1);			
			if(result != null) {
				GoogleGeocodeHandler mh = new GoogleGeocodeHandler();
				LogHelper.Info("zalsaLix", "Getting GeoPoint");
				geoPoint = mh.getGeoPoint(result);
			} else {
				LogHelper.Info("zalsaLix", "No GeoPoint found");
			}
		} catch (IOException ex) {
			// An I/O failure from the geo-coder is logged and suppressed, so callers receive null
			// rather than an exception.
			String msg = new StringBuilder(ex.getClass().getName())
				.append(" ")
				.append("occured while geo-coding [")
				.append(sLocationName)
				.append("]")
				.append(", message is {")
				.append(ex.getMessage())
				.append("}").toString();
			LogHelper.Warn("zalsaLix", msg);
		}
		
		return geoPoint;
	}
	
	/**
	 * Converts the addresses returned by the geo-coder into a GeoPoint
	 *
	 */
	private static class GoogleGeocodeHandler extends DefaultHandler {
		
		/**
		 * Returns the GeoPoint of the first address in the list
		 * @param locations The addresses returned by the geo-coder
		 * @return The GeoPoint of the first address, or null if the list is empty
		 */
		public GeoPoint getGeoPoint (List<Address> locations) {
			GeoPoint geoPoint = null;
			
			// Any addresses after the first are ignored, and an empty list gives null.
			if(locations.size() > 0) {
				Address loc = locations.get(0);				
				LogHelper.Debug("zalsaLix", "Got geo-code [" + loc.getLatitude() + ", " + 
						loc.getLongitude() + "]");
				geoPoint = Utilities.parseGeoPoint(loc.getLatitude(), loc.getLongitude());
							
			}else{
				LogHelper.Debug("zalsaLix", "No geo-code found");
			}
			
			return geoPoint;
		}
		
	}
	
}
