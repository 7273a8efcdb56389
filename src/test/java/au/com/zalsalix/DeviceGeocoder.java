/*
 * Replaces Geocoder's lookups with a fixed list of places that tests fill through add. Name
 * lookups match the first address line, ignoring case, up to max results; point lookups return
 * only the single nearest place inside a fixed distance. Without any added places both lookups
 * return an empty list.
 */
package au.com.zalsalix;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder: a few known places, found by their name or as the nearest within 100 m of
 * a point; with none given it finds no place (Robolectric's own waits for a service it lacks).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
	/**
	 * Static and never cleared here, so places added by one test stay for later tests in the same
	 * JVM.
	 */
	public static final List<Address> sPlaces = new ArrayList<Address>();

	public static void add(String line, double lat, double lng, String number, String street, String locality) {
		Address a = new Address(Locale.ENGLISH);
		a.setAddressLine(0, line);
		a.setLatitude(lat);
		a.setLongitude(lng);
		a.setFeatureName(number);
		a.setThoroughfare(street);
		a.setLocality(locality);
		sPlaces.add(a);
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lng, int max) {
		List<Address> found = new ArrayList<Address>();
		// The search starts at 0.001 degrees of plain Euclidean distance; each closer place
		// replaces the last, so at most one address comes back, and a place exactly 0.001 away is
		// not found.
		double best = 0.001;
		for (Address a : sPlaces) {
			double d = Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng);
			if (d < best) {
				best = d;
				found.clear();
				found.add(a);
			}
		}
		return found;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		List<Address> found = new ArrayList<Address>();
		for (Address a : sPlaces) {
			// Places are kept in the order they were added, and no more than max are returned.
			if (a.getAddressLine(0).equalsIgnoreCase(name) && found.size() < max) {
				found.add(a);
			}
		}
		return found;
	}
}
