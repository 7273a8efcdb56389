/*
 * Cancels one booking on a background thread and reports back on the UI thread. doInBackground
 * sends a cancelled, terminated copy of the booking to BookingService.cancelBooking. onPostExecute
 * passes the result to the listener, with the copy if the cancel succeeded or the original booking
 * if not. The listener must also be a Context.
 */
package au.com.zalsalix.tasks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IBookingStatusUpdateListener;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

public class BookingCancelTask extends AsyncTask<CcnBooking, Void, CcnError> {
	
	private IBookingStatusUpdateListener mListener;
	private Context mContext;
	private CcnBooking mBooking;
	
	public BookingCancelTask(IBookingStatusUpdateListener listener){
		mContext = (Context)listener;
		mListener = listener;
	}

	@Override
	protected CcnError doInBackground(CcnBooking... bookings) {
		CcnError ccnServEr = null;
		try{
			// Set first so that any later failure still reports the original booking. An empty
			// argument array throws here and yields BOOKING_CANCEL_FAILED with a null booking.
			mBooking = bookings[0];
			BookingService bkServ = BookingService.getInstance(mContext);
			// tmpBooking is a copy, so the caller's booking changes only when the cancel succeeds.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The copy is made through serialization, so CcnBooking and all its fields must be
			// Serializable; if they are not, the caught exception skips the service call.
			new ObjectOutputStream(bytes).writeObject(mBooking);
			CcnBooking tmpBooking = (CcnBooking) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			// set the cancelled status..
			tmpBooking.status = "Cancelled";
			tmpBooking.statusText = "Cancelled";
			tmpBooking.isTerminated = true;
	        tmpBooking.carNumber = "";
	        // Fixed coordinates replace the car position on the copy before it is sent.
	        tmpBooking.carLatitude = -33.907602;
	        tmpBooking.carLongitude = 151.200657;
			
			ccnServEr = bkServ.cancelBooking(tmpBooking);
			if(ccnServEr.isSuccess()){
				mBooking = tmpBooking;
			}
		}catch(Exception ex){
			ccnServEr = new CcnError(Errors.BOOKING_CANCEL_FAILED);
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
