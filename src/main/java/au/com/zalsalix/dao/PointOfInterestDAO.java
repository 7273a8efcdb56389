/*
 * Reads and writes points of interest in the sys_point_of_interest table through one shared
 * instance. Readers join each point to its street, suburb and region rows and copy the columns
 * into value objects, while savePointOfInterest picks update, delete or insert after a separate
 * existence check. Every method opens the inherited database handle, runs one statement and closes
 * the handle, so a save opens and closes it twice. Pickup and active flags are stored as the text
 * "true" or "false" and parsed back with Boolean.
 */
package au.com.zalsalix.dao;

import android.content.Context;
import android.database.Cursor;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.pointofinterest.PointOfInterestListItem;
import au.com.zalsalix.vo.PointOfInterest;

import java.util.ArrayList;

public class PointOfInterestDAO extends DatabaseHelper {
	
	/**
	 * Holds the lazily created shared instance; it is public and can be set from outside, and
	 * getInstance only builds a new one while it is null.
	 */
	public static PointOfInterestDAO _instance;
	
	
	/**
	 * Builds the instance on the first call and returns that one afterwards; the context passed on
	 * any later call is ignored.
	 */
	public static PointOfInterestDAO getInstance(final Context c) {
		if(_instance == null) {
			_instance = new PointOfInterestDAO(c);
		}
		return _instance;
	}
	
	
	public PointOfInterestDAO(final Context context) {
		super(context);
	}
	
	
	/**
	 * Returns the point with the given id joined to its street, suburb and region, including the
	 * region's latitude and longitude. If no row matches, including when the suburb or region row
	 * is missing because those joins are inner, the caller gets a default PointOfInterest rather
	 * than null.
	 */
	public PointOfInterest getPointOfInterest(final long pointID) {
		
		LogHelper.Debug(this.mLogTag, "Getting landmark [" + pointID + "]");
		
		//@formatter:off
		final String query = "SELECT p.point_id "
								+"	, p.point_name "
								+"	, p.street_number "
								+"	, st.street_id "
								+"	, st.street_name "
								+"	, sub.suburb_id "
								+"	, sub.suburb_name "
								+"	, p.region_id "
								+"	, reg.region_name "
								+"	, reg.latitude "
								+"	, reg.longitude "
								+"	, p.remark_text "
								+"	, p.is_pickup "
								+"	, p.is_active "
							+"FROM sys_point_of_interest AS p "
								+"LEFT OUTER JOIN sys_street AS st ON st.region_id = p.region_id AND st.suburb_id = p.suburb_id AND st.street_id = p.street_id "
								+"INNER JOIN sys_suburb AS sub ON sub.region_id = p.region_id AND sub.suburb_id = p.suburb_id "
								+"INNER JOIN sys_region AS reg ON reg.region_id = p.region_id "
							+"WHERE p.point_id = ?";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		final Cursor result = this.db.rawQuery(query, new String[] { String.valueOf(pointID) });
		
		result.moveToFirst();
		
		// Default result for an empty cursor; inside the loop each row replaces it, so with
		// several rows the last one read wins.
		PointOfInterest poi = new PointOfInterest();
		
		while (result.isAfterLast() == false) {
			
			poi = new PointOfInterest();
			
			poi.pointID = result.getLong(0);
			poi.pointName = result.getString(1);
			poi.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(2));
			poi.street.streetID = result.getInt(3);
			poi.street.streetName = Utilities.replaceNullWithEmptyString(result.getString(4));
			poi.suburb.suburbID = result.getInt(5);
			poi.suburb.suburbName = Utilities.replaceNullWithEmptyString(result.getString(6));
			poi.region.regionID = result.getInt(7);
			poi.region.regionName = Utilities.replaceNullWithEmptyString(result.getString(8));
			poi.region.latitude = result.getDouble(9);
			poi.region.longitude = result.getDouble(10);
			poi.details = Utilities.replaceNullWithEmptyString(result.getString(11));
			// Boolean.valueOf gives true only for the text "true" in any letter case; null or any
			// other text, such as "1", gives false.
			poi.isPickup = Boolean.valueOf(result.getString(12));
			poi.isActive = Boolean.valueOf(result.getString(13));
			
			// The street join is outer, so a point without a matching street row still comes back,
			// with its street id read as 0 from the null column. Such points, and any stored with
			// street id 0, are never offered as pickups whatever is_pickup holds.
			if (poi.street.streetID == 0) {
				poi.isPickup = false;
			}
			
			result.moveToNext();
		}
		
