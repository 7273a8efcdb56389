/*
 * Static helpers with no state of their own. They build a user-agent string from Android build
 * properties and read or store the active region through the parameter and location DAOs,
 * persisting it under "active_region". They convert between web-service date strings, calendars
 * and display text in a fixed UTC+10 zone with daylight rules, and read typed values from ksoap2
 * SoapObjects with defaults. The rest is string, coordinate and distance math. Most string helpers
 * rest on replaceNull, so null, whitespace-only text and "anyType{}" all count as empty.
 */
package au.com.zalsalix.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;

import com.google.android.maps.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.SoapObject;

public class Utilities {
	public static final String DATE_TIME_ASAP = "ASAP";
	/**
	 * The format constants are SimpleDateFormat patterns; DATETIME_WEBSERVICE_FORMAT is the shape
	 * that dateFromDBDateTime splits by hand.
	 */
	public static final String TIME_FORMAT = "h:mma";
	public static final String DATE_DISPLAY_FORMAT = "dd MMMM yyyy";
	public static final String DATETIME_DISPLAY_FORMAT = "dd MMMM h:mma";
	public static final String DATETIME_DISPLAY_FORMAT_SHORT = "dd/MM/yyyy h:mma";
	public static final String DATE_DISPLAY_FORMAT_SHORT = "dd/MM/yyyy";
	public static final String DATETIME_WEBSERVICE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Properties are joined with "/" in a fixed order, and any whose value is "unknown" is left
	 * out, e.g. "MANUFACTURER=X/MODEL=Y/...". The result stays null only if every property is
	 * "unknown".
	 */
	public static String createUserAgent() {
		String userAgent = null;
		userAgent = appendBuildProperty(userAgent, "MANUFACTURER", Build.MANUFACTURER);
		userAgent = appendBuildProperty(userAgent, "MODEL", Build.MODEL);
		userAgent = appendBuildProperty(userAgent, "PRODUCT", Build.PRODUCT);
		userAgent = appendBuildProperty(userAgent, "BRAND", Build.BRAND);
		userAgent = appendBuildProperty(userAgent, "VERSION_CODENAME", Build.VERSION.CODENAME);
		userAgent = appendBuildProperty(userAgent, "VERSION_API", Build.VERSION.SDK);
		String androidVersion = Build.VERSION.RELEASE;
		// The release gets an "Android " prefix unless it already equals "Android", ignoring case.
		if (!androidVersion.equalsIgnoreCase("Android")) {
			androidVersion = "Android " + Build.VERSION.RELEASE;
		}
		userAgent = appendBuildProperty(userAgent, "VERSION_RELEASE", androidVersion);
		return userAgent;
	}
	
	/**
	 * Returns userAgent unchanged when the property is "unknown". Otherwise the pair is appended,
	 * with a "/" separator only if userAgent already has non-blank text, so the first pair starts
	 * the string.
	 */
	private static String appendBuildProperty(String userAgent, String buildPropertyPrefix, String buildProperty) {
		String result = "";
		if (!"unknown".equals(buildProperty)) {
			if (0 != getStringLength(userAgent)) {
				result = new StringBuilder(String.valueOf(userAgent)).append("/").toString();
			}
			result = new StringBuilder(String.valueOf(result)).append(buildPropertyPrefix).append("=").append(buildProperty).toString();
			userAgent = result;
		}
		return userAgent;
	}

	/**
	 * The stored region is used if active. If not, the first active region from LocationDAO
	 * replaces it and is saved back, so later calls skip the fallback. If no region is active, the
	 * inactive stored region is still returned.
	 */
	public static CcnRegion getActiveRegion(Context context) {
		int regionID = ParameterDAO.getInstance(context).getParameterValueInteger("active_region");
		LocationDAO locDao = LocationDAO.getInstance(context);
		CcnRegion activeRegion = locDao.getRegion(regionID);
		if (!activeRegion.isActive) {
			ArrayList<CcnRegion> allActiveRegions = locDao.getRegions(true);
			if (allActiveRegions.size() != 0) {
				activeRegion = allActiveRegions.get(0);
				ParameterDAO parameterDAO = ParameterDAO.getInstance(context);
				Parameter regionParam = new Parameter("active_region", Integer.toString(activeRegion.regionID));
				parameterDAO.saveParameter(regionParam);
			}
		}
		LogHelper.Info("zalsaLix", "Active region is [" + activeRegion.regionName + " (" + activeRegion.regionID + ")]");
		return activeRegion;
	}

