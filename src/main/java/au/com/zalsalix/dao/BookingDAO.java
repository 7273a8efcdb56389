/*
 * Stores bookings and remembered pickup addresses in a local SQLite database and reads them back
 * as CcnBooking, BookingHistoryItem and LocationListItem objects. Bookings live in t_booking,
 * keyed by booking_id. Pickup and destination are held there as region, suburb, street and remark
 * ids, which the reads join against the sys_region, sys_suburb, sys_street and sys_remark tables
 * to recover names and coordinates. saveBooking is the write entry point: it inserts or updates
 * the booking row, then adds its pickup address to t_location if that address is not there yet,
 * and getLocations later lists those addresses per region. Every method opens the database, runs
 * its statements and closes it again, so calls share no open connection or cursor. Flags are
 * stored as the text "true" or "false" and parsed back the same way.
 */
package au.com.zalsalix.dao;

import android.content.Context;
import android.database.Cursor;

import au.com.zalsalix.booking.BookingHistoryItem;
import au.com.zalsalix.booking.LocationListItem;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnLocation;

import java.util.ArrayList;

/**
 * Extends DatabaseHelper, which supplies the openDatabase method and the db, mContext and mLogTag
 * members used throughout, since none of them is declared here.
 */
public class BookingDAO extends DatabaseHelper {

	/**
	 * Holds the object handed out by getInstance and stays null until the first call to it.
	 */
	public static BookingDAO _instance;

	/**
	 * Creates the instance on the first call with the given Context and returns that same object
	 * on every later call, so a Context passed in later calls is not used.
	 */
	public static BookingDAO getInstance(Context c) {
		if (_instance == null)
			_instance = new BookingDAO(c);

		return _instance;
	}

	/**
	 * Public, so callers can also build instances separate from the shared one held in _instance.
	 */
	public BookingDAO(Context context) {
		super(context);
	}

