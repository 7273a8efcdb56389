package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnError;

/**
 * Listener facility for receiving notification when the data store has been created
 *
 */
public interface ICreateDatabaseListener {

	/**
	 * Called upon completion of creating the data store
	 * @param errorResult Any error that may have occurred during the request
	 */
	public void databaseCreationComplete (CcnError errorResult);
	
}
