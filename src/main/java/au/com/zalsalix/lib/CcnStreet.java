package au.com.zalsalix.lib;

import java.io.Serializable;

/**
 * ID 0 means no street. CcnAddress.isValid treats it as unset.
 */
public class CcnStreet implements Serializable
{
	private static final long serialVersionUID = 4L;
	
	public int streetID;
	public String streetName;
	
	public CcnStreet()
	{
		streetID = 0;
		streetName = "";
	}
	
	public CcnStreet(int id, String name)
	{
		streetID = id;
		// A null name is stored as empty, so joins of the address parts do not see null.
		streetName = Utilities.replaceNullWithEmptyString(name);
	}
	
	/**
	 * Since we need to display instances of this class
	 * in an array adapter, this function gets called to
	 * convert the object to a string
	 */
	@Override
	public String toString()
	{
		return Utilities.replaceNullWithEmptyString(streetName).trim();
	}
}
