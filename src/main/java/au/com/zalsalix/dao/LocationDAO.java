/*
 * Reads and writes the region, suburb, suburb alias, popular suburb and street tables of the app
 * database, turning rows into CcnRegion, CcnSuburb, CcnStreet and CcnAddress objects. One shared
 * instance is handed out by getInstance. Each query method calls openDatabase(), runs one
 * parameterised statement on the inherited db, walks the cursor from moveToFirst until
 * isAfterLast, then closes the cursor and db, so no connection stays open between calls. Flags
 * such as is_active and is_pickup are stored as the text "true" or "false". The save methods first
 * run their own existence query and then insert or update, each step opening and closing the
 * database separately.
 */
package au.com.zalsalix.dao;

import android.content.Context;
import android.database.Cursor;

import au.com.zalsalix.lib.CcnAddress;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.CcnStreet;
import au.com.zalsalix.lib.CcnSuburb;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class LocationDAO extends DatabaseHelper {
	/**
	 * Filled lazily by getInstance; being public and non-final, other code can also read or
	 * replace it directly.
	 */
	public static LocationDAO _instance;

	/**
	 * Builds the instance only on the first call, so the Context passed then is the one kept; a
	 * Context passed on any later call is ignored.
	 */
	public static LocationDAO getInstance(Context context) {
		if (_instance == null)
			_instance = new LocationDAO(context);
		return _instance;
	}

	public LocationDAO(Context context) {
		super(context);
	}

	public CcnRegion getRegion(int regionID) {
		LogHelper.Debug(mLogTag, "Getting region [" + regionID + "]");

		String query = "SELECT region_id, region_name, latitude, longitude, is_active, fleet_standard, phone_number_standard FROM sys_region WHERE region_id = ?";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { String.valueOf(regionID) });
		// Single-object lookups in this class all follow this loop shape: every matching row
		// overwrites the result, so the last row read wins.
		results.moveToFirst();

		// Returned unchanged when no row matches, so an unknown regionID gives a blank CcnRegion
		// rather than null.
		CcnRegion it = new CcnRegion();
		while (!results.isAfterLast()) {
			it = new CcnRegion();
			it.regionID = results.getInt(0);
			it.regionName = Utilities.replaceNullWithEmptyString(results.getString(1));
			it.latitude = results.getDouble(2);
			it.longitude = results.getDouble(3);
			// is_active holds text; parseBoolean gives true only for "true" in any letter case,
			// and false for null or anything else.
			it.isActive = Boolean.parseBoolean(results.getString(4));
			it.fleetID = results.getInt(5);
			it.phoneNumber = results.getString(6);

			results.moveToNext();
		}
		results.close();
		db.close();
		return it;
	}

	public int getRegionFleet(int regionID) {
		LogHelper.Debug(mLogTag, "Getting region fleet [" + regionID + "]");

		// Stays 0 when no row matches, so an unknown region reports fleet 0.
		int fleetID = 0;

		String query = "SELECT region_id, region_name, fleet_standard FROM sys_region WHERE region_id = ?";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { String.valueOf(regionID) });
		results.moveToFirst();
		while (!results.isAfterLast()) {
			fleetID = results.getInt(2);
			results.moveToNext();
		}
		results.close();

        db.close();

		return fleetID;
	}

	/**
	 * Returns only active regions, copied element by element into a list typed as Object.
	 */
	public ArrayList<Object> getRegions() {
		ArrayList<CcnRegion> results = getRegions(true);
		ArrayList<Object> list = new ArrayList<Object>();
		for (Iterator<CcnRegion> it = results.iterator(); it.hasNext();) {
			CcnRegion region = it.next();
			list.add(region);
		}
		return list;
	}

	public ArrayList<CcnRegion> getRegions(boolean isActive) {
		LogHelper.Debug(mLogTag, "Getting regions where isActive is [" + isActive + "]");

		String query = "SELECT region_id, region_name, latitude, longitude, is_active, fleet_standard, phone_number_standard FROM sys_region WHERE is_active = ? ORDER BY region_id";
		openDatabase();
		// The flag is compared as text, so only rows whose is_active is exactly "true" (or "false"
		// when asked for inactive ones) are returned; any other spelling never matches.
		Cursor results = db.rawQuery(query, new String[] { Boolean.toString(isActive) });
		results.moveToFirst();

		ArrayList<CcnRegion> list = new ArrayList<CcnRegion>(0);
		while (!results.isAfterLast()) {
			CcnRegion it = new CcnRegion();
			it.regionID = results.getInt(0);
			it.regionName = Utilities.replaceNullWithEmptyString(results.getString(1));
			it.latitude = results.getDouble(2);
			it.longitude = results.getDouble(3);
			it.isActive = Boolean.parseBoolean(results.getString(4));
			it.fleetID = results.getInt(5);
			it.phoneNumber = results.getString(6);

			list.add(it);
			results.moveToNext();
		}
		results.close();

        db.close();

		return list;
	}

	public ArrayList<Object> getPopularSuburbs(int regionID, boolean isPickup) {
		LogHelper.Debug(mLogTag, "Getting popular suburbs for regionID [" + regionID + "] and isPickup [" + isPickup + "]");

		// The filter is_pickup in ('true', ?) with isPickup true binds "true" twice and keeps only
		// pickup suburbs; with false it accepts both "true" and "false" rows, so every suburb of
		// the region passes. The name comes from the popular table, not sys_suburb.
		String query = "SELECT pop.suburb_id, pop.suburb_name FROM sys_suburb_popular AS pop INNER JOIN sys_suburb AS sub on pop.region_id = sub.region_id and pop.suburb_id = sub.suburb_id WHERE pop.region_id = ? and sub.is_pickup in ('true', ?) ORDER BY pop.suburb_name";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { Integer.toString(regionID), Boolean.toString(isPickup) });
		results.moveToFirst();

		ArrayList<Object> list = new ArrayList<Object>(0);
		while (!results.isAfterLast()) {
			CcnSuburb it = new CcnSuburb(results.getInt(0), results.getString(1));
			list.add(it);
			results.moveToNext();
		}
		results.close();

        db.close();
		return list;
	}

	public ArrayList<Object> getNormalSuburbs(int regionID, boolean isPickup) {
		LogHelper.Debug(mLogTag, "Getting suburbs for regionID [" + regionID + "] and isPickup [" + isPickup + "]");

		// The left join keeps every suburb of the region and puts the popular entry's id in column
		// 2, which is null for a suburb with no popular row; the is_pickup rule is the same as in
		// getPopularSuburbs.
		String query = "SELECT sub.suburb_id, sub.suburb_name, pop.suburb_id as 'PopularSuburbID' FROM sys_suburb sub LEFT OUTER JOIN sys_suburb_popular AS pop on pop.region_id = sub.region_id and pop.suburb_id = sub.suburb_id WHERE sub.region_id = ? and sub.is_pickup in ('true', ?) ORDER BY sub.suburb_name";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { Integer.toString(regionID), Boolean.toString(isPickup) });
		results.moveToFirst();

		ArrayList<Object> list = new ArrayList<Object>(0);
		while (!results.isAfterLast()) {
			String popularID = results.getString(2);
			// only suburbs that are not also popular ones
			if (!Utilities.stringNotEmpty(popularID)) {
				CcnSuburb it = new CcnSuburb(results.getInt(0), results.getString(1));
				list.add(it);
			}
			results.moveToNext();
		}
		results.close();

        db.close();

		return list;
	}

	public ArrayList<Object> getSuburbs(int regionID, String suburbName, boolean isPickup) {
		LogHelper.Debug(mLogTag, "Getting suburbs for regionID [" + regionID + "], suburbName [" + suburbName + "] and isPickup [" + isPickup + "]");

		String query = "SELECT suburb_id, suburb_name FROM sys_suburb WHERE region_id = ? and suburb_name LIKE ? and is_pickup in ('true', ?) ORDER BY suburb_name";
		openDatabase();
		// The typed text becomes a prefix pattern: "Bon" binds "Bon%". A % or _ inside the text
		// acts as a wildcard too, and a null name binds "null%".
		Cursor results = db.rawQuery(query, new String[] { Integer.toString(regionID), suburbName + "%", Boolean.toString(isPickup) });
		results.moveToFirst();

		ArrayList<Object> list = new ArrayList<Object>(0);
		while (!results.isAfterLast()) {
			CcnSuburb it = new CcnSuburb(results.getInt(0), results.getString(1));
			list.add(it);
			results.moveToNext();
		}
		results.close();

        db.close();

		return list;
	}

	public CcnSuburb getSuburb(int regionID, String suburbName) {
		LogHelper.Debug(mLogTag, "Getting suburbs with [" + suburbName + "] in region [" + regionID + "]");

		// Matches the suburb's own name or any of its aliases. When the own name matches, the join
		// still yields one row per alias, but all rows carry the same id and name, so the
		// last-row-wins loop returns that suburb.
		String query = "SELECT sub.suburb_id, sub.suburb_name FROM sys_suburb AS sub LEFT OUTER JOIN sys_suburb_alias AS ssa ON ssa.region_id = sub.region_id and ssa.suburb_id = sub.suburb_id WHERE sub.region_id = ? and (sub.suburb_name = ? or ssa.suburb_alias = ?)";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { String.valueOf(regionID), suburbName, suburbName });
		results.moveToFirst();

		// Blank default returned when neither name nor alias matches.
		CcnSuburb it = new CcnSuburb();
		while (!results.isAfterLast()) {
			it = new CcnSuburb(results.getInt(0), results.getString(1));
			results.moveToNext();
		}
		results.close();

        db.close();

		LogHelper.Debug(mLogTag, "Got suburb [" + it.toString() + "(" + it.suburbID + ")]");

		return it;
	}

	public CcnSuburb getSuburb(int regionID, int suburbID) {
		LogHelper.Debug(mLogTag, "Getting suburb with regionID [" + regionID + "] and suburbID [" + suburbID + "]");

		String query = "SELECT suburb_id, suburb_name AS suburb_name FROM sys_suburb WHERE region_id = ? and suburb_id = ? ";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { String.valueOf(regionID), String.valueOf(suburbID) });
		results.moveToFirst();

		// Blank default returned for an unknown id pair; a match replaces it.
		CcnSuburb it = new CcnSuburb();
		while (!results.isAfterLast()) {
			it = new CcnSuburb(results.getInt(0), results.getString(1));
			results.moveToNext();
		}
		results.close();

        db.close();
        
		return it;
	}

	public ArrayList<Object> getStreets(int regionID, int suburbID) {
		LogHelper.Debug(mLogTag, "Getting streets for regionID [" + regionID + "] and suburbID [" + suburbID + "]");

		// Sorted by name for display; each row becomes a CcnStreet of id and name.
		String query = "SELECT street_id, street_name FROM sys_street WHERE region_id = ? AND suburb_id = ? ORDER BY street_name";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { String.valueOf(regionID), String.valueOf(suburbID) });
		results.moveToFirst();

		ArrayList<Object> list = new ArrayList<Object>(0);
		while (!results.isAfterLast()) {
			CcnStreet it = new CcnStreet(results.getInt(0), results.getString(1));
			list.add(it);
			results.moveToNext();
		}
		results.close();
        db.close();

		return list;
	}

	public ArrayList<CcnStreet> getMatchingStreets(int regionID, int suburbID, String streetName) {
		LogHelper.Debug(mLogTag, "Getting streets with [" + streetName + "] in region [" + regionID + "] and suburb [" + suburbID + "]");

		String query = "SELECT street_id, street_name FROM sys_street WHERE region_id = ? AND suburb_id = ? AND street_name like ?";
		openDatabase();
		// Prefix match as in getSuburbs, e.g. "Mai" binds "Mai%"; there is no ORDER BY, so rows
		// come back in whatever order the database yields.
		Cursor results = db.rawQuery(query, new String[] { Integer.toString(regionID), Integer.toString(suburbID), streetName + "%" });
		results.moveToFirst();

		ArrayList<CcnStreet> list = new ArrayList<CcnStreet>(0);
		while (!results.isAfterLast()) {
			CcnStreet it = new CcnStreet(results.getInt(0), results.getString(1));
			LogHelper.Debug(mLogTag, "Got street [" + it.toString() + "(" + it.streetID + ")]");

			list.add(it);
			results.moveToNext();
		}
		results.close();
        db.close();

		return list;
	}

	public CcnStreet getStreet(int regionID, int suburbID, int streetID) {
		LogHelper.Debug(mLogTag, "Getting street with regionID [" + regionID + "], suburbID [" + suburbID + "] and streetID [" + streetID + "]");

		String query = "SELECT street_id, street_name AS street_name  FROM sys_street WHERE region_id = ? AND suburb_id = ? AND street_id = ?";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { Integer.toString(regionID), Integer.toString(suburbID), Integer.toString(streetID) });
		results.moveToFirst();

		// Rows are collected but only the first is used below.
		ArrayList<CcnStreet> list = new ArrayList<CcnStreet>(0);
		while (!results.isAfterLast()) {
			CcnStreet it = new CcnStreet(results.getInt(0), results.getString(1));
			list.add(it);
			results.moveToNext();
		}
		results.close();
        db.close();

        // Blank CcnStreet returned when no row matches the three ids.
        CcnStreet it = new CcnStreet();

		if (list.size() > 0) {
			it = list.get(0);
		}

		return it;
	}

	public CcnAddress getSuburbStreetAddress(int regionID, int suburbID, int streetID) {
		LogHelper.Debug(mLogTag, "Getting street for regionID [" + regionID + "], suburbID [" + suburbID + "] and streetID [" + streetID + "]");

		// Inner joins drop the street when its region or suburb row is missing, so such a street
		// gives the blank CcnAddress returned below even if the street row exists.
		String query = "SELECT reg.region_id, reg.region_name, reg.latitude, reg.longitude, sub.suburb_id, sub.suburb_name, st.street_id, st.street_name FROM sys_street AS st INNER JOIN sys_region AS reg ON reg.region_id = st.region_id INNER JOIN sys_suburb AS sub ON sub.region_id = st.region_id AND sub.suburb_id = st.suburb_id WHERE st.region_id = ? AND st.suburb_id = ? AND st.street_id = ?";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { String.valueOf(regionID), String.valueOf(suburbID), String.valueOf(streetID) });
		results.moveToFirst();

		ArrayList<CcnAddress> list = new ArrayList<CcnAddress>(0);
		while (!results.isAfterLast()) {
			// Writes into the region, suburb and street members of a fresh CcnAddress; for the
			// region only id, name, latitude and longitude are set.
			CcnAddress it = new CcnAddress();
			it.region.regionID = results.getInt(0);
			it.region.regionName = Utilities.replaceNullWithEmptyString(results.getString(1));
			it.region.latitude = results.getDouble(2);
			it.region.longitude = results.getDouble(3);
			it.suburb.suburbID = results.getInt(4);
			it.suburb.suburbName = Utilities.replaceNullWithEmptyString(results.getString(5));
			it.street.streetID = results.getInt(6);
			it.street.streetName = Utilities.replaceNullWithEmptyString(results.getString(7));
			list.add(it);
			results.moveToNext();
		}
		results.close();

        db.close();

		// Only the first matching row is returned; with none, a blank CcnAddress.
		CcnAddress it = new CcnAddress();
		if (list.size() > 0)
			it = list.get(0);

		return it;
	}

	/**
	 * Two-step upsert: the existence check and the write each open and close the database on their
	 * own.
	 */
	public void saveRegion(CcnRegion region) {
		boolean exists = checkRegionExists(region.regionID);
		LogHelper.Debug(mLogTag, "Region [" + region.regionName + "(" + region.regionID + ")] " + (exists ? "exists" : "does not exist"));
		if (exists)
			updateRegion(region);
		else
			insertRegion(region);
	}

	/**
	 * Any returned row makes this true; the columns themselves are not read.
	 */
	private boolean checkRegionExists(int regionID) {
		LogHelper.Debug(mLogTag, "Checking for region [" + regionID + "] existance");

		boolean exists = false;

		String query = "SELECT region_id, region_name, latitude, longitude FROM sys_region WHERE region_id = ?";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { Integer.toString(regionID) });
		results.moveToFirst();
		while (!results.isAfterLast()) {
			exists = true;
			results.moveToNext();
		}
		results.close();

        db.close();

		return exists;
	}

	private void insertRegion(CcnRegion region) {
		LogHelper.Debug(mLogTag, "Inserting [" + region.regionName + "(" + region.regionID + ")]");

		// fleetID and phoneNumber each fill both the standard and premium columns; the read
		// methods here read only the standard ones.
		String query = "INSERT INTO sys_region (region_id, region_name, latitude, longitude, is_active, fleet_standard, fleet_premium, phone_number_standard, phone_number_premium) VALUES (?,?,?,?,?,?,?,?,?)";
		openDatabase();
		db.execSQL(query, new String[] { Integer.toString(region.regionID), region.regionName, Double.toString(region.latitude),
				Double.toString(region.longitude), Boolean.toString(region.isActive), Integer.toString(region.fleetID), Integer.toString(region.fleetID),
				region.phoneNumber, region.phoneNumber });
        db.close();
	}

	private void updateRegion(CcnRegion region) {
		LogHelper.Debug(mLogTag, "Inserting [" + region.regionName + "(" + region.regionID + ")]");

		// region_id is bound last to match the WHERE placeholder; the fleet and phone values are
		// doubled as in insertRegion.
		String query = "UPDATE sys_region set region_name = ?, latitude = ?, longitude = ?, is_active = ?, fleet_standard = ?, fleet_premium = ?, phone_number_standard = ?, phone_number_premium = ? where region_id = ?";
		openDatabase();
		db.execSQL(query, new String[] { region.regionName, Double.toString(region.latitude), Double.toString(region.longitude),
				Boolean.toString(region.isActive), Integer.toString(region.fleetID), Integer.toString(region.fleetID), region.phoneNumber,
				region.phoneNumber, Integer.toString(region.regionID) });
        db.close();
	}

	public void deleteSuburbAlias() {
		LogHelper.Debug(mLogTag, "Delete all suburb alias");

		// Removes the aliases of every region, not only one.
		String query = "DELETE FROM sys_suburb_alias";
		openDatabase();
		db.execSQL(query);
        db.close();

	}

	public void insertSuburbAlias(int regionID, CcnSuburb suburbAlias) {
		LogHelper.Debug(mLogTag, "Inserting suburb alias [" + suburbAlias.suburbName + "(" + suburbAlias.suburbID + ")] in region [" + regionID + "]");

		// The suburbName of the passed CcnSuburb is stored as the alias text, and its suburbID
		// links the alias to the suburb that getSuburb(int, String) then returns.
		String query = "INSERT INTO sys_suburb_alias (region_id, suburb_id, suburb_alias ) VALUES (?,?,?)";
		openDatabase();
		db.execSQL(query, new String[] { Integer.toString(regionID), Integer.toString(suburbAlias.suburbID), suburbAlias.suburbName });
        db.close();

	}

	public void deletePopularSuburb() {
		LogHelper.Debug(mLogTag, "Delete all popular suburbs");

		// Clears popular suburbs of all regions; after this getNormalSuburbs lists every suburb
		// and getPopularSuburbs lists none until rows are inserted again.
		String query = "DELETE FROM sys_suburb_popular";
		openDatabase();
		db.execSQL(query);
        db.close();

	}

	public void insertPopularSuburb(int regionID, CcnSuburb popularSuburb) {
		LogHelper.Debug(mLogTag, "Inserting popular suburb [" + popularSuburb.suburbName + "(" + popularSuburb.suburbID + ")] in region [" + regionID + "]");

		// The popular table keeps its own copy of the name, which is what getPopularSuburbs
		// returns.
		String query = "INSERT INTO sys_suburb_popular (region_id, suburb_id, suburb_name ) VALUES (?,?,?)";
		openDatabase();
		db.execSQL(query, new String[] { Integer.toString(regionID), Integer.toString(popularSuburb.suburbID), popularSuburb.suburbName });
		db.close();
	}

	/**
	 * Ensures the suburb row exists before the street row. A missing suburb is always inserted
	 * with is_pickup true; an existing suburb or street is left unchanged, even if the passed name
	 * differs.
	 */
	public void saveSuburbStreet(int regionID, CcnSuburb suburb, CcnStreet street) {
		boolean subExists = checkSuburbExists(regionID, suburb.suburbID);
		LogHelper.Debug(mLogTag, "Suburb [" + suburb.suburbName + "(" + suburb.suburbID + ")] " + (subExists ? "exists" : "does not exist"));
		if (!subExists)
			insertSuburb(regionID, suburb, true);

		boolean stExists = checkStreetExists(regionID, suburb.suburbID, street.streetID);
		LogHelper.Debug(mLogTag, "Street [" + street.streetName + "(" + street.streetID + ")] " + (stExists ? "exists" : "does not exist"));
		if (!stExists)
			insertStreet(regionID, suburb, street);
	}

	private boolean checkSuburbExists(int regionID, int suburbID) {
		LogHelper.Debug(mLogTag, "Checking for suburb [" + suburbID + "] in region [" + regionID + "]");

		boolean exists = false;

		// Any returned row counts as existing.
		String query = "SELECT suburb_id FROM sys_suburb WHERE region_id = ? AND suburb_id = ? ";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { Integer.toString(regionID), Integer.toString(suburbID) });
		results.moveToFirst();
		while (!results.isAfterLast()) {
			exists = true;
			results.moveToNext();
		}
		results.close();

        db.close();

		return exists;
	}

	private void insertSuburb(int regionID, CcnSuburb suburb, boolean isPickup) {
		LogHelper.Debug(mLogTag, "Inserting suburb [" + suburb.suburbName + "(" + suburb.suburbID + ")] for region [" + regionID + "]");

		String query = "INSERT INTO sys_suburb (region_id, suburb_id, suburb_name, is_pickup ) VALUES (?,?,?,?)";
		openDatabase();
		// Stored as "true" or "false", the text that the is_pickup in ('true', ?) filters compare
		// against.
		db.execSQL(query, new String[] { Integer.toString(regionID), Integer.toString(suburb.suburbID), suburb.suburbName, Boolean.toString(isPickup) });
        db.close();
	}

	private boolean checkStreetExists(int regionID, int suburbID, int streetID) {
		LogHelper.Debug(mLogTag, "Checking for streetID [" + streetID + "] in suburb [" + suburbID + "] and region [" + regionID + "]");

		boolean exists = false;

		// Street ids are checked within the region and suburb, so the same street_id may exist
		// under another suburb.
		String query = "SELECT street_id FROM sys_street WHERE region_id = ? AND suburb_id = ? AND street_id = ?";
		openDatabase();
		Cursor results = db.rawQuery(query, new String[] { Integer.toString(regionID), Integer.toString(suburbID), Integer.toString(streetID) });
		results.moveToFirst();
		while (!results.isAfterLast()) {
			exists = true;
			results.moveToNext();
		}
		results.close();

        db.close();

		return exists;
	}

	private void insertStreet(int regionID, CcnSuburb suburb, CcnStreet street) {
		LogHelper.Debug(mLogTag, "Inserting street [" + street.streetName + "(" + street.streetID + ")] for region [" + regionID + "] and suburb [" + suburb.suburbName + "("
				+ suburb.suburbID + ")]");

		// The suburb is linked only by suburb.suburbID; its name appears only in the log message.
		String query = "INSERT INTO sys_street (region_id, suburb_id, street_id, street_name ) VALUES (?,?,?,?)";
		openDatabase();
		db.execSQL(query, new String[] { Integer.toString(regionID), Integer.toString(suburb.suburbID), Integer.toString(street.streetID),
				street.streetName });
        db.close();
    }
}
