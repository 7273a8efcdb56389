/*
 * Fetches the favourites through FavouriteService.getFavourites on a background thread. Only the
 * resulting error object goes to the caller on the UI thread.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IFavouriteSyncListener;
import au.com.zalsalix.service.FavouriteService;
import au.com.zalsalix.vo.CcnError;

public class FavouritesSyncTask extends AsyncTask<Void, Void, CcnError> {

	private FavouriteService mService;
	private IFavouriteSyncListener mCaller;
	private Context mContext;
	
	public FavouritesSyncTask(IFavouriteSyncListener callerObj){
		mCaller = callerObj;
		// Throws ClassCastException if the caller is not also a Context.
		mContext = (Context)callerObj;
	}
	
	@Override
	protected CcnError doInBackground(Void... params) {
		CcnError serverError;
		try{
			mService = FavouriteService.getInstance(mContext);
			serverError = mService.getFavourites();
		}catch(Exception ex){
			// Failures map to the generic SYNC_FAILED code, which StaticDataSyncTask also returns.
			serverError = new CcnError(Errors.SYNC_FAILED);
			LogHelper.Warn("zalsaLix", ex);
		}
		return serverError;
	}
	
    @Override
    protected void onPostExecute(CcnError result) {
    	mCaller.favouriteSyncComplete(result);
    }
    
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
