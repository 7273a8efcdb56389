/*
 * Fetches the current status of one booking through BookingService.getBookingStatus on a
 * background thread. It passes the result and that same booking object to the listener on the UI
 * thread.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IBookingStatusUpdateListener;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

public class BookingStatusUpdateTask extends AsyncTask<CcnBooking, Void, CcnError> {
	
	private IBookingStatusUpdateListener mListener;
	private Context mContext;
	private CcnBooking mBooking;
	
	public BookingStatusUpdateTask(IBookingStatusUpdateListener listener){
		mContext = (Context)listener;
		mListener = listener;
	}

	@Override
	protected CcnError doInBackground(CcnBooking... bookings) {
		CcnError ccnServEr = null;
		try{
			BookingService bkServ = BookingService.getInstance(mContext);
			// Assigned after the service lookup, so if getInstance throws, the listener gets a
			// null booking along with BOOKING_STATUS_CHECK_FAILED.
			mBooking = bookings[0];
			ccnServEr = bkServ.getBookingStatus(mBooking);
		}catch(Exception ex){
			ccnServEr = new CcnError(Errors.BOOKING_STATUS_CHECK_FAILED);
			LogHelper.Warn("zalsaLix", ex);
		}
		return ccnServEr;
	}
	
	@Override
	protected void onPostExecute(CcnError ccnServErrRet) {
		mListener.bookingStatusUpdated(ccnServErrRet, mBooking);
	}
	
	/**
	 * True from execute until the result has been delivered; false before execute and once
	 * finished.
	 */
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
