package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnError;

/**
 * Listener facility for receiving a fare estimate, or an error, from a third party source.
 */
public interface IEstimateFareListener {
	
	/**
	 * Called upon completion of a fare estimate request from a third party source
	 * @param errorResult Any error that may have occurred during the request
	 * @param estimateFare The fare estimate returned from the third party source
	 */
	public void displayFareEstimate (CcnError errorResult, double estimateFare);
	
}
