/*
 * Pulls the booking list from BookingService.getBookings on a background thread. Only the
 * resulting error object goes to the listener on the UI thread; the bookings themselves are not
 * passed back.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IBookingSyncListener;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnError;

public class BookingsSyncTask extends AsyncTask<Void, Void, CcnError> {

	private BookingService mService;
	private IBookingSyncListener mListener;
	protected Context mContext;
	
	public BookingsSyncTask(IBookingSyncListener callerObj){
		mListener = callerObj;
		
		// the calling object must also be a Context
		mContext = (Context)callerObj;
	}
	
	@Override
	protected CcnError doInBackground(Void... params) {
		CcnError ccnServerError;
		try{
			mService = BookingService.getInstance(mContext);
			ccnServerError = mService.getBookings();
		}catch(Exception ex){
			// Any exception from the lookup or the sync becomes BOOKING_SYNC_FAILED and is logged
			// as a warning.
			ccnServerError = new CcnError(Errors.BOOKING_SYNC_FAILED);
			LogHelper.Warn("zalsaLix", ex);
		}
		return ccnServerError;
	}
	
	@Override
	protected void onPostExecute(CcnError result) {
		mListener.bookingSyncComplete(result);
	}
	
	/**
	 * Compares the AsyncTask status, so it is true from execute until onPostExecute has returned.
	 */
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}
}
