/*
 * Reads and writes rows of the t_favourite table, through the connection kept in the inherited db
 * field. Each method opens that connection with openDatabase, runs one query or statement, and
 * closes it before returning, so no connection stays open between calls. getFavourite joins the
 * pickup and destination lookup tables to fill a full CcnFavourite. getFavourites builds lighter
 * list items for one pickup region. The create and update methods bind the favourite's fields as
 * strings in a fixed column order. One shared instance is handed out through getInstance.
 */
package au.com.zalsalix.dao;

import android.content.Context;
import android.database.Cursor;

import au.com.zalsalix.favourite.FavouriteListItem;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnFavourite;

import java.util.ArrayList;

public class FavouriteDAO extends DatabaseHelper {

    /**
     * Holds the single instance; it stays null until the first getInstance call.
     */
    public static FavouriteDAO _instance = null;
    /**
     * Builds the instance on the first call with that call's context; later calls return the same
     * object and ignore the context they pass.
     */
    public static FavouriteDAO getInstance(Context c) {
        if (_instance == null)
            _instance = new FavouriteDAO(c);
        return _instance;
    }

    public FavouriteDAO(Context context) {
        super(context);
    }

    /**
     * The pickup region, suburb and street use INNER JOINs, so a favourite whose pickup street has
     * no matching sys_street row yields no row at all. The destination joins are LEFT OUTER, so a
     * favourite with no destination still comes back. The destination street name is selected as
     * the literal '' and never read from a table. If no row matches, the caller gets a new
     * CcnFavourite with default fields, not null.
     */
    public CcnFavourite getFavourite(long favouriteID) {

        LogHelper.Debug(mLogTag, "Getting favourite ["+favouriteID+"]");

        String query = "SELECT f.favourite_id, f.favourite_name, f.pu_street_number, "
                + "pu_st.street_id, pu_st.street_name, pu_sub.suburb_id, pu_sub.suburb_name, "
                + "pu_r.region_id, pu_r.region_name, pu_r.latitude, pu_r.longitude, f.pu_business_name, "
                + "pu_rem.remark_id, pu_rem.remark_text, f.dest_street_number, f.dest_street_id, '' AS dest_street_name, "
                + "dest_sub.suburb_id, dest_sub.suburb_name, dest_r.region_id, dest_r.region_name, "
                + "dest_r.latitude, dest_r.longitude, f.dest_business_name, "
                + "dest_rem.remark_id, dest_rem.remark_text, f.car_type, f.can_split "
                + "FROM t_favourite AS f "
                + "INNER JOIN sys_region AS pu_r ON pu_r.region_id = f.pu_region_id "
                + "INNER JOIN sys_suburb AS pu_sub ON pu_sub.region_id = f.pu_region_id AND pu_sub.suburb_id = f.pu_suburb_id "
                + "INNER JOIN sys_street AS pu_st ON pu_st.region_id = f.pu_region_id "
                + "AND pu_st.suburb_id = f.pu_suburb_id "
                + "AND pu_st.street_id = f.pu_street_id "
                + "LEFT OUTER JOIN sys_remark AS pu_rem on pu_rem.remark_id = f.pu_remark_id "
                + "LEFT OUTER JOIN sys_region AS dest_r ON dest_r.region_id = f.dest_region_id "
                + "LEFT OUTER JOIN sys_suburb AS dest_sub ON dest_sub.region_id = f.dest_region_id AND dest_sub.suburb_id = f.dest_suburb_id "
                + "LEFT OUTER JOIN sys_remark AS dest_rem on dest_rem.remark_id = f.dest_remark_id "
                + "WHERE f.favourite_id = ? ";

        openDatabase();

        Cursor result = db.rawQuery(query, new String[] {String.valueOf(favouriteID)});
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop below is skipped and
        // the default favourite is returned.
        result.moveToFirst();

        CcnFavourite favourite = new CcnFavourite();

        while (!result.isAfterLast()) {

            // A new object is built for each row, so if the query ever returned several rows, the
            // last one would win.
            favourite = new CcnFavourite();

            favourite.favouriteID = result.getLong(0);
            favourite.favouriteName = result.getString(1);

            favourite.puLocation.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(2));
            // Column indexes follow the SELECT list exactly. For example, 3 is pu_st.street_id and
            // 15 is f.dest_street_id, so adding or reordering a selected column means shifting
            // every index after it.
            favourite.puLocation.street.streetID = result.getInt(3);
            favourite.puLocation.street.streetName = Utilities.replaceNullWithEmptyString(result.getString(4));
            favourite.puLocation.suburb.suburbID = result.getInt(5);
            favourite.puLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result.getString(6));
            favourite.puLocation.region.regionID = result.getInt(7);
            favourite.puLocation.region.regionName = Utilities.replaceNullWithEmptyString(result.getString(8));
            favourite.puLocation.region.latitude = result.getDouble(9);
            favourite.puLocation.region.longitude = result.getDouble(10);
            favourite.puLocation.organisationName = Utilities.replaceNullWithEmptyString(result.getString(11));
            favourite.puLocation.details.remarkID = result.getInt(12);
            favourite.puLocation.details.remarkText = Utilities.replaceNullWithEmptyString(result.getString(13));

