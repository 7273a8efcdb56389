package au.com.zalsalix.map;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.LogHelper;

import com.google.android.maps.GeoPoint;

/**
 * Task for looking up geo-coding request
 *
 */
public class GeocodeLookupTask  extends AsyncTask <Void, Void, GeoPoint> {
	
	private IMapGeocoderListener mCaller;
	private GeoPoint mGeoPoint;
	
	/**
	 * Must be set before the task executes, since the background step passes it to the geo-coder.
	 */
	public Context mContext;
	
	/**
	 * Constructor for creating the geo-coded lookup task
	 * @param caller The caller that instantiated this task
	 */
	public GeocodeLookupTask (IMapGeocoderListener caller) {
		mCaller = caller;
		mGeoPoint = null;
	}
	
	/**
	 * Called when the task starts, gets the location name from the caller,
	 * then calls the DirectGeocoder to determine a coordinate from it
	 * @return The geo-code found, if available
	 */
	protected synchronized GeoPoint doInBackground (Void...args) {
		// Any failure is logged and leaves the point null, so the caller is still called back in
		// onPostExecute.
		try {
			String locationName = mCaller.getLocationName();
			
			mGeoPoint = DirectGeocoder.geocode(locationName, mContext);
			
		}catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
		}
		
		return mGeoPoint;
	}
	
	/**
	 * Called when the task has completed processing, will set the geo-code returned
	 * in the background call on the caller
	 * @param result The results from the background task completing
	 */
	protected void onPostExecute (GeoPoint result) {
		// The field holds the same value that doInBackground returned as result.
		mCaller.setLocationPoint(mGeoPoint);
	}
	
}
