/*
 * Deletes one favourite, identified by the first string argument, through
 * FavouriteService.deleteFavourite on a background thread. It then reports the result to the
 * caller on the UI thread.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IFavouriteDeleteListener;
import au.com.zalsalix.service.FavouriteService;
import au.com.zalsalix.vo.CcnError;

public class FavouriteDeleteTask extends AsyncTask<String, Void, CcnError> {
	
	public IFavouriteDeleteListener mCaller;
	public Context mContext;
	private FavouriteService mService;
	
	public FavouriteDeleteTask(IFavouriteDeleteListener caller){
		mCaller = caller;
		// Throws ClassCastException if the caller is not also a Context.
		mContext = (Context)mCaller;
	}
	
	@Override
	protected CcnError doInBackground(String... params) {
		CcnError serverError;
		try{
			mService = FavouriteService.getInstance(mContext);
			serverError = mService.deleteFavourite(params[0]);
		}catch(Exception ex){
			// An empty argument array or any service exception becomes FAVOURITE_DELETE_FAILED.
			serverError = new CcnError(Errors.FAVOURITE_DELETE_FAILED);
			LogHelper.Warn("zalsaLix", ex);
		}
		return serverError;
	}
	
    @Override
    protected void onPostExecute(CcnError result) {
    	mCaller.favouriteDeleted(result);
    }
    
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
