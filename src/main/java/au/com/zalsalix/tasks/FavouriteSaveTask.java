/*
 * Saves one favourite through FavouriteService.saveFavourite on a background thread. It hands the
 * result and the same favourite object to the listener on the UI thread.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IFavouriteSaveListener;
import au.com.zalsalix.service.FavouriteService;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.CcnFavourite;

public class FavouriteSaveTask extends AsyncTask<CcnFavourite, Void, CcnError> {

	private IFavouriteSaveListener mListener;
	private Context mContext;
	private CcnFavourite mFavourite;
	
	public FavouriteSaveTask(IFavouriteSaveListener listener){
		mContext = (Context)listener;
		mListener = listener;
	}
	
	@Override
	protected CcnError doInBackground(CcnFavourite... favourites) {
		CcnError serverError;
		
		try{
			// Stored before the service call, so the listener sees the favourite even when saving
			// fails. With no argument it stays null and FAVOURITE_SAVE_FAILED is returned.
			mFavourite = favourites[0];
			FavouriteService favouriteSvr = FavouriteService.getInstance(mContext);
			serverError = favouriteSvr.saveFavourite(mFavourite);
		}catch(Exception ex){
			LogHelper.Warn("zalsaLix", ex);
			serverError = new CcnError(Errors.FAVOURITE_SAVE_FAILED);
		}
		return serverError;
	}
	
    @Override
    public void onPostExecute(CcnError result) {
    	mListener.favouriteSaved(result, mFavourite);
    }
    
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
