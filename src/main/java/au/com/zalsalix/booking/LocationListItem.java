/*
 * Holds one previous-location row, with IDs as strings defaulting to "0". Its label is the
 * business name and a comma, then street number, street name and suburb joined with spaces;
 * without a business name, only the address is used.
 */
package au.com.zalsalix.booking;

import au.com.zalsalix.lib.Utilities;

public class LocationListItem
{
	public String businessName;
	public String streetNumber = "";
	public String streetID = "0";
	public String streetName = "";
	public String suburbID = "0";
	public String suburbName = "";
	public int regionID = 0;

	@Override
	public String toString()
	{
		String listtext = "";
		
		if (Utilities.stringNotEmpty(businessName))
		{
			listtext = businessName + ", " + Utilities.stringConcat(streetNumber, streetName, suburbName, " ");
		}
		else
		{
			listtext = Utilities.stringConcat(streetNumber, streetName, suburbName, " ");
		}
		return listtext;
	}
}
