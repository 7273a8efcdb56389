package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnError;

/**
 * Listener facility for receiving notification when static data synchronisation completes.
 */
public interface ISynchroniseStaticDataListener {
	
	/**
	 * Called upon completion of a static data synchronisation request
	 * @param errorResult Any error that may have occurred during the request, could be null
	 */
	public void staticDataSynchronised (CcnError errorResult);
	
}