		/* Release the cursor resources */
		result.close();
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		return poi;
	}
	
	
	/**
	 * Removes the row with the given id; an id with no row deletes nothing. savePointOfInterest
	 * also calls this for stored points that are no longer active.
	 */
	public void deletePointOfInterest(final long PointID) {
		
		LogHelper.Debug(this.mLogTag, "Delete landmark [" + PointID + "]");
		
		//@formatter:off
		final String query = "delete from sys_point_of_interest WHERE point_id = ?";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		this.db.execSQL(query, new String[] { String.valueOf(PointID) });
		
		/* CLOSE THE DATABASE */
		this.db.close();
	}
	
	
	/**
	 * Returns an array list of landmarks i.e. points of interest
	 *
	 * @param regionID
	 * @return ArrayList<Object>
	 */
	public ArrayList<Object> getPointsOfInterest(final int regionID) {
		
		// Lists one region's points ordered by name as PointOfInterestListItem objects in an
		// Object list. Unlike getPointOfInterest it reads no coordinates and no is_active, and a
		// region with no points gives an empty list.
		LogHelper.Debug(this.mLogTag, "Getting landmarks for region [" + regionID + "]");
		// Build the SQL
		//@formatter:off
		final String query =  "SELECT p.point_id "
								+"	, p.point_name "
								+"	, p.street_number "
								+"	, st.street_id "
								+"	, st.street_name "
								+"	, sub.suburb_id "
								+"	, sub.suburb_name "
								+"	, p.region_id "
								+"	, reg.region_name "
								+"	, p.remark_text "
								+"	, p.is_pickup "
							+"FROM sys_point_of_interest AS p "
								+"LEFT OUTER JOIN sys_street AS st ON st.region_id = p.region_id AND st.suburb_id = p.suburb_id AND st.street_id = p.street_id "
								+"INNER JOIN sys_suburb AS sub ON sub.region_id = p.region_id AND sub.suburb_id = p.suburb_id "
								+"INNER JOIN sys_region AS reg ON reg.region_id = p.region_id "
							+"WHERE p.region_id = ? "
							+"ORDER BY p.point_name";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		final Cursor result = this.db.rawQuery(query, new String[] { Integer.toString(regionID) });
		
		result.moveToFirst();
		
		// Holds the final list of items
		final ArrayList<Object> pois = new ArrayList<Object>(0);
		
		while (result.isAfterLast() == false) {
			
			final PointOfInterestListItem poi = new PointOfInterestListItem();
			poi.pointID = result.getLong(0);
			poi.pointName = result.getString(1);
			poi.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(2));
			poi.streetID = result.getInt(3);
			poi.streetName = Utilities.replaceNullWithEmptyString(result.getString(4));
			poi.suburbID = result.getInt(5);
			poi.suburbName = Utilities.replaceNullWithEmptyString(result.getString(6));
			poi.regionID = result.getInt(7);
			poi.regionName = Utilities.replaceNullWithEmptyString(result.getString(8));
			poi.details = Utilities.replaceNullWithEmptyString(result.getString(9));
			// Boolean.parseBoolean follows the same rule as Boolean.valueOf above: only "true",
			// ignoring case, gives true.
			poi.isPickup = Boolean.parseBoolean(result.getString(10));
			
			// Same rule as in getPointOfInterest: a missing or zero street forces isPickup false,
			// and the log line below reports the corrected value.
			if (poi.streetID == 0) {
				poi.isPickup = false;
			}
			
			LogHelper.Debug(this.mLogTag, "Got point of interest [" + poi.toString()
					+ "] and " + (poi.isPickup ? "can be" : "can't be") + " a pickup location");
			
			pois.add(poi);
			
			result.moveToNext();
		}
		
		/* Release the cursor resources */
		result.close();
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		return pois;
		
	}
	
	
	/**
	 * Existence is checked by id with its own open and close before the chosen write reopens the
	 * database, so the check and the write are separate steps.
	 */
	public void savePointOfInterest(final PointOfInterest poi) {
		
		/*
		 * Only Create or Update Records
		 * When record does not exist, create
		 * When record already exists but is not flagged as active, delete
		 * When record already exists and is flagged as active, update
		 */
		
		final boolean exists = this.checkPointOfInterestExists(poi.pointID);
		
		// A point that is neither stored nor active matches none of the branches and is dropped
		// without any write, e.g. a new point whose isActive is false.
		if (exists && poi.isActive) {
			this.updatePointOfInterest(poi);
		} else if (exists && !poi.isActive) {
			this.deletePointOfInterest(poi.pointID);
		} else if (poi.isActive) {
			this.createPointOfInterest(poi);
		}
		
	}
	
	
	/**
	 * Reports whether any row has this id by stepping through the cursor; a single match sets the
	 * flag.
	 */
	private boolean checkPointOfInterestExists(final long pointID) {
		
		LogHelper.Debug(this.mLogTag, "Checking for existance of landmark [" + pointID + "]");
		
		boolean exists = false;
		
		// Build the SQL
		//@formatter:off
		final String query = "SELECT p.point_id "
				+" FROM sys_point_of_interest AS p "
				+" WHERE p.point_id = ? ";

		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		final Cursor result = this.db.rawQuery(query, new String[] { String.valueOf(pointID) });
		
		result.moveToFirst();
		
		while (result.isAfterLast() == false) {
			
			exists = true;
			
			result.moveToNext();
		}
		
		/* Release the cursor resources */
		result.close();
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		return exists;
	}
	
	
	/**
	 * Overwrites every stored column of the point with the object's values, matching on point id.
	 */
	private void updatePointOfInterest(final PointOfInterest poi) {
		
		LogHelper.Debug(this.mLogTag, "Updating landmark [" + poi.pointName
				+ "] at location [" + poi.getFullAddress() + "]");
		
		// Build the SQL
		//@formatter:off
		final String query = "UPDATE sys_point_of_interest "+
						"set point_name = ? "+
						", street_number = ? "+
						", street_id = ? "+
						", suburb_id = ? "+
						", region_id = ? "+
						", remark_text = ? "+
						", is_pickup = ? "+
						", is_active = ? "+
						"where point_id = ? ";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		// The nine bound strings must follow the placeholder order, with point id last for the
		// WHERE clause; numbers and flags go in as text, e.g. isPickup true becomes "true", the
		// form the readers parse back.
		this.db.execSQL(query, new String[] { poi.pointName,
				poi.streetNumber,
				Integer.toString(poi.street.streetID),
				Integer.toString(poi.suburb.suburbID),
				Integer.toString(poi.region.regionID),
				poi.details,
				Boolean.toString(poi.isPickup),
				Boolean.toString(poi.isActive),
				Long.toString(poi.pointID) });
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		LogHelper.Debug(this.mLogTag, "Landmark [" + poi.pointName + "] added");
		
	}
	
	
	/**
	 * Inserts a new row using the caller's pointID rather than a generated key, so the id must
	 * already be set before saving.
	 */
	private void createPointOfInterest(final PointOfInterest poi) {
		
		LogHelper.Debug(this.mLogTag, "Adding landmark [" + poi.pointName
				+ "] at location [" + poi.getFullAddress() + "]");
		
		// Build the SQL
		//@formatter:off
		final String query = "INSERT INTO sys_point_of_interest"
								+" ("
								+" point_id"
								+", point_name"
								+", street_number"
								+", street_id"
								+", suburb_id"
								+", region_id"
								+", remark_text"
								+", is_pickup"
								+", is_active"
								+" ) "
								+" VALUES (?,?,?,?,?,?,?,?,?)";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		// Values follow the column list order, with point id first.
		this.db.execSQL(query, new String[] { Long.toString(poi.pointID),
				poi.pointName,
				poi.streetNumber,
				Integer.toString(poi.street.streetID),
				Integer.toString(poi.suburb.suburbID),
				Integer.toString(poi.region.regionID),
				poi.details,
				Boolean.toString(poi.isPickup),
				Boolean.toString(poi.isActive) });
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		LogHelper.Debug(this.mLogTag, "Landmark [" + poi.pointName + "] added");
	}
	
}
