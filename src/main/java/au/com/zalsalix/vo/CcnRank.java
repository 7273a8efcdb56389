/*
 * Holds one taxi rank read from a SOAP response. The constructor copies the rank's ID, name,
 * active flag and coordinates, and turns its region and suburb IDs into objects through
 * LocationDAO. When the response has no region it uses the active_region parameter instead.
 */
package au.com.zalsalix.vo;

import android.content.Context;

import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.CcnSuburb;
import au.com.zalsalix.lib.Utilities;

import org.ksoap2.serialization.SoapObject;

public class CcnRank {

	public int rankID = 0;
	public String rankName = "";

	public CcnRegion region = new CcnRegion();
	public CcnSuburb suburb = new CcnSuburb();

	public double latitude = 0;
	public double longitude = 0;

	public boolean isActive = true;

	/**
	 * Keeps the field defaults: ID 0, empty name, new region and suburb objects, zero coordinates,
	 * active.
	 */
	public CcnRank() {
		;
	}

	public CcnRank(Context context, SoapObject rankObj) {
		rankID = Utilities.parsePropertyInt("RankID", rankObj, 0);
		rankName = Utilities.parsePropertyString("RankName", rankObj);

		isActive = Utilities.parsePropertyBoolean("IsActive", rankObj, true);

		int defaultRegionID = ParameterDAO.getInstance(context).getParameterValueInteger("active_region");
		int regionID = Utilities.parsePropertyInt("RegionID", rankObj, defaultRegionID);
		// A missing SuburbID becomes 0, and that 0 is passed to the suburb lookup together with
		// the resolved region ID.
		int suburbID = Utilities.parsePropertyInt("SuburbID", rankObj, 0);

		LocationDAO locDao = LocationDAO.getInstance(context);
		region = locDao.getRegion(regionID);
		suburb = locDao.getSuburb(regionID, suburbID);

		// Missing coordinates parse to 0, so the check below marks the rank inactive even when
		// IsActive was true.
		latitude = Utilities.parsePropertyDouble("Latitude", rankObj, 0);
		longitude = Utilities.parsePropertyDouble("Longitude", rankObj, 0);

		// A rank without a usable position cannot be shown
		if (latitude == 0 || longitude == 0) {
			isActive = false;
		}
	}
}
