/*
 * Mutable container that GoogleParser fills and RouteOverlay draws; segments and points keep the
 * order of the add calls.
 */
package au.com.zalsalix.map.gson;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A route from a directions lookup: the points of its line, its steps as Segments and a
 * display description of its distance and duration.
 */
public class Route {

	private List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
	private List<Segment> mSegments = new ArrayList<Segment>();
	private String mDiscription;
	
	public Route () {
		
	}

	public void addPoints(List<GeoPoint> points) {
		// Appends to what is already there, so two calls give one line with both sets of points.
		mPoints.addAll(points);
	}

	/**
	 * The points of the route line, in order from start to end.
	 */
	public List<GeoPoint> getPoints() {
		// Returns the internal list itself, not a copy; changes made through it show in the next
		// draw.
		return mPoints;
	}

	public void addSegment(Segment segment) {
		mSegments.add(segment);
	}

	public List<Segment> getSegments() {
		return mSegments;
	}

	public void setDiscription(String discription) {
		mDiscription = discription;
	}

	/**
	 * Display text only, e.g. "Distance: 1.2 km (about 3 mins)"; nothing parses it.
	 */
	public String getDiscription() {
		return mDiscription;
	}
	
}
