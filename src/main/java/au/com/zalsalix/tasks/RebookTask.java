/*
 * Rebooks an existing booking on a background thread. A fresh CcnBooking is built from the context
 * and passed, with the old booking, to BookingService.rebook. On the UI thread the result and the
 * new booking go to the listener.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IRebookListener;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

public class RebookTask extends AsyncTask<CcnBooking, Void, CcnError> {

	private Context mContext;
	private IRebookListener mListenerObj;
	private CcnBooking mOldBooking = null;
	private CcnBooking mNewBooking = null;
	
	public RebookTask(IRebookListener callerObj){
		mListenerObj = callerObj;
		mContext = (Context)callerObj;
	}
	
	@Override
	protected CcnError doInBackground(CcnBooking... params) {
		CcnError serverError;
		
		try{
			mOldBooking = params[0];
			LogHelper.Info("zalsaLix", "About to rebook BookingID [" 
					+ mOldBooking.bookingID + "]");
			BookingService bkService = BookingService.getInstance(mContext);
			mNewBooking = new CcnBooking(mContext);
			
			serverError = bkService.rebook(mOldBooking, mNewBooking);
			// A zero bookingID is only logged as an error here. The returned result is not
			// changed, so a success result still reaches the listener as success.
			if(!serverError.isSuccess() || 0L == mNewBooking.bookingID){
				LogHelper.Info("zalsaLix", "Error occured [" + 
						serverError.errorMessage + "]");
			}
			else{
				LogHelper.Info("zalsaLix", "Rebook completed successfully");
			}
		}catch(Exception ex){
			serverError = new CcnError(Errors.BOOKING_REBOOK_FAILED);
			LogHelper.Warn("zalsaLix", ex);
		}
		return serverError;
	}
	
    @Override
    protected void onPostExecute(CcnError result) {
    	LogHelper.Info("zalsaLix", "Rebook executed with " 
 				+ (result.isSuccess() ? "positive" : "negative") + " result and " +
 				(mNewBooking == null ? "null" : "not null") + " booking");
    	
    	// mNewBooking is null only if something threw before it was created, such as an empty
    	// argument array.
    	mListenerObj.rebooked(result, mNewBooking);
    }
    
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
