package au.com.zalsalix.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.dao.PointOfInterestDAO;

import java.util.List;

/**
 * Process-wide singleton of feature flags read from the parameter table. The public fields keep
 * their values until loadPermissions runs again.
 */
public class CcnFeaturePermissions
{
	// parameter names - these come from the database
	private static final boolean DEFAULT_PERMISSION = false;
	/**
	 * Each key must match a stored parameter name exactly. If a value is changed, that feature
	 * falls back to the default.
	 */
	private static final String PARAM_CAN_BOOK_FAVOURITES = "can_book_favourite";
	private static final String PARAM_CAN_BOOK_LANDMARKS = "can_book_landmark";
	private static final String PARAM_CAN_BOOK_PREVIOUS_LOCATIONS = "can_book_previous_location";
	private static final String PARAM_CAN_BOOK_MAP = "can_book_map";
	private static final String PARAM_CAN_BOOK = "can_book";
	private static final String PARAM_VIEW_HISTORY = "can_view_history";
	private static final String PARAM_ESTIMATE_FAIR = "can_estimate_fair";
	private static final String PARAM_MAKE_CALL = "can_make_call";
	private static final String PARAM_CHECK_STATUS = "can_check_status";
	private static final String PARAM_CANCEL_BOOKING = "can_cancel_booking";
	private static final String PARAM_FIND_RANK = "can_find_rank";
	private static final String PARAM_VIEW_TAXI_LOCATION = "can_view_taxi_location";
	private static final String PARAM_CAN_BOOK_ADDRESS_BOOK = "can_book_address_book";
	private static final String PARAM_CAN_BOOK_ADDRESS = "can_book_address";
	private static final String PARAM_SEARCH_LANDMARKS = "can_search_landmarks";
	private static final String PARAM_CAN_REQUEST_PUSH_NOTIFICATIONS = "can_request_push_notifications";
	
	// the context
	private Context mContext = null;
	
	// our instance reference
	private static CcnFeaturePermissions mInstance = null;
	
	// permission variables
	public boolean canMakeBooking;
	public boolean canRequestPushNotifications;
	public boolean canViewBookingHistory;
	public boolean canEstimateFair;
	public boolean canMakeCall;
	public boolean canCheckStatus;
	public boolean canCancelBooking;
	
	public boolean canFindRank;
	public boolean canViewTaxiLocation;
	public boolean canSearchLandmarks;
	
	public boolean canBookFavourites;
	public boolean canBookLandmarks;
	public boolean canBookPreviousLocations;
	public boolean canBookAddressBook;
	public boolean canBookAddress;
	public boolean canBookMap;
	
