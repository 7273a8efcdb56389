/*
 * Requests a fare estimate from FareEstimatorService on a background thread. On the UI thread it
 * gives the listener both the service's error object and the estimated amount.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IEstimateFareListener;
import au.com.zalsalix.service.FareEstimatorService;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.FareEstimatorData;

public class EstimateFareTask extends AsyncTask <FareEstimatorData, Void, CcnError> {
	
	private Context mListenerContext;
	private IEstimateFareListener mListenerObj;
	private double mEstimatedFare;
	
	public EstimateFareTask(IEstimateFareListener callerObj){
		mListenerObj = callerObj;
		mListenerContext = (Context)callerObj;
	}
	
	@Override
	protected CcnError doInBackground(FareEstimatorData... feDataParam) {
		CcnError serverError;
		try{
			FareEstimatorService fes = FareEstimatorService.getInstance(
					mListenerContext);
			mEstimatedFare = fes.getFareEstimate(feDataParam[0]);
			// The error is read from the service after the estimate call, since getFareEstimate
			// returns only the amount.
			serverError = fes.getError();
		}catch(Exception ex){
			// If anything throws before the assignment above, mEstimatedFare keeps its default 0.0
			// and is still passed on.
			serverError = new CcnError(Errors.ESTIMATE_FAILED);
			LogHelper.Warn("zalsaLix", ex);
		}
		return serverError;
	}

	@Override
	protected void onPostExecute(CcnError result) {
		mListenerObj.displayFareEstimate(result, mEstimatedFare);
	}
	
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
