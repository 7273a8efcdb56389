package au.com.zalsalix.lib;

import java.io.Serializable;

/**
 * The region, suburb and street start as blank objects with ID 0, so the address is invalid until
 * all three are set.
 */
public class CcnAddress implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public CcnRegion region = new CcnRegion();
	public CcnSuburb suburb = new CcnSuburb();
	public CcnStreet street = new CcnStreet();
	public String streetNumber = "";
	
	/**
	 * Since we need to display instances of this class
	 * in an array adapter, this function gets called to
	 * convert the object to a string
	 */
	@Override
	public String toString()
	{
		return getFullAddress();
	}
	
	public String getStreetAddress()
	{
		return Utilities.stringConcat(streetNumber, street.streetName, " ").trim();
	}
	
	public String getFullAddress()
	{
		String streetAddress = getStreetAddress();
		return Utilities.stringConcat(streetAddress, suburb.suburbName, " ").trim();
	}
	
	public String getFullLocation()
	{
		String streetAddress = getStreetAddress();
		// Like getFullAddress, but adds the region name and joins the parts with ", " instead of a
		// space.
		return Utilities.stringConcat(streetAddress, suburb.suburbName, region.regionName, ", ").trim();
	}
	
	public boolean isValid()
	{
		// A zero ID means the part is unset. The street number is not checked.
		return (region.regionID != 0 && suburb.suburbID != 0 && street.streetID != 0);
	}
}
