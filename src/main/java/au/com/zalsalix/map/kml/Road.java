/*
 * Holder for a named route, whose route and points fields start as empty arrays rather than null.
 */
package au.com.zalsalix.map.kml;

public class Road {
	public String name, description;
	public double[][] route = new double[0][];
	public Point[] points = new Point[0];
	public int width, color;
}