	/**
	 * Loads one booking by id with its full pickup and destination details. The pickup joins are
	 * INNER, so a booking whose pickup region, suburb or street has no matching sys_ row yields no
	 * row. In that case the method still returns a new CcnBooking holding only what its
	 * constructor sets, never null. The destination joins are LEFT, so a booking without a
	 * destination still loads.
	 */
	public CcnBooking getBooking(long bookingID) {

		LogHelper.Debug(mLogTag, "Getting booking [" + bookingID + "]");

		// The getX indexes below rely on the column positions in this select list, so adding or
		// reordering a column means renumbering every read after it. The destination street name
		// is the literal '' and the destination street id comes straight from t_booking, because
		// no sys_street join is made for the destination.
		String query = "SELECT b.booking_id, b.status, b.status_text, b.is_terminated, "
				+ "b.contact_name, b.contact_number, "
				+ "b.is_asap, b.pu_datetime, "
				+ "b.pu_street_number, pu_st.street_id, pu_st.street_name, "
				+ "pu_sub.suburb_id, pu_sub.suburb_name, "
				+ "pu_r.region_id, pu_r.region_name, "
				+ "pu_r.latitude, pu_r.longitude, b.pu_business_name, pu_rem.remark_id, pu_rem.remark_text, "
				+ "b.dest_street_number, b.dest_street_id, '' AS dest_street_name, "
				+ "dest_sub.suburb_id, dest_sub.suburb_name, "
				+ "dest_r.region_id, dest_r.region_name, "
				+ "dest_r.latitude, dest_r.longitude, b.dest_business_name, dest_rem.remark_id, dest_rem.remark_text, "
				+ "b.car_type, b.pax, b.can_split "
				+ "FROM t_booking AS b "
				+ "INNER JOIN sys_region AS pu_r ON pu_r.region_id = b.pu_region_id "
				+ "INNER JOIN sys_suburb AS pu_sub ON pu_sub.region_id = b.pu_region_id AND pu_sub.suburb_id = b.pu_suburb_id "
				+ "INNER JOIN sys_street AS pu_st ON pu_st.region_id = b.pu_region_id AND pu_st.suburb_id = b.pu_suburb_id AND pu_st.street_id = b.pu_street_id "
				+ "LEFT OUTER JOIN sys_remark AS pu_rem ON pu_rem.remark_id = b.pu_remark_id "
				+ "LEFT OUTER JOIN sys_region AS dest_r ON dest_r.region_id = b.dest_region_id "
				+ "LEFT OUTER JOIN sys_suburb AS dest_sub ON dest_sub.region_id = b.dest_region_id AND dest_sub.suburb_id = b.dest_suburb_id "
				+ "LEFT OUTER JOIN sys_remark AS dest_rem ON dest_rem.remark_id = b.dest_remark_id "
				+ "WHERE booking_id = ? ";

		// The database is opened per call and closed at the end of this method, so each method
		// must open it again before using db.
		openDatabase();

		Cursor result = db.rawQuery(query,
				new String[] { String.valueOf(bookingID) });

		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		result.moveToFirst();

		CcnBooking booking = new CcnBooking(mContext);

		// Each row overwrites the same booking object, so if the joins ever produced several rows
		// the last one would win.
		while (result.isAfterLast() == false) {

			booking.bookingID = result.getLong(0);
			booking.status = Utilities.replaceNullWithEmptyString(result.getString(1));
			booking.statusText = Utilities.replaceNullWithEmptyString(result.getString(2));
			// Flags are written with Boolean.toString, and parseBoolean returns true only for
			// "true" in any letter case, so NULL or any other text reads as false.
			booking.isTerminated = Boolean.parseBoolean(result.getString(3));
			booking.bookerName = Utilities.replaceNullWithEmptyString(result.getString(4));
			booking.bookerPhoneNumber = Utilities.replaceNullWithEmptyString(result
					.getString(5));
			booking.isAsap = Boolean.parseBoolean(result.getString(6));
			booking.timeRequired = Utilities.replaceNullWithEmptyString(result
					.getString(7));

			/* Pickup location */
			booking.puLocation.streetNumber = Utilities.replaceNullWithEmptyString(result
					.getString(8));
			booking.puLocation.street.streetID = result.getInt(9);
			booking.puLocation.street.streetName = Utilities.replaceNullWithEmptyString(result
					.getString(10));
			booking.puLocation.suburb.suburbID = result.getInt(11);
			booking.puLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result
					.getString(12));
			booking.puLocation.region.regionID = result.getInt(13);
			booking.puLocation.region.regionName = Utilities.replaceNullWithEmptyString(result
					.getString(14));
			booking.puLocation.region.latitude = result.getDouble(15);
			booking.puLocation.region.longitude = result.getDouble(16);
			booking.puLocation.organisationName = Utilities.replaceNullWithEmptyString(result
					.getString(17));
			booking.puLocation.details.remarkID = result.getInt(18);
			booking.puLocation.details.remarkText = Utilities.replaceNullWithEmptyString(result
					.getString(19));

			/* Destination location */
			booking.destLocation.streetNumber = Utilities.replaceNullWithEmptyString(result
					.getString(20));
			booking.destLocation.street.streetID = result.getInt(21);
			// Always an empty string, because the query selects '' for this column.
			booking.destLocation.street.streetName = Utilities.replaceNullWithEmptyString(result
					.getString(22));
			booking.destLocation.suburb.suburbID = result.getInt(23);
			booking.destLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result
					.getString(24));
			booking.destLocation.region.regionID = result.getInt(25);
			booking.destLocation.region.regionName = Utilities.replaceNullWithEmptyString(result
					.getString(26));
			booking.destLocation.region.latitude = result.getDouble(27);
			booking.destLocation.region.longitude = result.getDouble(28);
			booking.destLocation.organisationName = Utilities.replaceNullWithEmptyString(result
					.getString(29));
			booking.destLocation.details.remarkID = result.getInt(30);
			booking.destLocation.details.remarkText = Utilities.replaceNullWithEmptyString(result
					.getString(31));
			
			booking.vehicleCategoryID = result.getInt(32);
			// The passenger count is a t_booking column (pax) but is kept on the pickup location
			// object.
			booking.puLocation.numberOfPassengers = result.getInt(33);
			booking.canSplit = Boolean.parseBoolean(result.getString(34));

