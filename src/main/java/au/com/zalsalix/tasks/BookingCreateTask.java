/*
 * Submits one new booking through BookingService.makeBooking on a background thread. On the UI
 * thread it gives the listener the result together with the same booking it was given.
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

public class BookingCreateTask extends AsyncTask<CcnBooking, Void, CcnError> {
	
	private IBookingStatusUpdateListener mListener;
	private Context mContext;
	private CcnBooking mBooking;
	
	public BookingCreateTask(IBookingStatusUpdateListener listener){
		// The listener doubles as the Context for the service lookup, so a listener that is not a
		// Context throws ClassCastException here.
		mContext = (Context)listener;
		mListener = listener;
	}

	@Override
	protected CcnError doInBackground(CcnBooking... bookings) {
		CcnError ccnServEr = null;
		try{
			mBooking = bookings[0];
			BookingService bkServ = BookingService.getInstance(mContext);
			ccnServEr = bkServ.makeBooking(mBooking);
		}catch(Exception ex){
			// Any failure, including an empty argument array, becomes BOOKING_FAILED.
			ccnServEr = new CcnError(Errors.BOOKING_FAILED);
			LogHelper.Warn("zalsaLix", ex);
		}
		return ccnServEr;
	}
	
	@Override
	protected void onPostExecute(CcnError ccnServErrRet) {
		mListener.bookingStatusUpdated(ccnServErrRet, mBooking);
	}
	
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
