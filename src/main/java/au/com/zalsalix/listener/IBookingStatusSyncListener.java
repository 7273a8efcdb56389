package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

import java.util.ArrayList;

/**
 * Listener facility for receiving booking status synchronisation results, with the updated status
 * of each booking.
 */
public interface IBookingStatusSyncListener {
	
	/**
	 * Called upon completion of a booking status synchronisation request, will 
	 * contain the updated status for each booking
	 * @param errorResult Any error that may have occurred during the synchronisation
	 * @param bookingStatusResults The booking status results to display on the client
	 */
	public void bookingStatusSyncComplete (CcnError errorResult,
			ArrayList<CcnBooking> bookingStatusResults);
	
}
