package au.com.zalsalix.lib;

import au.com.zalsalix.lib.CcnAddress;

import java.util.ArrayList;

/**
 * This is an address holding Google's formatted parts together with the matched street entries.
 */
public class GoogleStandardAddress extends CcnAddress
{
	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = 2L;
	
    /**
     * street entries matched for this address
     */
    public ArrayList<CcnStreet> stdStreets = new ArrayList<CcnStreet>();
		
	/**
	 * google formatted address attributes
	 */
	public String googleFullAddress = "";
	public String googleStreetAddress = "";
	public String googleSuburbName = "";	
}
