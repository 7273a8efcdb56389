package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnError;

/**
 * Listener facility for receiving notification when booking synchronisation completes.
 */
public interface IBookingSyncListener {
	
	/**
	 * Called upon booking synchronisation completion, will contain any error that occured during
	 * the process or null if no error occurred.
	 * @param errorResult Any error that may have occurred during the synchronisation, could be null
	 */
	public void bookingSyncComplete (CcnError errorResult);
	
}
