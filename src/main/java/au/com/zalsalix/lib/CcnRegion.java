package au.com.zalsalix.lib;

import android.content.Context;

import au.com.zalsalix.R;

import java.io.Serializable;

public class CcnRegion implements Serializable
{
	private static final long serialVersionUID = -3866689716579431804L;
	
	public int regionID = 0;
	public String regionName = "";
	public int fleetID = 0;
	public String phoneNumber = "";
	public double latitude = 0;
	public double longitude = 0;
	public boolean isActive = false;
	
	/**
	 * The context is unused. The result depends only on the stored phone string.
	 */
	public boolean hasPhoneNumber(Context c)
	{
		return Utilities.stringContainsNumber(phoneNumber);
	}
	
	public String getDialString(Context c)
	{
		// The prefix from the call_ccn_value string resource is joined directly to the number,
		// with no separator.
		return c.getResources().getString(R.string.call_ccn_value) + phoneNumber;
	}
	
	/**
	 * Since we need to display instances of this class
	 * in an array adapter, this function gets called to
	 * convert the object to a string
	 */
	@Override
	public String toString()
	{
		// A null name shows as empty text in lists.
		return Utilities.replaceNullWithEmptyString(regionName);
	}
}
