package au.com.zalsalix.pointofinterest;

import au.com.zalsalix.lib.Utilities;

import java.io.Serializable;

/**
 * Serializable so it can travel as an Intent extra; PointOfInterestList reads it with
 * getSerializableExtra.
 */
public class PointOfInterestListItem implements Serializable {

	/**
		 * Generated serial version
		 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The ID of the point of interest
	 */
	public long pointID = 0;
	
	/**
	 * The point of interest name
	 */
	public String pointName = "";
	
	/**
	 * The number of the street associated with the POI
	 */
	public String streetNumber = "";
	
	/**
	 * The ID of the the street associated with the POI
	 */
	public int streetID = 0;
	
	/**
	 * The name of the street associated with the POI
	 */
	public String streetName = "";

	/**
	 * The ID of the suburb that the POI is in
	 */
	public int suburbID = 0;

	/**
	 * The name of the suburb that the POI is in
	 */
	public String suburbName = "";
	
	/**
	 * The ID of the region that the POI is in
	 */
	public int regionID = 0;
	
	/**
	 * The name of the region that the POI is in
	 */
	public String regionName = "";
	
	/**
	 * Any description/details of the POI
	 */
	public String details = "";
	
	/**
	 * Whether the POI can be used as pick up point
	 */
	public boolean isPickup = true;

	/**
	 * Default constructor
	 */
	public PointOfInterestListItem() {
	}
	
	/**
	 * Only the name is set; other fields keep their defaults, so the point is a pickup with ID 0.
	 */
	public PointOfInterestListItem(String poiName) {
		this();
		this.pointName = poiName;
	}
	
	/**
	 * Returns the point name, or an empty string if it is null
	 */
	@Override
	public String toString() {
		// Also used as the row title in the list.
		return Utilities.replaceNullWithEmptyString(this.pointName);
	}
	
	public String getFullAddress(){
		return Utilities.stringConcat(streetNumber, streetName, suburbName, " "); 

	}

}
