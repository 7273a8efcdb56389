/*
 * Plain holder for a named map point with its icon URL and coordinates.
 */
package au.com.zalsalix.map.kml;

public class Point {
	String name, description, iconUrl;
	double latitude, longitude;
}
