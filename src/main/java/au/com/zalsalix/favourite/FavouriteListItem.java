/*
 * Holds one favourite's id, name and address parts, and builds the two display lines that the list
 * rows and toString show.
 */
package au.com.zalsalix.favourite;

import au.com.zalsalix.lib.Utilities;

public class FavouriteListItem
{
	public long favouriteID = 0;
	public String favouriteName = "";
	public String puStreetNumber = "";
	public String puStreetName = "";
	public String puSuburbName = "";
	public String destSuburbName = "";
	
	public String getPickupAddress()
	{
		return Utilities.stringConcat(puStreetNumber, puStreetName, puSuburbName, " ").trim();
	}
	
	/**
	 * An empty destination suburb gives "Going To As Directed"; otherwise the suburb follows
	 * "Going To ".
	 */
	public String getDestinationAddress()
	{
		// "Going To {ADDRESS}"
		return (0 == Utilities.getStringLength(destSuburbName)) ? "Going To As Directed" : "Going To " + destSuburbName;
	}
	
	@Override
	public String toString()
	{
		return getPickupAddress() + "\n" + getDestinationAddress();
	}
}
