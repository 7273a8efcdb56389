package au.com.zalsalix.lib;

import java.io.Serializable;

/**
 * ID 0 means no suburb matched. parseContactAddress looks up streets only when the ID is above 0.
 */
public class CcnSuburb implements Serializable
{
	private static final long serialVersionUID = 3L;
	
	public int suburbID;
	public String suburbName;
	
	public CcnSuburb()
	{
		suburbID = 0;
		suburbName = "";
	}
	
	public CcnSuburb(int id, String name)
	{
		suburbID = id;
		// A null name is stored as empty, so joins of the address parts do not see null.
		suburbName = Utilities.replaceNullWithEmptyString(name);
	}
	
	/**
	 * Since we need to display instances of this class
	 * in an array adapter, this function gets called to
	 * convert the object to a string
	 */
	@Override
	public String toString()
	{
		return Utilities.replaceNullWithEmptyString(suburbName).trim();
	}
}