	public static void setActiveRegion(Context context, CcnRegion region) {
		LogHelper.Info("zalsaLix", "Setting active region to [" + region.regionName + " (" + region.regionID + ")]");
		ParameterDAO parameterDAO = ParameterDAO.getInstance(context);
		Parameter regionParam = new Parameter("active_region", Integer.toString(region.regionID));
		parameterDAO.saveParameter(regionParam);
	}

	/**
	 * Builds a new zone on each call. If no zone ID exists for UTC+10, the process exits instead
	 * of returning.
	 */
	public static TimeZone getLocalTimeZone() {
		// The offset is (10 * 60) * 60 * 1000 = 36,000,000 ms, i.e. UTC+10. Only the first
		// matching zone ID is used, and only as this zone's name.
		String[] ids = TimeZone.getAvailableIDs((10 * 60) * 60 * 1000);
		if (ids.length == 0) {
		    System.exit(0);
	    }
		SimpleTimeZone localZone = new SimpleTimeZone((10 * 60) * 60 * 1000, ids[0]);
		// Day 1 with SUNDAY selects the first Sunday: daylight time starts in October at 02:00
		// and ends in April at 03:00 daylight time.
		localZone.setStartRule(Calendar.OCTOBER, 1, Calendar.SUNDAY, 2 * 60 * 60 * 1000);
		localZone.setEndRule(Calendar.APRIL, 1, Calendar.SUNDAY, 3 * 60 * 60 * 1000);
		return localZone;
	}
	
	/**
	 * A calendar set to the current instant in the zone from getLocalTimeZone.
	 */
	public static GregorianCalendar getLocalDate() {
		return new GregorianCalendar(getLocalTimeZone());
	}
	
	/**
	 * Fields are unpadded, and the month gets +1 because Calendar months start at 0. For example,
	 * 5 March 2012 at 14:07 gives "5/3/2012 14 7".
	 */
	public static String toDisplayDateString(GregorianCalendar date) {
		StringBuilder builder = new StringBuilder();
		builder.append(date.get(Calendar.DAY_OF_MONTH)).append("/").append(date.get(Calendar.MONTH) + 1).append("/").append(date.get(Calendar.YEAR)).append(" ").append(date.get(Calendar.HOUR_OF_DAY)).append(" ").append(date.get(Calendar.MINUTE));
		return builder.toString();
	}
	
	/**
	 * Only the instant is taken from the calendar, so the text uses the formatter's default time
	 * zone, not the calendar's zone.
	 */
	public static String dateFormat(GregorianCalendar date, String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(date.getTime());
	}
	
	/**
	 * Expects "yyyy-MM-ddTHH:mm:ss" and returns null for null input or when the text does not
	 * split into exactly two parts on "T". For example, "2012-03-05T14:30:00" gives month index 2.
	 * A seconds field such as "00.000" makes parseInt throw. The calendar uses the default time
	 * zone.
	 */
	public static GregorianCalendar dateFromDBDateTime(String dateString) {
		GregorianCalendar datetime = null;
		
		if (dateString != null) {
			String[] parts = dateString.split("T");
			if (parts.length == 2) {
				String[] dateParts = parts[0].split("-");
				String[] timeParts = parts[1].split(":");
				int year = Integer.parseInt(dateParts[0]);
				int month = Integer.parseInt(dateParts[1]) - 1;
				int day = Integer.parseInt(dateParts[2]);
				int hour = Integer.parseInt(timeParts[0]);
				int minute = Integer.parseInt(timeParts[1]);
				int second = Integer.parseInt(timeParts[2]);
				
				datetime = new GregorianCalendar(year, month, day, hour, minute, second);
			}
		}
		
		return datetime;
	}

