/*
 * Reads and writes rows of sys_rank, each joined to its region and suburb, through one shared
 * instance. regionHasRanks and getRanks run the same query, the first only counting its rows and
 * the second copying them into CcnRank objects with both the region's and the rank's own
 * coordinates. saveRank checks existence by id, then updates, deletes or inserts. Each method
 * opens the inherited database, runs one statement and closes it; flags are stored as "true" or
 * "false" text and coordinates as decimal text.
 */
package au.com.zalsalix.dao;

import android.content.Context;
import android.database.Cursor;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnRank;

import java.util.ArrayList;

public class RankDAO extends DatabaseHelper {
	
	/**
	 * Lazily created shared instance; it is public, and getInstance only builds a new one while it
	 * is null.
	 */
	public static RankDAO _instance;
	
	
	/**
	 * Builds the instance on the first call and returns that one afterwards; the context passed on
	 * any later call is ignored.
	 */
	public static RankDAO getInstance(final Context c) {
		if(_instance == null) {
			_instance = new RankDAO(c);
		}
		return _instance;
	}
	
	
	public RankDAO(final Context context) {
		super(context);
	}
	
	
	/**
	 * Returns true when the ranks query for the region yields at least one row; ranks whose region
	 * or suburb row is missing are left out by the inner joins and do not count.
	 */
	public boolean regionHasRanks(final int RegionID) {
		
		LogHelper.Debug(this.mLogTag, "Checking for ranks in regionID [" + RegionID + "]");
		
		boolean hasRanks = false;
		
		//@formatter:off
		final String query = "SELECT r.rank_id " +
							", r.rank_name " +
							", sr.region_id " +
							", sr.region_name " +
							", sr.latitude " +
							", sr.longitude " +
							", ss.suburb_id " +
							", ss.suburb_name " +
							", r.latitude " +
							", r.longitude " +
							", r.is_active " +
							"FROM sys_rank r " +
							"INNER JOIN sys_region AS sr ON r.region_id = sr.region_id " +
							"INNER JOIN sys_suburb AS ss ON r.suburb_id = ss.suburb_id " +
							"WHERE r.region_id = ? " +
							"ORDER BY rank_name ";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		final Cursor result = this.db.rawQuery(query, new String[] { Integer.toString(RegionID) });
		
		/* Get the first result */
		result.moveToFirst();
		
		// Counts rows instead of stepping through them, e.g. three joined rows give true and none
		// give false.
		if(result.getCount() != 0) {
			hasRanks = true;
			LogHelper.Debug(this.mLogTag, "Region [" + RegionID + "] has ranks");
		} else {
			LogHelper.Debug(this.mLogTag, "Region [" + RegionID + "] has no ranks");
		}
		
		/* Release the cursor resources */
		result.close();
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		return hasRanks;
		
	}
	
	
	/**
	 * Returns the region's ranks ordered by rank name, or an empty list if there are none. The
	 * suburb join matches on suburb id alone, so each sys_suburb row sharing that id adds its own
	 * copy of the rank.
	 */
	public ArrayList<CcnRank> getRanks(final int RegionID) {
		
		LogHelper.Debug(this.mLogTag, "Getting ranks in regionID [" + RegionID + "]");
		
		//@formatter:off
		final String query = "SELECT r.rank_id " +
							", r.rank_name " +
							", sr.region_id " +
							", sr.region_name " +
							", sr.latitude " +
							", sr.longitude " +
							", ss.suburb_id " +
							", ss.suburb_name " +
							", r.latitude " +
							", r.longitude " +
							", r.is_active " +
							"FROM sys_rank r " +
							"INNER JOIN sys_region AS sr ON r.region_id = sr.region_id " +
							"INNER JOIN sys_suburb AS ss ON r.suburb_id = ss.suburb_id " +
							"WHERE r.region_id = ? " +
							"ORDER BY rank_name ";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		final Cursor result = this.db.rawQuery(query, new String[] { Integer.toString(RegionID) });
		
		/* Get the first result */
		result.moveToFirst();
		
		final ArrayList<CcnRank> ranks = new ArrayList<CcnRank>(0);
		
		while (result.isAfterLast() == false) {
			
			final CcnRank rank = new CcnRank();
			
			rank.rankID = result.getInt(0);
			rank.rankName = Utilities.replaceNullWithEmptyString(result.getString(1));
			rank.region.regionID = result.getInt(2);
			rank.region.regionName = Utilities.replaceNullWithEmptyString(result.getString(3));
			// Columns 4 and 5 are the region's coordinates and columns 8 and 9 the rank's own;
			// they fill different fields.
			rank.region.latitude = result.getDouble(4);
			rank.region.longitude = result.getDouble(5);
			rank.suburb.suburbID = result.getInt(6);
			rank.suburb.suburbName = Utilities.replaceNullWithEmptyString(result.getString(7));
			rank.latitude = result.getDouble(8);
			rank.longitude = result.getDouble(9);
			// Only the text "true", in any letter case, gives true; null or other text gives
			// false.
			rank.isActive = Boolean.parseBoolean(result.getString(10));
			
			ranks.add(rank);
			
			result.moveToNext();
		}
		
		/* Release the cursor resources */
		result.close();
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		LogHelper.Debug(this.mLogTag, "Got rank list of [" + ranks.size() + "]");
		
		return ranks;
		
	}
	
	
	/**
	 * A rank that is stored but inactive is deleted, and one that is neither stored nor active
	 * causes no write, e.g. a new rank with isActive false is only logged.
	 */
	public void saveRank(final CcnRank rank) {
		
		/*
		 * Only Create or Update Records
		 * When record does not exist, create
		 * When record already exists but is not flagged as active, delete
		 * When record already exists and is flagged as active, update
		 */
		
		final boolean exists = this.checkRankExists(rank.rankID);
		
		LogHelper.Debug(this.mLogTag, "Rank [" + rank.rankName + "(" + rank.rankID + ")] "
				+ (exists ? "exists" : "does not exist")
				+ " and "
				+ (rank.isActive ? "is active" : "is not active"));
		
		if (exists && rank.isActive) {
			this.updateRank(rank);
		} else if (exists && !rank.isActive) {
			this.deleteRank(rank.rankID);
		} else if (rank.isActive) {
			this.insertRank(rank);
		}
		
	}
	
	
	/**
	 * Deletes by id; an id with no row changes nothing.
	 */
	private void deleteRank(final int rankID) {
		
		LogHelper.Debug(this.mLogTag, "Delete Rank [" + rankID + "]");
		
		//@formatter:off
		final String query = "delete from sys_rank WHERE rank_id = ?";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		this.db.execSQL(query, new String[] { String.valueOf(rankID) });
		
		/* CLOSE THE DATABASE */
		this.db.close();
	}
	
	
	/**
	 * True when any row has this rank id, found by stepping through the cursor.
	 */
	private boolean checkRankExists(final int rankID) {
		
		boolean exists = false;
		
		//@formatter:off
		final String query = "SELECT rank_id "+
								"FROM sys_rank "+
								"WHERE rank_id = ?";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		final Cursor result = this.db.rawQuery(query, new String[] { Integer.toString(rankID) });
		
		result.moveToFirst();
		
		while (result.isAfterLast() == false) {
			exists = true;
			result.moveToNext();
		}
		
		/* CLOSE THE DATABASE */
		result.close();
		this.db.close();
		
		return exists;
		
	}
	
	
	private void insertRank(final CcnRank rank) {
		
		LogHelper.Debug(this.mLogTag, "Insert Rank [" + rank.rankName + "(" + rank.rankID + ")]");
		
		//@formatter:off
		final String query = "INSERT INTO sys_rank (rank_id, rank_name, region_id, suburb_id, latitude, longitude, is_active) "
								+"VALUES (?,?,?,?,?,?,?)";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		// Coordinates are bound via Double.toString, e.g. -33.5 becomes "-33.5", and isActive as
		// "true" or "false", the text getRanks parses back.
		this.db.execSQL(query, new String[] {
			Integer.toString(rank.rankID),
			rank.rankName,
			Integer.toString(rank.region.regionID),
			Integer.toString(rank.suburb.suburbID),
			Double.toString(rank.latitude),
			Double.toString(rank.longitude),
			Boolean.toString(rank.isActive) });
		
		/* CLOSE THE DATABASE */
		this.db.close();
	}
	
	
	/**
	 * Rewrites all columns of the row with the rank's id; bound values follow the placeholder
	 * order, with rank id last for the WHERE clause.
	 */
	private void updateRank(final CcnRank rank) {
		
		LogHelper.Debug(this.mLogTag, "Update Rank [" + rank.rankName + "(" + rank.rankID + ")]");
		
		//@formatter:off
		final String query = "UPDATE sys_rank SET rank_name = ?, region_id = ?, suburb_id = ?, latitude = ?, longitude = ?, is_active = ? " +
								"WHERE rank_id = ?";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		this.db.execSQL(query, new String[] {
			rank.rankName,
			Integer.toString(rank.region.regionID),
			Integer.toString(rank.suburb.suburbID),
			Double.toString(rank.latitude),
			Double.toString(rank.longitude),
			Boolean.toString(rank.isActive),
			Integer.toString(rank.rankID),
		});
		
		/* CLOSE THE DATABASE */
		this.db.close();
	}
	
}
