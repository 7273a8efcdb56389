/*
 * Searches points of interest in one region on a background thread with POIService.searchPOIs. It
 * returns the list and the service's error to the listener on the UI thread. The search text must
 * be set with setSearchText before execute. execute needs two Integer arguments, which are passed
 * to the service as they are. After each run the service's search type is copied back onto the
 * task.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.ISearchPointOfInterestListener;
import au.com.zalsalix.pointofinterest.PointOfInterestListItem;
import au.com.zalsalix.service.POIService;
import au.com.zalsalix.vo.CcnError;

import java.util.ArrayList;

public class SearchPointOfInterestTask extends AsyncTask<Integer, Void, CcnError> {
	
	private ISearchPointOfInterestListener mListener;
	private ArrayList<PointOfInterestListItem> mSearchResults;
	private Context mContext;
	private POIService mService;
	private String mSearchText;
	private String mSearchType;
	private int mRegionID;
	
	public SearchPointOfInterestTask(ISearchPointOfInterestListener poiListener, int regionID){
		mContext = (Context)poiListener;
		mListener = poiListener;
		mService = POIService.getInstance(mContext);

		// get SearchType from this Task..this way we can change SearchText and it will retain the Search Type
		mService.mSearchType = getmSearchType();
		mRegionID = regionID;
	}
	
	@Override
	protected CcnError doInBackground(Integer... params) {
		CcnError error;
		try{
			// Fewer than two arguments throws here and is reported as POI_SEARCH_FAILED.
			mSearchResults = mService.searchPOIs(mRegionID, mSearchText, params[0], params[1]);
			error = mService.getError();
		}catch(Exception ex){
			error = new CcnError(Errors.POI_SEARCH_FAILED);
			LogHelper.Warn("zalsaLix", ex);
		}
		return error;
	}
	
	@Override
	protected void onPostExecute(CcnError result){
		// pass the calculated SearchType back to the Task for re-use
		setSearchType(mService.mSearchType);
		mListener.searchResultsReturned(result, mSearchResults);
	}

	public String getmSearchText() {
		return mSearchText;
	}

	public void setSearchText(String searchText) {
		this.mSearchText = searchText;
	}

	public String getmSearchType() {
		return mSearchType;
	}

	public void setSearchType(String searchType) {
		this.mSearchType = searchType;
	}
	
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}

}
