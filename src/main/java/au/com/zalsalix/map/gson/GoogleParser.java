/*
 * parse does all the work in one call. It opens the connection with both timeouts and reads the
 * JSON; on status OK it builds a Route with one Segment per step of the first leg and takes the
 * points from decodePolyline. Every failure, from the connection to a missing or wrongly typed
 * field, is caught in one place and yields null.
 */
package au.com.zalsalix.map.gson;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import com.google.android.maps.GeoPoint;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Directions JSON answer from a URL into a Route: the first leg of the first route
 * gives the description and the segments, and the overview polyline gives the line points.
 */
public class GoogleParser implements Parser {

	/**
	 * Connect and read timeout in milliseconds. Callers run on the UI thread, so a lookup
	 * that cannot be answered gives up rather than waiting indefinitely.
	 */
	private static final int TIMEOUT = 10000;
	
	private String mUrl;
	
	/**
	 * Constructor for the parser
	 * @param url The Directions JSON URL to read
	 */
	public GoogleParser(String url) {
		mUrl = url;
	}

	/**
	 * Fetches and parses the directions
	 * @return The route, or null when the lookup fails, the answer cannot be read or its
	 * status is not OK
	 */
	public Route parse() {
		Route route = null;
		InputStream is = null;
		try {
			URLConnection conn = new URL(mUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			is = conn.getInputStream();
			// A body that is not a JSON object makes getAsJsonObject throw, and the catch below
			// turns that into null.
			JsonObject json = JsonParser.parseReader(new InputStreamReader(is, "UTF-8")).getAsJsonObject();
			// A missing status field gives null from get, and the call on it throws into the same
			// catch.
			String status = json.get("status").getAsString();
			if ("OK".equals(status)) {
				// An empty routes or legs array throws on get(0), which also ends in null.
				JsonObject jsonRoute = json.getAsJsonArray("routes").get(0).getAsJsonObject();
				JsonObject leg = jsonRoute.getAsJsonArray("legs").get(0).getAsJsonObject();
				route = new Route();
				route.setDiscription("Distance: " + leg.getAsJsonObject("distance").get("text").getAsString()
						+ " (about " + leg.getAsJsonObject("duration").get("text").getAsString() + ")");
				// Each segment's distance is the running total in km up to the end of its step.
				double distance = 0;
				for (JsonElement element : leg.getAsJsonArray("steps")) {
					JsonObject step = element.getAsJsonObject();
					JsonObject start = step.getAsJsonObject("start_location");
					Segment segment = new Segment();
					segment.setPoint(Utilities.parseGeoPoint(start.get("lat").getAsDouble(), start.get("lng").getAsDouble()));
					// The regex strips HTML tags only, e.g. "Turn <b>left</b>" becomes "Turn
					// left"; entities are left as they are.
					segment.setInstruction(step.get("html_instructions").getAsString().replaceAll("<[^>]*>", ""));
					segment.setLength(step.getAsJsonObject("distance").get("value").getAsInt());
					segment.setDuration(step.getAsJsonObject("duration").get("value").getAsInt());
					// For example, steps of 400 and 1250 get distances of 0.4 and 1.65.
					distance += segment.getLength() / 1000.0;
					segment.setDistance(distance);
					route.addSegment(segment);
				}
				route.addPoints(decodePolyline(jsonRoute.getAsJsonObject("overview_polyline").get("points").getAsString()));
			} else {
				LogHelper.Warn("zalsaLix", "Directions lookup returned status [" + status + "]");
			}
		} catch (Exception ex) {
			LogHelper.Warn("zalsaLix", ex);
			// Reset so that a Route half filled before the exception is not returned.
			route = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					LogHelper.Warn("zalsaLix", ex);
				}
			}
		}
		return route;
	}
	
	/**
	 * Decodes an encoded polyline. Each coordinate is a difference from the previous one in
	 * 1E-5 degrees, written as 5-bit chunks offset by 63, with bit 0x20 set on all but the
	 * last chunk and the sign kept in the lowest bit.
	 * @param encoded The encoded polyline
	 * @return The points of the line
	 */
	private static List<GeoPoint> decodePolyline(String encoded) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0;
		int latitude = 0;
		int longitude = 0;
		// Each pass reads a latitude delta and then a longitude delta. A string cut off in the
		// middle of a value makes charAt run past the end, and the exception is caught in parse.
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int i = 0; i < 2; i++) {
				int result = 0;
				int shift = 0;
				int chunk;
				do {
					chunk = encoded.charAt(index++) - 63;
					result |= (chunk & 0x1f) << shift;
					shift += 5;
				} while (chunk >= 0x20);
				// An odd result is negative: 3 gives ~1 = -2, while 4 gives 2.
				delta[i] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			// Running sums turn the deltas back into absolute values in 1E-5 degrees, e.g. 3850000
			// for 38.5 degrees, which become 38500000 micro-degrees below.
			latitude += delta[0];
			longitude += delta[1];
			// 1E-5 degrees to micro-degrees
			points.add(new GeoPoint(latitude * 10, longitude * 10));
		}
		return points;
	}
	
}
