/*
 * Holds one step of a route: its start point, instruction text, length, distance and duration,
 * each set through setters that do no checks.
 */
package au.com.zalsalix.map.gson;

import com.google.android.maps.GeoPoint;

public class Segment {

	private GeoPoint startGeoPoint;
	private String instruction;
	private int length;
	private double distance;
	private int duration;
	
	public Segment () {
		
	}

	public void setInstruction(String turn) {
		instruction = turn;
	}
	
	public String getInstruction() {
		return instruction;
	}

	public void setPoint(GeoPoint point) {
		startGeoPoint = point;
	}

	public GeoPoint startPoint() {
		return startGeoPoint;
	}

	/**
	 * The copy is shallow: it refers to the same GeoPoint and String objects, and the numeric
	 * fields are copied by value.
	 */
	public Segment copy() {
		Segment copy = new Segment();
		copy.startGeoPoint = startGeoPoint;
		copy.instruction = instruction;
		copy.length = length;
		copy.distance = distance;
		copy.duration = duration;
		return copy;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDistance() {
		return distance;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
}
