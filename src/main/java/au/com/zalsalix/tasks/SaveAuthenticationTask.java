/*
 * Saves the user's details through AuthenticationService.saveUserDetails on a background thread.
 * It reports the result to the MyDetails caller on the UI thread.
 */
package au.com.zalsalix.tasks;

import android.os.AsyncTask;

import au.com.zalsalix.MyDetails;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.service.AuthenticationService;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnError;

public class SaveAuthenticationTask extends AsyncTask <CcnAuthentication, Void, CcnError> {
	
	private MyDetails mCaller;

	public SaveAuthenticationTask(MyDetails caller){
		// The caller serves both as the context for the service lookup and as the receiver of
		// contactSaved, so unlike the other tasks no cast is needed.
		mCaller = caller;
	}
	
	@Override
	protected CcnError doInBackground(CcnAuthentication... userDetails) {
		CcnError serverError;
		try{
			AuthenticationService authService = AuthenticationService
					.getInstance(mCaller);
			serverError = authService.saveUserDetails(userDetails[0]);
		}catch(Exception ex){
			// create error vo to indicate that there has been a problem
            serverError = new CcnError(Errors.SAVE_DETAILS_FAILED);
            LogHelper.Warn("zalsaLix", ex);
		}
		return serverError;
	}
	
    @Override
    protected void onPostExecute(CcnError result) {
		mCaller.contactSaved(result);
    }
    
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
