/*
 * Refreshes the status of every stored booking that is not yet terminated. doInBackground reads
 * all bookings from BookingDAO and asks BookingService for each status in turn. onPostExecute
 * hands the listener the last result and the full list, terminated bookings included.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.dao.BookingDAO;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IBookingStatusSyncListener;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

import java.util.ArrayList;

public class BookingStatusSyncTask extends AsyncTask<Void, Void, CcnError> {
	
	private IBookingStatusSyncListener mListener;
	private Context mContext;
	private ArrayList<CcnBooking> mAllBookings;
	
	public BookingStatusSyncTask(IBookingStatusSyncListener caller){
		mListener = caller;
		mContext = (Context)mListener;
	}

	@Override
	protected CcnError doInBackground(Void... params) {
		CcnError ccnServEr = null;
		
		try{
			BookingService bkService = BookingService.getInstance(mContext);
			BookingDAO bkDao = BookingDAO.getInstance(mContext);
			
			mAllBookings = bkDao.getAllBookings();
			// Default result, returned as it is when the list is empty or every booking is
			// terminated.
			ccnServEr = new CcnError();
			for(CcnBooking booking : mAllBookings){
				if(!booking.isTerminated){
					LogHelper.Info("zalsaLix", "Getting status for booking [" + booking.bookingID + "]");
					ccnServEr = bkService.getBookingStatus(booking);
					if(!ccnServEr.isSuccess()){
						// Stops at the first failed lookup, so later bookings keep their old
						// status and that failure is what the listener sees.
						break;
					}
				}
			}
		}catch(Exception ex){
			// If getAllBookings itself throws, the listener receives a null list.
			ccnServEr = new CcnError(Errors.BOOKING_STATUS_CHECK_FAILED);
			LogHelper.Error("zalsaLix", ex);
		}
		return ccnServEr;
	}
	
	@Override
	protected void onPostExecute(CcnError ccnServEr) {
		mListener.bookingStatusSyncComplete(ccnServEr, mAllBookings);
	}
	
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
