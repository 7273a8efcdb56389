package au.com.zalsalix.listener;

import au.com.zalsalix.pointofinterest.PointOfInterestListItem;
import au.com.zalsalix.vo.CcnError;

import java.util.ArrayList;

/**
 * Listener facility for receiving point of interest search results, or any error from the search.
 */
public interface ISearchPointOfInterestListener {

	/**
	 * Called upon completion of a POI search
	 * @param errorResult Any error that may have occurred during the search
	 * @param results The POI search results
	 */
	public void searchResultsReturned (CcnError errorResult,
			ArrayList<PointOfInterestListItem> results);
	
}
