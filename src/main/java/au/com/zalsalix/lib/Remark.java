/*
 * Serializable value holder for a remark ID and text; toString gives only the text, so lists of
 * Remarks show it directly.
 */
package au.com.zalsalix.lib;

import java.io.Serializable;

/**
 * Pickup note from sys_remark. ID 0 means no remark.
 */
public class Remark implements Serializable
{
	private static final long serialVersionUID = 5L;
	
	public int remarkID;
	public String remarkText;
	
	public Remark()
	{
		remarkID = 0;
		remarkText = "";
	}
	
	/**
	 * Since we need to display instances of this class
	 * in an array adapter, this function gets called to
	 * convert the object to a string
	 */
	@Override
	public String toString()
	{
		return remarkText;
	}
}
