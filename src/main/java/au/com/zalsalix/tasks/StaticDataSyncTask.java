/*
 * Runs AuthenticationService.synchronsieStaticData on a background thread. It passes the resulting
 * error object to the listener on the UI thread.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.ISynchroniseStaticDataListener;
import au.com.zalsalix.service.AuthenticationService;
import au.com.zalsalix.vo.CcnError;

public class StaticDataSyncTask extends AsyncTask<Void, Void, CcnError> {
		
	private ISynchroniseStaticDataListener mListenerObj;
	private Context mListenerContext;
	
	public StaticDataSyncTask(ISynchroniseStaticDataListener listener){
		mListenerObj = listener;
		// Throws ClassCastException if the listener is not also a Context, since the service
		// lookup needs one.
		mListenerContext = (Context)listener;
	}
	
	@Override
	protected CcnError doInBackground(Void... nothing) {
		CcnError serverError;
		try{
			LogHelper.Info("zalsaLix", "Synchronising static data");
			AuthenticationService authServ = AuthenticationService.getInstance(mListenerContext);
			serverError = authServ.synchronsieStaticData();
		}catch(Exception ex){
			LogHelper.Warn("zalsaLix", ex);
			// Any exception is logged as a warning and reported as SYNC_FAILED.
			serverError = new CcnError(Errors.SYNC_FAILED);
		}
		return serverError;
	}

	@Override
	protected void onPostExecute(CcnError result) {
		mListenerObj.staticDataSynchronised(result);
	}

	public boolean isRunning(){
		// True from execute until onPostExecute has run; false while pending and once finished.
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