			result.moveToNext();

		}

		// The cursor is closed before the database it reads from.
		result.close();
		db.close();

		LogHelper.Debug(mLogTag, "Got booking [" + bookingID + "]");

		return booking;

	}

	/**
	 * Runs the same select as getBooking without the id filter, newest booking id first, and
	 * builds one CcnBooking per row. The same INNER pickup joins leave out bookings whose pickup
	 * ids are missing from the sys_ tables, and an empty table gives an empty list.
	 */
	public ArrayList<CcnBooking> getAllBookings() {

		LogHelper.Debug(mLogTag, "Get all bookings");

		String query = "SELECT b.booking_id, b.status, b.status_text, b.is_terminated, "
				+ "b.contact_name, b.contact_number, "
				+ "b.is_asap, b.pu_datetime, "
				+ "b.pu_street_number, pu_st.street_id, pu_st.street_name, "
				+ "pu_sub.suburb_id, pu_sub.suburb_name, "
				+ "pu_r.region_id, pu_r.region_name, "
				+ "pu_r.latitude, pu_r.longitude, b.pu_business_name, pu_rem.remark_id, pu_rem.remark_text, "
				+ "b.dest_street_number, b.dest_street_id, '' AS dest_street_name, "
				+ "dest_sub.suburb_id, dest_sub.suburb_name, "
				+ "dest_r.region_id, dest_r.region_name, "
				+ "dest_r.latitude, dest_r.longitude, b.dest_business_name, dest_rem.remark_id, dest_rem.remark_text, "
				+ "b.car_type, b.pax, b.can_split "
				+ "FROM t_booking AS b "
				+ "INNER JOIN sys_region AS pu_r ON pu_r.region_id = b.pu_region_id "
				+ "INNER JOIN sys_suburb AS pu_sub ON pu_sub.region_id = b.pu_region_id AND pu_sub.suburb_id = b.pu_suburb_id "
				+ "INNER JOIN sys_street AS pu_st ON pu_st.region_id = b.pu_region_id AND pu_st.suburb_id = b.pu_suburb_id AND pu_st.street_id = b.pu_street_id "
				+ "LEFT OUTER JOIN sys_remark AS pu_rem ON pu_rem.remark_id = b.pu_remark_id "
				+ "LEFT OUTER JOIN sys_region AS dest_r ON dest_r.region_id = b.dest_region_id "
				+ "LEFT OUTER JOIN sys_suburb AS dest_sub ON dest_sub.region_id = b.dest_region_id AND dest_sub.suburb_id = b.dest_suburb_id "
				+ "LEFT OUTER JOIN sys_remark AS dest_rem ON dest_rem.remark_id = b.dest_remark_id "
				+ "ORDER BY b.booking_id DESC";

		openDatabase();

		// Null selection arguments are enough here because this query has no placeholders.
		Cursor result = db.rawQuery(query, null);

		result.moveToFirst();

		ArrayList<CcnBooking> bookings = new ArrayList<CcnBooking>();

		while (result.isAfterLast() == false) {

			// A new object per row is needed because the list keeps references, and reusing one
			// object would make every element hold the last row.
			CcnBooking booking = new CcnBooking(mContext);

			booking.bookingID = result.getLong(0);
			booking.status = Utilities.replaceNullWithEmptyString(result.getString(1));
			booking.statusText = Utilities.replaceNullWithEmptyString(result.getString(2));
			booking.isTerminated = Boolean.parseBoolean(result.getString(3));
			booking.bookerName = Utilities.replaceNullWithEmptyString(result.getString(4));
			booking.bookerPhoneNumber = Utilities.replaceNullWithEmptyString(result
					.getString(5));
			booking.isAsap = Boolean.parseBoolean(result.getString(6));
			booking.timeRequired = Utilities.replaceNullWithEmptyString(result
					.getString(7));

			/* Pickup location */
			booking.puLocation.streetNumber = Utilities.replaceNullWithEmptyString(result
					.getString(8));
			booking.puLocation.street.streetID = result.getInt(9);
			booking.puLocation.street.streetName = Utilities.replaceNullWithEmptyString(result
					.getString(10));
			booking.puLocation.suburb.suburbID = result.getInt(11);
			booking.puLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result
					.getString(12));
			booking.puLocation.region.regionID = result.getInt(13);
			booking.puLocation.region.regionName = Utilities.replaceNullWithEmptyString(result
					.getString(14));
			booking.puLocation.region.latitude = result.getDouble(15);
			booking.puLocation.region.longitude = result.getDouble(16);
			booking.puLocation.organisationName = Utilities.replaceNullWithEmptyString(result
					.getString(17));
			booking.puLocation.details.remarkID = result.getInt(18);
			booking.puLocation.details.remarkText = Utilities.replaceNullWithEmptyString(result
					.getString(19));

			/* Destination location */
			booking.destLocation.streetNumber = Utilities.replaceNullWithEmptyString(result
					.getString(20));
			booking.destLocation.street.streetID = result.getInt(21);
			booking.destLocation.street.streetName = Utilities.replaceNullWithEmptyString(result
					.getString(22));
			booking.destLocation.suburb.suburbID = result.getInt(23);
			booking.destLocation.suburb.suburbName = Utilities.replaceNullWithEmptyString(result
					.getString(24));
			booking.destLocation.region.regionID = result.getInt(25);
			booking.destLocation.region.regionName = Utilities.replaceNullWithEmptyString(result
					.getString(26));
			booking.destLocation.region.latitude = result.getDouble(27);
			booking.destLocation.region.longitude = result.getDouble(28);
			booking.destLocation.organisationName = Utilities.replaceNullWithEmptyString(result
					.getString(29));
			booking.destLocation.details.remarkID = result.getInt(30);
			booking.destLocation.details.remarkText = Utilities.replaceNullWithEmptyString(result
					.getString(31));
			
			
			booking.vehicleCategoryID = result.getInt(32);
			booking.puLocation.numberOfPassengers = result.getInt(33);
			booking.canSplit = Boolean.parseBoolean(result.getString(34));

			bookings.add(booking);
			result.moveToNext();

		}

		result.close();
		db.close();

		LogHelper.Debug(mLogTag, "Got [" + bookings.size() + "] bookings");

		return bookings;
	}

	/**
	 * Builds a lighter history list for one pickup region. Unlike the full reads, it joins neither
	 * sys_region nor sys_remark, and only the pickup suburb and street joins are INNER, so
	 * bookings missing those rows are skipped. Items are BookingHistoryItem objects but are typed
	 * as Object in the returned list, newest id first.
	 */
	public ArrayList<Object> getBookings(int regionID) {

		LogHelper.Debug(mLogTag, "Getting Bookings for region [" + regionID
				+ "]");

		String query = "SELECT b.booking_id, b.pu_street_number, "
				+ "pu_st.street_name, pu_sub.suburb_name, "
				+ "b.pu_region_id, b.is_asap, b.pu_datetime, dest_sub.suburb_name, "
				+ "b.status, b.is_terminated "
				+ "FROM t_booking AS b "
				+ "INNER JOIN sys_suburb AS pu_sub ON pu_sub.region_id = b.pu_region_id AND pu_sub.suburb_id = b.pu_suburb_id "
				+ "INNER JOIN sys_street AS pu_st ON pu_st.region_id = b.pu_region_id AND pu_st.suburb_id = b.pu_suburb_id AND pu_st.street_id = b.pu_street_id "
				+ "LEFT OUTER JOIN sys_suburb AS dest_sub ON dest_sub.region_id = b.dest_region_id AND dest_sub.suburb_id = b.dest_suburb_id "
				+ "WHERE b.pu_region_id = ? ORDER BY b.booking_id DESC ";

		openDatabase();

		Cursor result = db.rawQuery(query,
				new String[] { String.valueOf(regionID) });

		result.moveToFirst();

		ArrayList<Object> bookings = new ArrayList<Object>(0);

		while (result.isAfterLast() == false) {

			BookingHistoryItem booking = new BookingHistoryItem();
			booking.bookingID = result.getLong(0);
			booking.puStreetNumber = Utilities.replaceNullWithEmptyString(result
					.getString(1));
			booking.puStreetName = Utilities.replaceNullWithEmptyString(result
					.getString(2));
			booking.puSuburbName = Utilities.replaceNullWithEmptyString(result
					.getString(3));
			booking.regionID = result.getInt(4);
			booking.isAsap = Boolean.parseBoolean(result.getString(5));
			// The pickup time is turned into a date here, whereas the CcnBooking reads keep it as
			// the raw stored text.
			booking.puDateTime = Utilities.dateFromDBDateTime(result
					.getString(6));
			// This is null when the booking has no matching destination suburb, and it is then
			// stored as an empty string.
			booking.destSuburbName = Utilities.replaceNullWithEmptyString(result
					.getString(7));
			booking.status = Utilities.replaceNullWithEmptyString(result.getString(8));
			booking.isTerminated = Boolean.parseBoolean(result.getString(9));

			bookings.add(booking);

			result.moveToNext();
		}

		result.close();
		db.close();

		LogHelper.Debug(mLogTag, "Got [" + bookings.size() + "] bookings");

		return bookings;

	}

	/**
	 * Upserts by booking id: it checks for an existing row, then updates or inserts. Afterwards it
	 * records the pickup address in t_location only when no entry with the same street number,
	 * street, suburb and region exists; the destination address is never added. Each of these
	 * steps opens and closes the database on its own.
	 */
	public void saveBooking(CcnBooking booking) {
		
		boolean bookingExists = bookingExists(booking);
		
		if (bookingExists)
			updateBooking(booking);
		else
			createBooking(booking);
		
		boolean locExists = locationExists(booking.puLocation);
		
		if (!locExists)
			createLocation(booking.puLocation);
			
	}

	/**
	 * Returns true when at least one t_booking row has this booking id. Only the presence of a row
	 * is checked, and the selected value is never read.
	 */
	protected boolean bookingExists(CcnBooking booking) {

		LogHelper.Debug(mLogTag, "Checking if Booking [" + booking.bookingID
				+ "] exists");

		boolean bookingExists = false;

		String query = "SELECT booking_id FROM t_booking WHERE booking_id = ?";
		openDatabase();

		Cursor result = db.rawQuery(query,
				new String[] { Long.toString(booking.bookingID) });

		result.moveToFirst();

		if (result.isAfterLast() == false)
			bookingExists = true;

		result.close();
		db.close();

		LogHelper.Debug(mLogTag, "Booking check result is [" + bookingExists
				+ "]");

		return bookingExists;
	}

	/**
	 * Inserts a full booking row. The 23 placeholders are bound by position, so the argument array
	 * must follow the column list exactly; for example, pax is seventh in both and is taken from
	 * puLocation.numberOfPassengers. Remark ids are bound through Long.toString, and flags are
	 * bound as the text "true" or "false".
	 */
	protected void createBooking(CcnBooking booking) {
		
		LogHelper.Debug(mLogTag, "Inserting Booking [" + booking.bookingID + "]");
		String query = "INSERT INTO t_booking (" + "booking_id, "
				+ "status, " + "status_text, " + "is_terminated, "
				+ "contact_name, " + "contact_number, " + "pax, " + "is_asap, "
				+ "pu_datetime, " + "pu_street_number, " + "pu_street_id, "
				+ "pu_suburb_id, " + "pu_region_id, " + "pu_business_name, "
				+ "pu_remark_id, " + "dest_street_number, "
				+ "dest_street_id, " + "dest_suburb_id, " + "dest_region_id, "
				+ "dest_business_name, " + "dest_remark_id, " + "car_type, " + "can_split"
				+ ") " + "VALUES " + "(" + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
				+ ")";

		openDatabase();

		db.execSQL(query,
				new String[] { Long.toString(booking.bookingID),
								booking.status,
								booking.statusText,
								Boolean.toString(booking.isTerminated),
								booking.bookerName,
								booking.bookerPhoneNumber,
								Integer.toString(booking.puLocation.numberOfPassengers),
								Boolean.toString(booking.isAsap),
								booking.timeRequired,
								booking.puLocation.streetNumber,
								Integer.toString(booking.puLocation.street.streetID),
								Integer.toString(booking.puLocation.suburb.suburbID),
								Integer.toString(booking.puLocation.region.regionID),
								booking.puLocation.organisationName,
								Long.toString(booking.puLocation.details.remarkID),
								booking.destLocation.streetNumber,
								Integer.toString(booking.destLocation.street.streetID),
								Integer.toString(booking.destLocation.suburb.suburbID),
								Integer.toString(booking.destLocation.region.regionID),
								booking.destLocation.organisationName,
								Long.toString(booking.destLocation.details.remarkID),
								Integer.toString(booking.vehicleCategoryID),
								Boolean.toString(booking.canSplit)
				});

		db.close();

	}

	/**
	 * Overwrites every stored column except booking_id, which only selects the row: the 22 SET
	 * values come first and the id is the 23rd argument. If no row has that id, the UPDATE changes
	 * nothing, which is why saveBooking checks for the row first.
	 */
	protected void updateBooking(CcnBooking booking) {

		LogHelper.Debug(mLogTag, "Update booking [" + booking.bookingID + "]");

		String query = "UPDATE t_booking SET " + "status = ?, "
				+ "status_text = ?, " + "is_terminated = ?, "
				+ "contact_name = ?, " + "contact_number = ?, "
				+ "pu_street_number = ?, " + "pu_street_id = ?, "
				+ "pu_suburb_id = ?, " + "pu_region_id = ?, "
				+ "pu_business_name = ?, " + "pu_remark_id = ?, "
				+ "is_asap = ?, " + "pu_datetime = ?, "
				+ "dest_street_number = ?, " + "dest_street_id = ?, "
				+ "dest_suburb_id = ?, " + "dest_region_id = ?, "
				+ "dest_business_name = ?, " + "dest_remark_id = ?, "
				+ "car_type = ?, " + "pax = ?, " + "can_split = ? WHERE booking_id = ? ";

		openDatabase();

		db.execSQL(query,
				new String[] { booking.status, booking.statusText,
						Boolean.toString(booking.isTerminated),
						booking.bookerName, booking.bookerPhoneNumber,
						booking.puLocation.streetNumber,
						Integer.toString(booking.puLocation.street.streetID),
						Integer.toString(booking.puLocation.suburb.suburbID),
						Integer.toString(booking.puLocation.region.regionID),
						booking.puLocation.organisationName,
						Long.toString(booking.puLocation.details.remarkID),
						Boolean.toString(booking.isAsap), booking.timeRequired,
						booking.destLocation.streetNumber,
						Integer.toString(booking.destLocation.street.streetID),
						Integer.toString(booking.destLocation.suburb.suburbID),
						Integer.toString(booking.destLocation.region.regionID),
						booking.destLocation.organisationName,
						Long.toString(booking.destLocation.details.remarkID),
						Integer.toString(booking.vehicleCategoryID),
						Integer.toString(booking.puLocation.numberOfPassengers),
						Boolean.toString(booking.canSplit),
						Long.toString(booking.bookingID)
				});

		db.close();
	}
	
	/**
	 * Empties t_booking only; saved rows in t_location stay until deleteLocations is called.
	 */
	public void deleteBookings() {
		LogHelper.Debug(mLogTag, "Delete all bookings");
		
		String query = "DELETE FROM t_booking";
		
		openDatabase();
		
		db.execSQL(query);
		
		db.close();		
	}
	
	/**
	 * Matches only on the street number and the street, suburb and region ids, so the same address
	 * with a different business name counts as existing and is not saved again. The selected names
	 * are never read; only whether a row comes back matters, and the LEFT joins cannot filter out
	 * any t_location row.
	 */
	protected boolean locationExists(CcnLocation location) {
		
		LogHelper.Debug(mLogTag, "Checking location existance for [" + location.toString() + "]");
		
		boolean locationExists = false;
		
		String query = "SELECT l.business_name, st.street_name, sub.suburb_name FROM t_location AS l "
				+ "LEFT OUTER JOIN sys_street AS st ON st.region_id = l.region_id AND st.suburb_id = l.suburb_id AND st.street_id = l.street_id "
				+ "LEFT OUTER JOIN sys_suburb AS sub ON sub.region_id = l.region_id AND sub.suburb_id = l.suburb_id "
				+ "WHERE l.street_number = ? AND l.street_id = ? AND l.suburb_id = ? AND l.region_id = ? ";
				
		openDatabase();
		
		// The arguments follow the order of the four placeholders in the WHERE clause.
		Cursor result = db.rawQuery(query, new String[] { location.streetNumber, Integer.toString(location.street.streetID), Integer.toString(location.suburb.suburbID), Integer.toString(location.region.regionID) });
		
		result.moveToFirst();
		
		if (result.isAfterLast() == false)
			locationExists = true;
		
		result.close();
		db.close();
		
		LogHelper.Debug(mLogTag, "Location check result is [" + locationExists + "]");
		
		return locationExists;

	}
	
	/**
	 * Adds one t_location row from the location's business name and address ids. It does no
	 * duplicate check of its own, so callers go through locationExists first, as saveBooking does.
	 */
	protected void createLocation(CcnLocation location) {
		
		LogHelper.Debug(mLogTag, "Inserting location [" + location.toString() + "]");
		
		String query = "INSERT INTO t_location (business_name, street_number, street_id, suburb_id, region_id ) VALUES (?,?,?,?,?)";
		
		openDatabase();
		
		// The argument order must match the five columns named in the INSERT.
		db.execSQL(query, new String[] { location.organisationName, location.streetNumber, Integer.toString(location.street.streetID), Integer.toString(location.suburb.suburbID), Integer.toString(location.region.regionID) });

		db.close();
		
		LogHelper.Debug(mLogTag, "Location inserted");
		
	}

	/**
	 * Removes every saved location in every region and leaves t_booking untouched.
	 */
	public void deleteLocations() {
		
		LogHelper.Debug(mLogTag, "Deleting all locations");
		
		String query = "DELETE FROM t_location";
		
		openDatabase();
		
		db.execSQL(query);
		
		db.close();
		
		LogHelper.Debug(mLogTag, "All locations deleted");
		
	}

	/**
	 * Lists the saved locations for one region as LocationListItem objects typed as Object. The
	 * INNER joins skip any saved location whose street or suburb ids have no match in sys_street
	 * or sys_suburb. With no ORDER BY, the rows come back in whatever order SQLite returns them.
	 */
	public ArrayList<Object> getLocations(int regionID) {
		
		String query = "SELECT l.business_name, l.street_number, l.street_id, st.street_name, l.suburb_id, sub.suburb_name, l.region_id FROM t_location AS l "
				+ "INNER JOIN sys_street AS st ON st.region_id = l.region_id AND st.suburb_id = l.suburb_id AND st.street_id = l.street_id "
				+ "INNER JOIN sys_suburb AS sub ON sub.region_id = l.region_id AND sub.suburb_id = l.suburb_id "
				+ "WHERE l.region_id = ? ";
		
		openDatabase();
		
		Cursor result = db.rawQuery(query, new String[] { Integer.toString(regionID)});
		
		result.moveToFirst();
		
		ArrayList<Object> locations = new ArrayList<Object>(0);
		
		while (result.isAfterLast() == false) {
			
			LocationListItem location = new LocationListItem();
			
			location.businessName = Utilities.replaceNullWithEmptyString(result.getString(0));
			location.streetNumber = Utilities.replaceNullWithEmptyString(result.getString(1));
			
			// The street and suburb ids are read as strings rather than ints, and replaceNull is
			// given "0" as the replacement for a NULL id.
			location.streetID = Utilities.replaceNull(result.getString(2), "0");
			location.streetName = Utilities.replaceNullWithEmptyString(result.getString(3));
			location.suburbID = Utilities.replaceNull(result.getString(4), "0");
			location.suburbName = Utilities.replaceNullWithEmptyString(result.getString(5));

			location.regionID = result.getInt(6);
			
			locations.add(location);
			
			result.moveToNext();			
		}
		
		result.close();
		db.close();
		
		return locations;
		
	}
	
}