	/**
	 * Static method used to get the instance to this class
	 * 
	 * @param context the current context
	 * @return instance to our permissions class
	 */
	public static CcnFeaturePermissions getInstance(Context context)
	{
		// The context from the first call is kept for the life of the process. Contexts passed by
		// later callers are ignored.
		if (null == mInstance)
		{
			mInstance = new CcnFeaturePermissions(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Constructor - load our permissions
	 * 
	 * @param context the current context
	 */
	private CcnFeaturePermissions(Context context)
	{
		mContext = context;
		// The first getInstance call reads the database.
		loadPermissions();
	}
	
	/**
	 * Loads our permission values from the database.
	 */
	public void loadPermissions()
	{
		// get access to the database
		ParameterDAO paramDao = ParameterDAO.getInstance(mContext);
		
		// main permissions
		canMakeBooking = paramDao.getParameterValueBoolean(PARAM_CAN_BOOK, DEFAULT_PERMISSION);
		// Every lookup passes DEFAULT_PERMISSION (false) as the fallback, so a feature stays off
		// unless its parameter grants it.
		canViewBookingHistory = paramDao.getParameterValueBoolean(PARAM_VIEW_HISTORY, DEFAULT_PERMISSION);
		canEstimateFair = paramDao.getParameterValueBoolean(PARAM_ESTIMATE_FAIR, DEFAULT_PERMISSION);
		canMakeCall = paramDao.getParameterValueBoolean(PARAM_MAKE_CALL, DEFAULT_PERMISSION);
		canCheckStatus = paramDao.getParameterValueBoolean(PARAM_CHECK_STATUS, DEFAULT_PERMISSION);
		canCancelBooking = paramDao.getParameterValueBoolean(PARAM_CANCEL_BOOKING, DEFAULT_PERMISSION);
		canViewTaxiLocation = paramDao.getParameterValueBoolean(PARAM_VIEW_TAXI_LOCATION, DEFAULT_PERMISSION);
		canFindRank = paramDao.getParameterValueBoolean(PARAM_FIND_RANK, DEFAULT_PERMISSION);
		canSearchLandmarks = paramDao.getParameterValueBoolean(PARAM_SEARCH_LANDMARKS, DEFAULT_PERMISSION);

		// re-use permissions
		canBookMap = paramDao.getParameterValueBoolean(PARAM_CAN_BOOK_MAP, DEFAULT_PERMISSION);
		canBookFavourites = paramDao.getParameterValueBoolean(PARAM_CAN_BOOK_FAVOURITES, DEFAULT_PERMISSION);
		canBookLandmarks = paramDao.getParameterValueBoolean(PARAM_CAN_BOOK_LANDMARKS, DEFAULT_PERMISSION);
		canBookPreviousLocations = paramDao.getParameterValueBoolean(PARAM_CAN_BOOK_PREVIOUS_LOCATIONS, DEFAULT_PERMISSION);
		canBookAddressBook = paramDao.getParameterValueBoolean(PARAM_CAN_BOOK_ADDRESS_BOOK, DEFAULT_PERMISSION);
		canBookAddress = paramDao.getParameterValueBoolean(PARAM_CAN_BOOK_ADDRESS, DEFAULT_PERMISSION);
		// Loaded with the booking flags, but it is also read by supportsAvancedSettings.
		canRequestPushNotifications = paramDao.getParameterValueBoolean(PARAM_CAN_REQUEST_PUSH_NOTIFICATIONS, DEFAULT_PERMISSION);
	}

	/**
	 * Checks if the region specified by the regionID contains any POI
	 * 
	 * @param regionID the region to check in
	 * 
	 * @return flag indicating status
	 */
	public boolean hasPointsOfInterest(int regionID)
	{
		PointOfInterestDAO dao = PointOfInterestDAO.getInstance(mContext);
		// Loads every point of interest in the region just to test whether there are any.
		List<Object> poi = dao.getPointsOfInterest(regionID);

		// we have poi if 1 or more records found
		return (poi.size() > 0);
	}
	
	/**
	 * Checks if we support more than one region
	 *  
	 * @return flag indicating status
	 */
	public boolean hasMultipleRegions()
	{
		LocationDAO locDao = LocationDAO.getInstance(mContext);
		List<CcnRegion> allRegions = locDao.getRegions(true);
		
		// Zero regions or one region both count as not multiple.
		return (allRegions.size() > 1);
	}
	
	/**
	 * Checks if any advanced settings are supported, i.e. multiple regions
	 * or push notifications
	 */
	public boolean supportsAvancedSettings()
	{
		// hasMultipleRegions queries the database on each call, while the push flag is the cached
		// value.
		return (hasMultipleRegions() || canRequestPushNotifications);
	}
	
	/**
	 * Helper to determine if we have a phone
	 */
	public boolean isPhoneEnabled()
	{
		// Reports only whether the device has telephony hardware, not whether calls can be placed
		// right now.
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	/**
	 * Helper to determine if we have a gps device and it is enabled
	 */
	public boolean isGpsEnabled()
	{
		PackageManager pm = mContext.getPackageManager();
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		
		// Both must hold: the device has location hardware and the GPS provider is switched on.
		// Network location alone returns false.
		return (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)
				&& lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}
}
