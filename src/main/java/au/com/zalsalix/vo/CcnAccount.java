/*
 * Holds the account name, number and reference attached to a booking. It exposes them to ksoap2 as
 * three string properties, indexed 0 to 2 in that order, so one index selects the value, its SOAP
 * element name and its setter.
 */
package au.com.zalsalix.vo;

import java.io.Serializable;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

@SuppressWarnings("unchecked")
public class CcnAccount implements Serializable, KvmSerializable
{
	/**
	 * Magic number to identify this object across the JVM
	 */
	private static final long serialVersionUID = 6525861321124116682L;
	public String accountName;
	public String accountNumber;
	public String accountReference;

	public Object getProperty(int index) 
	{
		// An index outside 0 to 2 returns an empty string, not null.
		String returnObj = "";
		switch( index )
		{
		case 0:
			returnObj = accountName;
			break;
		case 1:
			returnObj = accountNumber;
			break;
		case 2:
			returnObj = accountReference;
			break;
		}
		return returnObj;
	}

	public int getPropertyCount()
	{
		return 3;
	}

	public void getPropertyInfo( int index, Hashtable properties, PropertyInfo info )
	{
		switch( index )
		{
		case 0:
			info.name = "AccountName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 1:
			info.name = "AccountNumber";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "AccountReference";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value)
	{
		// The value must not be null, since toString is called on it; unknown indices are ignored.
		switch( index )
		{
		case 0:
			accountName = value.toString();
			break;
		case 1:
			accountNumber = value.toString();
			break;
		case 2:
			accountReference = value.toString();
			break;
		}
	}
}
