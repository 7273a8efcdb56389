package au.com.zalsalix.map;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.GoogleStandardAddress;
import au.com.zalsalix.lib.LogHelper;

/**
 * Background task that reverse geo-codes the caller's current location point and hands the address
 * back in onPostExecute.
 */
public class ReverseGeocodeLookupTask extends AsyncTask
	<Void, Void, GoogleStandardAddress> {
	
	private Context mContext;
	private int mCurrentRegionID;
	private IMapEventListener mCaller;
	
	/**
	 * Starts as an empty address, so a null location point or a failure still returns a non-null
	 * result.
	 */
	private GoogleStandardAddress mAddress =
		new GoogleStandardAddress();

	/**
	 * A task that can be executed to perform the conversion to a reverse geo-coded
	 * location in a background thread
	 * @param currentRegionID The region of this current location
	 * @param clr The caller referencing this task
	 */
	public ReverseGeocodeLookupTask (int currentRegionID, 
			IMapEventListener clr) {
		// The caller must also be a Context, otherwise this cast throws ClassCastException.
		mContext = (Context)clr;		
		mCaller = clr;
		mCurrentRegionID = currentRegionID;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	public void onPreExecute() {

	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	protected GoogleStandardAddress doInBackground(Void... args) {
		try {		
			if(mCaller.getCurrentLocationPoint() != null) {
				LogHelper.Info("zalsaLix", "Attempting to reverse geo-code location");
				mAddress = 
					ReverseGeocoder.reverseGeocode(mCurrentRegionID,
						mCaller.getCurrentLocationPoint(), mContext);
			}			
		}catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
		}
    	
		return mAddress;		
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	protected void onPostExecute(GoogleStandardAddress result) {		
		mCaller.setCurrentAddress(result);		
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	public void onCancelled() {
		
	}	

	/**
	 * Check if the task has started
	 * @return Whether or not the task is running on background thread
	 */
	public boolean isRunning() {
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}
	
}
