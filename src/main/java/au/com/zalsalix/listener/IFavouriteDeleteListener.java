package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnError;

/**
 * Listener facility for receiving notification of delete favourite results from the schedule manager
 *
 */
public interface IFavouriteDeleteListener {

	/**
	 * Called upon completion of a delete favourite request
	 * @param errorResult Any error that may have occurred during the deletion
	 */
	public void favouriteDeleted (CcnError errorResult);
	
}