            favourite.destLocation.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(14));
            favourite.destLocation.street.streetID = result.getInt(15);
            favourite.destLocation.street.streetName = Utilities.replaceNullWithEmptyString(result.getString(16));
            favourite.destLocation.suburb.suburbID = result.getInt(17);
            favourite.destLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result.getString(18));
            favourite.destLocation.region.regionID = result.getInt(19);
            favourite.destLocation.region.regionName = Utilities.replaceNullWithEmptyString(result.getString(20));
            favourite.destLocation.region.latitude = result.getDouble(21);
            favourite.destLocation.region.longitude = result.getDouble(22);
            favourite.destLocation.organisationName = Utilities.replaceNullWithEmptyString(result.getString(23));
            favourite.destLocation.details.remarkID = result.getInt(24);
            favourite.destLocation.details.remarkText = Utilities.replaceNullWithEmptyString(result.getString(25));

            // The car_type column is stored in vehicleCategoryID, which matches the column
            // createFavourite and updateFavourite write it to.
            favourite.vehicleCategoryID = result.getInt(26);
            // can_split is written as Boolean.toString text ("true" or "false"). parseBoolean
            // ignores case and returns false for any other text, including null.
            favourite.canSplit = Boolean.parseBoolean(result.getString(27));

            result.moveToNext();
        }

        result.close();
        db.close();

        return favourite;
    }

    /**
     * Filters on the pickup region only. The pickup suburb and street are INNER JOINs, so
     * favourites whose pickup street or suburb is missing from the lookup tables are left out. The
     * destination suburb is a LEFT OUTER JOIN and becomes "" when absent. The returned list holds
     * FavouriteListItem objects and is empty, never null, when nothing matches.
     */
    public ArrayList<Object> getFavourites(int regionID) {

        LogHelper.Debug(mLogTag, "Getting favourites in region ["+regionID+"]");

        String query = "SELECT f.favourite_id, f.favourite_name, f.pu_street_number, "
                + "pu_st.street_name, pu_sub.suburb_name, dest_sub.suburb_name "
                + "FROM t_favourite AS f "
                + "INNER JOIN sys_suburb AS pu_sub ON pu_sub.region_id = f.pu_region_id AND pu_sub.suburb_id = f.pu_suburb_id "
                + "INNER JOIN sys_street AS pu_st ON pu_st.region_id = f.pu_region_id AND pu_st.suburb_id = f.pu_suburb_id AND pu_st.street_id = f.pu_street_id "
                + "LEFT OUTER JOIN sys_suburb AS dest_sub ON dest_sub.region_id = f.dest_region_id AND dest_sub.suburb_id = f.dest_suburb_id "
                + "WHERE f.pu_region_id = ? ";

        openDatabase();

        Cursor result = db.rawQuery(query, new String[] {String.valueOf(regionID)});
        result.moveToFirst();

        // The list is typed as Object, so callers must cast each element back to
        // FavouriteListItem.
        ArrayList<Object> favourites = new ArrayList<Object>(0);

        while (!result.isAfterLast()) {

            FavouriteListItem favourite = new FavouriteListItem();

            favourite.favouriteID = result.getLong(0);
            // Unlike the address fields, the name is not passed through
            // replaceNullWithEmptyString, so a null favourite_name stays null.
            favourite.favouriteName = result.getString(1);

            favourite.puStreetNumber = Utilities.replaceNullWithEmptyString(result.getString(2));
            favourite.puStreetName = Utilities.replaceNullWithEmptyString(result.getString(3));
            favourite.puSuburbName = Utilities.replaceNullWithEmptyString(result.getString(4));
            favourite.destSuburbName = Utilities.replaceNullWithEmptyString(result.getString(5));

            favourites.add(favourite);

            result.moveToNext();
        }

        result.close();
        db.close();

        return favourites;
    }

    /**
     * The favourite_id is taken from the object as given, not generated here. The caller has to
     * supply the id that later getFavourite, updateFavourite and deleteFavourite calls will use.
     */
    public void createFavourite(CcnFavourite favourite) {

        LogHelper.Debug(mLogTag, "Inserting favourite [" + favourite.favouriteName + "] with id [" + favourite.favouriteID + "]");

        String query = "INSERT INTO t_favourite ("
                + "favourite_id, "
                + "favourite_name, "
                + "pu_street_number, "
                + "pu_street_id, "
                + "pu_suburb_id, "
                + "pu_region_id, "
                + "pu_business_name, "
                + "pu_remark_id, "
                + "dest_street_number, "
                + "dest_street_id, "
                + "dest_suburb_id, "
                + "dest_region_id, "
                + "dest_business_name, "
                + "dest_remark_id, "
                + "car_type, "
                + "can_split"
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        openDatabase();

        // The sixteen values must stay in the same order as the column list above. Remark ids are
        // written with Long.toString, while getFavourite reads them back with getInt.
        db.execSQL(query, new String[] {
                Long.toString(favourite.favouriteID),
                favourite.favouriteName,
                favourite.puLocation.streetNumber,
                Integer.toString(favourite.puLocation.street.streetID),
                Integer.toString(favourite.puLocation.suburb.suburbID),
                Integer.toString(favourite.puLocation.region.regionID),
                favourite.puLocation.organisationName,
                Long.toString(favourite.puLocation.details.remarkID),
                favourite.destLocation.streetNumber,
                Integer.toString(favourite.destLocation.street.streetID),
                Integer.toString(favourite.destLocation.suburb.suburbID),
                Integer.toString(favourite.destLocation.region.regionID),
                favourite.destLocation.organisationName,
                Long.toString(favourite.destLocation.details.remarkID),
                Integer.toString(favourite.vehicleCategoryID),
                Boolean.toString(favourite.canSplit)
        });

        db.close();
    }

    /**
     * Rewrites every column except favourite_id for the row with the favourite's id. If no row has
     * that id, the statement changes nothing and raises no error.
     */
    public void updateFavourite(CcnFavourite favourite) {

        LogHelper.Debug(mLogTag, "Updating favourite ["+favourite.favouriteName+"] with id ["+favourite.favouriteID+"]");

        String query = "UPDATE t_favourite SET favourite_name = ?, "
                + "pu_street_number = ?, "
                + "pu_street_id = ?, "
                + "pu_suburb_id = ?, "
                + "pu_region_id = ?, "
                + "pu_business_name = ?, "
                + "pu_remark_id = ?, "
                + "dest_street_number = ?, "
                + "dest_street_id = ?, "
                + "dest_suburb_id = ?, "
                + "dest_region_id = ?, "
                + "dest_business_name = ?, "
                + "dest_remark_id = ?, "
                + "car_type = ?, "
                + "can_split = ? "
                + "WHERE favourite_id = ? ";

        openDatabase();

        // The id is the last value because it binds to the WHERE placeholder that follows the
        // fifteen SET placeholders.
        db.execSQL(query,
                new String[] {
                        favourite.favouriteName,
                        favourite.puLocation.streetNumber,
                        Integer.toString(favourite.puLocation.street.streetID),
                        Integer.toString(favourite.puLocation.suburb.suburbID),
                        Integer.toString(favourite.puLocation.region.regionID),
                        favourite.puLocation.organisationName,
                        Long.toString(favourite.puLocation.details.remarkID),
                        favourite.destLocation.streetNumber,
                        Integer.toString(favourite.destLocation.street.streetID),
                        Integer.toString(favourite.destLocation.suburb.suburbID),
                        Integer.toString(favourite.destLocation.region.regionID),
                        favourite.destLocation.organisationName,
                        Long.toString(favourite.destLocation.details.remarkID),
                        Integer.toString(favourite.vehicleCategoryID),
                        Boolean.toString(favourite.canSplit),
                        Long.toString(favourite.favouriteID)
                });

        db.close();
    }

    /**
     * Removes every favourite in the table, across all regions, in one statement.
     */
    public void deleteFavourites() {

        LogHelper.Debug(mLogTag,"Deleting all favourites");

        String query = "DELETE FROM t_favourite";

        openDatabase();

        db.execSQL(query);

        db.close();
    }

    /**
     * Removes the row with the given id. An id that is not present leaves the table unchanged
     * without an error.
     */
    public void deleteFavourite(long favouriteID) {

        LogHelper.Debug(mLogTag,"Delete favourite ["+favouriteID+"]");

        String query = "DELETE FROM t_favourite WHERE favourite_id = ?";

        openDatabase();

        db.execSQL(query, new String[] {
                String.valueOf(favouriteID)
        });

        db.close();
    }
}
