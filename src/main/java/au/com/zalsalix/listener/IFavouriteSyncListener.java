package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnError;

/**
 * Listener facility for receiving notification of favourite synchronisation results from the schedule
 * booking manager
 *
 */
public interface IFavouriteSyncListener {
	
	/**
	 * Called upon completion of a synchronisation request.  The result will be passed in after
	 * the CCN queries the CarVS for its entries
	 * @param errorResult Any error that may have occurred during the synchronisation
	 */
	public void favouriteSyncComplete (CcnError errorResult);

}
