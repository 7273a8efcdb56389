package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

/**
 * Listener facility for receiving the booking that results from a rebooking request.
 */
public interface IRebookListener {
	
	/**
	 * Called upon completion of a rebooking booking status action
	 * @param errorResult Any error that may have occurred while rebooking
	 * @param rebookResult The result of the rebooking
	 */
	public void rebooked (CcnError errorResult, CcnBooking rebookResult);
	
}
