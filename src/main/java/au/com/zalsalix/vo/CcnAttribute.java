/*
 * Wraps one booking attribute ID as a single integer ksoap2 property named AttributeID.
 */
package au.com.zalsalix.vo;

import java.io.Serializable;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

@SuppressWarnings("unchecked")
public class CcnAttribute implements Serializable, KvmSerializable
{
	/**
	 * Magic number to identify this object across the JVM
	 */
	private static final long serialVersionUID = -5737136240146013285L;
	public int attributeID;

	public CcnAttribute() {}
	/**
	 * CcnBooking.addAttribute drops attributes whose ID is 0, so 0 means no attribute.
	 */
	public CcnAttribute(int id)
	{
		this.attributeID = id;
	}


	public Object getProperty(int index) 
	{
		// Index 0 returns the ID boxed as an Integer; any other index returns null.
		Object returnObj = null;
		if (index == 0)
			returnObj = this.attributeID;
		return returnObj;
	}

	public int getPropertyCount()
	{
		return 1;
	}

	public void getPropertyInfo( int index, Hashtable properties, PropertyInfo info )
	{
		if (index == 0)
		{
			info.name = "AttributeID";
			info.type = PropertyInfo.INTEGER_CLASS;
		}
	}


	@Override
	public void setProperty(int index, Object value)
	{
		// Parses the value's text, so non-numeric text throws NumberFormatException.
		if (index == 0)
			this.attributeID = Integer.parseInt(value.toString());
	}
}
