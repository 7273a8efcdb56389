/*
 * Represents a landmark that is also an address. The SOAP constructor reads its ID, name, details
 * and flags, and turns its region, suburb and street IDs into address parts through LocationDAO.
 * If the response gives no pickup flag, the point is a pickup only when it has a street number.
 * The KvmSerializable methods let ksoap2 read and write nine properties by index 0 to 8.
 * getProperty, getPropertyInfo and setProperty must keep the same index order, and
 * getPropertyCount must match it.
 */
package au.com.zalsalix.vo;

import android.content.Context;

import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.CcnAddress;
import au.com.zalsalix.lib.Utilities;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class PointOfInterest extends CcnAddress implements KvmSerializable {

	private static final long serialVersionUID = 1L;

	public long pointID = 0;
	public String pointName = "";
	public String details = "";

	public boolean isPickup = true;
	public boolean isActive = true;

	public PointOfInterest() {
		;
	}

	public PointOfInterest(Context context, SoapObject poiObj) {
		// Reads the keys LandmarkID and LandmarkName here, while getPropertyInfo writes these
		// values out under PointID and PointName.
		pointID = Utilities.parsePropertyLong("LandmarkID", poiObj, 0);
		pointName = Utilities.parsePropertyString("LandmarkName", poiObj);
		details = Utilities.parsePropertyString("Details", poiObj);

		isActive = Utilities.parsePropertyBoolean("IsActive", poiObj, true);

		int defaultRegionID = ParameterDAO.getInstance(context).getParameterValueInteger("active_region");
		// A missing RegionID falls back to the active_region parameter; missing suburb and street
		// IDs become 0.
		int regionID = Utilities.parsePropertyInt("RegionID", poiObj, defaultRegionID);
		int suburbID = Utilities.parsePropertyInt("SuburbID", poiObj, 0);
		int streetID = Utilities.parsePropertyInt("StreetID", poiObj, 0);
		streetNumber = Utilities.parsePropertyString("StreetNumber", poiObj);

		LocationDAO locDao = LocationDAO.getInstance(context);
		// One lookup returns all three parts, which replace the inherited region, suburb and
		// street objects.
		CcnAddress poiAddress = locDao.getSuburbStreetAddress(regionID, suburbID, streetID);

		region = poiAddress.region;
		suburb = poiAddress.suburb;
		street = poiAddress.street;

		// Without a street number the point defaults to not being a pickup location
		isPickup = Utilities.parsePropertyBoolean("IsPickup", poiObj, Utilities.getStringLength(streetNumber) <= 0 ? false : true);
	}

	/**
	 * Returns the field for the index, boxed to Long, Integer, String or Boolean, or null for an
	 * index outside 0 to 8. Indices 3 to 5 read the IDs from the inherited street, suburb and
	 * region objects.
	 */
	@Override
	public Object getProperty(int index) {

		Object returnObj = null;

		switch (index) {
		case 0:
			returnObj = pointID;
			break;
		case 1:
			returnObj = pointName;
			break;
		case 2:
			returnObj = streetNumber;
			break;
		case 3:
			returnObj = street.streetID;
			break;
		case 4:
			returnObj = suburb.suburbID;
			break;
		case 5:
			returnObj = region.regionID;
			break;
		case 6:
			returnObj = details;
			break;
		case 7:
			returnObj = isPickup;
			break;
		case 8:
			returnObj = isActive;
			break;
		}
		return returnObj;
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of cases handled in the three index-based methods, 0 to 8.
		return 9;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch (index) {
		case 0:
			info.name = "PointID";
			info.type = PropertyInfo.LONG_CLASS;
			break;
		case 1:
			info.name = "PointName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "StreetNumber";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 3:
			info.name = "StreetID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 4:
			info.name = "SuburbID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 5:
			info.name = "RegionID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 6:
			info.name = "Details";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 7:
			info.name = "IsPickup";
			info.type = PropertyInfo.BOOLEAN_CLASS;
			break;
		case 8:
			info.name = "IsActive";
			info.type = PropertyInfo.BOOLEAN_CLASS;
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			pointID = Long.parseLong(value.toString());
			break;
		case 1:
			pointName = value.toString();
			break;
		case 2:
			streetNumber = value.toString();
			break;
		case 3:
			street.streetID = Integer.parseInt(value.toString());
			break;
		case 4:
			suburb.suburbID = Integer.parseInt(value.toString());
			break;
		case 5:
			region.regionID = Integer.parseInt(value.toString());
			break;
		case 6:
			details = value.toString();
			break;
		case 7:
			isPickup = Boolean.parseBoolean(value.toString());
			break;
		case 8:
			isActive = Boolean.parseBoolean(value.toString());
			break;
		}
	}
}