	public static boolean validateEmailAddress(String emailAddress) {
		// Case-insensitive: one or more allowed characters, "@", a domain, then a final label of 2
		// to 4 letters.
		String expression = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";
		CharSequence inputStr = emailAddress;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.matches();
	}
	
	/**
	 * Spaces are removed before checks. For example, "0412 345 678" becomes "0412345678", 10
	 * characters, which parses as a long and gives true. Fewer than 8 characters, any non-numeric
	 * text, or too many digits for a long gives false.
	 */
	public static boolean validatePhoneNumber(String phoneNumber) {
		boolean returnVal = true;
		String s = phoneNumber.trim().replace(" ", "");
		if (s.length() < 8) {
			returnVal = false;
		}
		else {
			try {
				Long.parseLong(s);
			} catch (NumberFormatException e) {
				returnVal = false;
			}
		}
		return returnVal;
	}
	
	public static String getDeviceID(Context context) {
		DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);	
		return deviceUuidFactory.getDeviceUuid().toString();
	}
	
	/**
	 * The first four statuses map straight to fixed text. Any other status goes through the
	 * pickup-time check first.
	 */
	public static String getStatusDescription(String status, boolean isAsap, String TimeRequired, String carNumber) {
		String s;

		if (status.equals("Assigned")) {
			s = "Accepted";
			// The car number is added only when it holds non-blank text.
			if (0 != getStringLength(carNumber)) {
				s = new StringBuilder(String.valueOf(s)).append(" By Car # ").append(carNumber).toString();
			}
		}
		else if (status.equals("Completed")) {
			s = "Completed";
		}
		else if (status.equals("Cancelled")) {
			s = "Cancelled";
		}
		else if (status.equals("PickedUp")) {
			s = "Picked Up Booked Passenger";
		}
		else {
			// Fields are compared from year down to minute, each only while the larger ones are
			// equal. The first positive difference keeps "Booked, Awaiting Dispatch", and so does a
			// minute lead over 10 within the same hour. Otherwise the text falls through to the
			// Dispatching check. TimeRequired must parse
			// here, because a null calendar throws.
			if (!isAsap) {
				GregorianCalendar puDateTime = dateFromDBDateTime(TimeRequired);
				s = "Booked, Awaiting Dispatch";
				GregorianCalendar currentDateTime = Utilities.getLocalDate();
				if (puDateTime.get(Calendar.YEAR) - currentDateTime.get(Calendar.YEAR) > 0) {
					return s;
				}
				else if (puDateTime.get(Calendar.YEAR) == currentDateTime.get(Calendar.YEAR)) {
					int monthDif = puDateTime.get(Calendar.MONTH) - currentDateTime.get(Calendar.MONTH);
					if (monthDif > 0) {
						return s;
					}
					else if (monthDif == 0) {
						int dayDif = puDateTime.get(Calendar.DAY_OF_MONTH) - currentDateTime.get(Calendar.DAY_OF_MONTH);
						if (dayDif > 0 ) {
							return s;
						}
						else if (dayDif == 0) {
							int hourDif = puDateTime.get(Calendar.HOUR_OF_DAY) - currentDateTime.get(Calendar.HOUR_OF_DAY);
							if (hourDif > 0 || (hourDif == 0 && puDateTime.get(Calendar.MINUTE) - currentDateTime.get(Calendar.MINUTE) > 10)) {
								return s;
							}
						}
					}	
				}
			}
			// Reached for ASAP bookings and for times not far enough ahead. For example, a pickup
			// at 10:05 when it is 10:00 differs by 5 minutes, which is not over 10, so it lands
			// here.
			if (status.equals("Dispatching")) {
				s = "Waiting For Driver To Accept";
			}
			else {
				s = "Not Available";
			}
		}
		return s;
	}

	/**
	 * Null and the text "anyType{}", ignoring case, both count as missing. Whichever string is
	 * returned is trimmed, so replaceString must not be null when it is used.
	 */
	public static String replaceNull(String inputString, String replaceString) {
		if (inputString == null) {
			return replaceString.trim();
		}
		else if (inputString.equalsIgnoreCase("anyType{}")) {
			return replaceString.trim();
		} else {
			return inputString.trim();
		}
	}

	/**
	 * The default is turned into text and back. A present but non-numeric property value throws
	 * NumberFormatException, and the default does not apply then.
	 */
	public static long parsePropertyLong(String propertyName, SoapObject obj, long replaceValue ) {
		String objValue = parsePropertyString(propertyName, obj, Long.toString(replaceValue));
		return Long.parseLong(objValue);
	}
	
	public static int parsePropertyInt(String propertyName, SoapObject obj, int replaceValue ) {
		String objValue = parsePropertyString(propertyName, obj, Integer.toString(replaceValue));
		return Integer.parseInt(objValue);
	}
	
	public static double parsePropertyDouble(String propertyName, SoapObject obj, double replaceValue) {
		String objValue = parsePropertyString(propertyName, obj, Double.toString(replaceValue));
		return Double.parseDouble(objValue);
	}

	public static short parsePropertyShort(String propertyName, SoapObject obj, short replaceValue) {
		String objValue = parsePropertyString(propertyName, obj, Short.toString(replaceValue));
		return Short.parseShort(objValue);
	}

	/**
	 * Any text other than "true", ignoring case, gives false, even when the default is true.
	 */
	public static boolean parsePropertyBoolean(String propertyName, SoapObject obj, boolean replaceValue) {
		String objValue = parsePropertyString(propertyName, obj, Boolean.toString(replaceValue));
		return Boolean.parseBoolean(objValue);
	}
	
	/**
	 * The default is normalised first, so a null default gives "". The NullPointerException catch
	 * covers a null obj, and also a missing value with a null default. Either way the result keeps
	 * the normalised default, and the log line still runs.
	 */
	public static String parsePropertyString(String propertyName, SoapObject obj, String replaceValue) {
		String result = replaceNullWithEmptyString(replaceValue);
		boolean exists = false;
		try {
			exists = obj.hasProperty(propertyName);
			if (exists) {
				String objValue = obj.getPropertySafelyAsString(propertyName);
				result = replaceNull(objValue, replaceValue);
			}
		} catch (NullPointerException e) {}
		LogHelper.Debug("zalsaLix", "Property [" + propertyName + "] " + ((exists)?"exists":"does not exist") + " and has value [" + result + "]");
		return result;
	}

	public static String parsePropertyString(String propertyName, SoapObject obj) {
		return parsePropertyString(propertyName, obj, "");
	}
	
	public static String replaceNullWithEmptyString(String inputString) {
		return replaceNull(inputString, "").trim();
	}

	/**
	 * Counts characters after null, "anyType{}" and surrounding whitespace are removed, so "  "
	 * has length 0.
	 */
	public static int getStringLength(String inputString) {
		return replaceNullWithEmptyString(inputString).length();
	}

	public static boolean stringNotEmpty(String inputString) {
		return getStringLength(inputString) != 0;
	}
	
	/**
	 * Only the empty side is dropped, using stringNotEmpty's meaning of empty. For example, ("a",
	 * "b", ", ") gives "a, b", ("", "b") gives "b", and ("a", null) returns "a" untouched and
	 * untrimmed. Both empty gives "".
	 */
	public static String stringConcat(String strOne, String strTwo, String strDelim) {
		if (stringNotEmpty(strOne) && stringNotEmpty(strTwo)) {
			strOne = new StringBuilder(String.valueOf(strOne)).append(strDelim).append(strTwo).toString();
		} 
		else {
			if (!stringNotEmpty(strOne)){
				if (stringNotEmpty(strTwo)){
					strOne = strTwo;
				}
				else {
					strOne = "";
				}
			}
		}
	
		return strOne;
	}

	/**
	 * The middle result is trimmed before the third part is joined, so a blank second part adds no
	 * extra delimiter.
	 */
	public static String stringConcat(String strOne, String strTwo, String strThree, String strDelim) {
		String result = stringConcat(strOne, strTwo, strDelim).trim();
		return stringConcat(result, strThree, strDelim).trim();
	}
	
	/**
	 * Case-insensitive, by upper-casing both strings in the default locale before comparing.
	 */
	public static boolean stringStartsWith(String prefix, String inputString) {
		String upperPrefix = prefix.toUpperCase();
		String upperInputString = inputString.toUpperCase();
		return upperInputString.startsWith(upperPrefix);
	}

	public static boolean stringContainsNumber(String string) {
		boolean returnVal = false;
		char[] c = string.toCharArray();
		for (int i = 0; i < string.length(); i++) {
			if (Character.isDigit(c[i])) {
				returnVal = true;
				break;
			}
		}
		return returnVal;
	}
	
	/**
	 * A zero coordinate is treated as missing and replaced by a fixed default for that axis. The
	 * cast truncates toward zero; for example, 151.2006579 × 1E6 = 151200657.9, which becomes
	 * 151200657.
	 */
	public static GeoPoint parseGeoPoint(double latitude, double longitude) {
		if (0 == latitude) {
			latitude = -33.907602;
		}
		if (0 == longitude) {
			longitude = 151.200657;
		}
		LogHelper.Debug("zalsaLix", "Got geocode [" + latitude + ", " + longitude + "]");
		int latitudeE6 = (int) (latitude * 1E6);
		int longitudeE6 = (int) (longitude * 1E6);
		return new GeoPoint(latitudeE6, longitudeE6);
	}
	
	/**
	 * Converts microdegrees back to degrees. For example, -33907602 gives -33.907602.
	 */
	public static double getGeoPointLatitude(GeoPoint point) {
		double latitudeE6 = point.getLatitudeE6();
		double latitude = 0;
		if (0 != latitudeE6) {
			latitude = latitudeE6 / 1E6;
		}
		LogHelper.Debug("zalsaLix", "Got latitude [" + latitude + "] from [" + latitudeE6 + "]");
		return latitude;
	}

	public static double getGeoPointLongitude(GeoPoint point) {
		double longitudeE6 = point.getLongitudeE6();
		double longitude = 0;
		if (0 != longitudeE6) {
			longitude = longitudeE6 / 1E6;
		}
		LogHelper.Debug("zalsaLix", "Got longitude [" + longitude + "] from [" + longitudeE6 + "]");
		return longitude;
	}
	
	public static double getDistance(GeoPoint pointOne, GeoPoint pointTwo) {
		double latitudeOne = Utilities.getGeoPointLatitude(pointOne);
		double longitudeOne = Utilities.getGeoPointLongitude(pointOne);
		double latitudeTwo = Utilities.getGeoPointLatitude(pointTwo);
		double longitudeTwo = Utilities.getGeoPointLongitude(pointTwo);
		return getDistance(latitudeOne, longitudeOne, latitudeTwo, longitudeTwo);
	}
	
	/**
	 * Haversine great-circle distance on a sphere of radius 6371, so the result is in kilometres.
	 * For example, points one degree of latitude apart on the same meridian give dLat ≈ 0.017453
	 * rad, a ≈ 7.615e-5 and c ≈ 0.017453, so about 111.2 km.
	 */
	public static double getDistance(double latitudeOne, double longitudeOne, double latitudeTwo, double longitudeTwo) {
		LogHelper.Debug("zalsaLix", "Point one has latitude [" + latitudeOne + "] and longitude [" + longitudeOne + "]");
		LogHelper.Debug("zalsaLix", "Point two has latitude [" + latitudeTwo + "] and longitude [" + longitudeTwo + "]");
		int R = 6371; // km
	    double dLat = Math.toRadians(latitudeOne - latitudeTwo);
	    double dLon = Math.toRadians(longitudeOne - longitudeTwo);
	    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitudeTwo)) * Math.cos(Math.toRadians(latitudeOne)) *
	            (Math.sin(dLon / 2) * Math.sin(dLon / 2));
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	    return R * c;
	}	

	/**
	 * Uses the view's application window token with flags 0, so the view must be attached to a
	 * window.
	 */
	public static void hideSoftKeyboard (Activity activity, View view){
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(
	    Activity.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
}
