package au.com.zalsalix.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.lib.GoogleStandardAddress;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts a coordinate into a GoogleStandardAddress, matching its suburb and street against the
 * stored location data.
 */
public class ReverseGeocoder {	
	

	/**
	 * Creates a GoogleStandardAddress object from the platform geo-coder when a
	 * latitude and longitude of a location is specified
	 * @param regionID The region the location is in
	 * @param location The location to reverse geo-code
	 * @param context The context used to create the geo-coder
	 * @return The address found for the location
	 */
	public static GoogleStandardAddress reverseGeocode (int regionID, 
			GeoPoint location, Context context) {
		Geocoder geoCoder = new Geocoder(context);
		GoogleStandardAddress address = new GoogleStandardAddress();

		// GeoPoint stores micro-degrees, so for example -33868800 becomes -33.8688.
		double latitude = location.getLatitudeE6() / 1E6;
		double longitude = location.getLongitudeE6() / 1E6;
		
		LogHelper.Debug("zalsaLix", "Got latitude [" + latitude + "] " +
				"and longitude [" + longitude + "]");
		
		try {
			List<Address> result = geoCoder.getFromLocation(latitude, longitude, 1);
			// Get the full address from Geo-coded information, also attempt to
			// find the matching street from the address information
			GoogleReverseGeocodeHandler rh = new GoogleReverseGeocodeHandler();
			address = rh.getFullAddress(context, regionID, result);

		} catch (IOException ex) {
			// Suppressed, the empty address is returned instead
			LogHelper.Warn("zalsaLix", ex);
		} 

		return address;
	}



	/**
	 * Converts the addresses returned by the geo-coder into a standard address,
	 * matched against the stored suburbs and streets
	 *
	 */
	private static class GoogleReverseGeocodeHandler extends DefaultHandler {	

		/**
		 * A new handler is created for each reverse geo-code call, and this address instance is
		 * the one returned.
		 */
		private GoogleStandardAddress mAddress = new GoogleStandardAddress();

		/**
		 * Gets the full address from the reverse geo-coded lookup.  Will assume if one
		 * resulting address exists that it is a match
		 * @param result The list of addresses in the result
		 * @return The full address from the geo-code
		 */
		public GoogleStandardAddress getFullAddress(Context context,
				int regionID, List<Address> result) {	
			LogHelper.Debug("zalsaLix", "Gettomg full address string");
			String suburbName = "";
			String streetName = "";
			String streetNumber = "";			
			// Stays as the full address unless exactly one stored street matches below.
			mAddress.googleFullAddress = "Address Not Found";
			if(result != null && result.size() > 0) {												
				Address address = result.get(0);
				String subThoroughfare = address.getSubThoroughfare();
				String premises = address.getPremises();
				if(premises == null)
					premises = "";
				String feature = address.getFeatureName();
				if(feature != null)
					streetNumber = feature;			
				// premises is never null here, so a space is always appended, and trim removes it
				// when either part is empty.
				if(premises != null)
					streetNumber = new StringBuilder(streetNumber)
						.append(" ")
					.append(premises).toString().trim();
				// Fall back to the sub-thoroughfare when no street number was found
				if(Utilities.getStringLength(streetNumber) == 0) {
					if(subThoroughfare != null)
						streetNumber = new StringBuilder(streetNumber)					
							.append(" ")
						.append(subThoroughfare).toString();
					streetNumber = streetNumber.trim();
				}
				streetName = address.getThoroughfare();
				suburbName = address.getLocality();
				
			}
			if(Utilities.getStringLength(streetNumber) > 0) {
				// Clears the number when it merely repeats the street name, for example when the
				// feature name is the thoroughfare.
				if(streetNumber.equalsIgnoreCase(Utilities.replaceNullWithEmptyString(streetName)))
					streetNumber = "";
			} else
				streetNumber = "";
			
			mAddress.streetNumber = streetNumber;
			LogHelper.Debug("zalsaLix", "Got address [" + mAddress.getFullAddress() + "]");
			// display all possible street names and suburbs that match
			LocationDAO suburbDAO = LocationDAO.getInstance(context);
			
			// The region and suburb lookups run even when nothing was found, with an empty suburb
			// name.
			mAddress.region = suburbDAO.getRegion(regionID);
			mAddress.suburb = suburbDAO.getSuburb(mAddress.region.regionID, suburbName);
			
			// Street matching runs only when suburbID is above zero and a street name was
			// returned.
			if(mAddress.suburb.suburbID > 0 && streetName != null) {
				// try to get a matching street
				String[] temp = streetName.split(" ");
				// The search token is the first word plus the initial of the second, so "George
				// Street" becomes "George S".
				String stToken = temp[0];
				if(temp.length > 1)
					stToken = new StringBuilder(stToken)
						.append(" ")
						.append(temp[1].substring(0,1))
						.toString();
				mAddress.stdStreets = suburbDAO.getMatchingStreets
					(mAddress.region.regionID, mAddress.suburb.suburbID, stToken);
				// With zero or several candidates, the street list is kept but no street is chosen
				// and the full address is unchanged.
				if(mAddress.stdStreets.size() == 1) {
					// we have only one matching point, set it as the address
					mAddress.street = mAddress.stdStreets.get(0);
					mAddress.googleStreetAddress = mAddress.getStreetAddress();
					mAddress.googleSuburbName = mAddress.suburb.suburbName;
					mAddress.googleFullAddress = Utilities
						.stringConcat(mAddress.googleStreetAddress, 
								mAddress.googleSuburbName, "\n").trim();
				}
			}	
			LogHelper.Info("zalsaLix", "Returning address [" + mAddress.getFullAddress() + "]");			
			return mAddress;
		}
		
	}
	
}
