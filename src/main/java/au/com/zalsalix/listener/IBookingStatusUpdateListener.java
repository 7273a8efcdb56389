package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

/**
 * Listener facility for receiving the latest status of a single booking queried from the CCN.
 */
public interface IBookingStatusUpdateListener {
		
	/**
	 * Called upon completion of a booking status query from the CCN
	 * @param errorResult Any error that may have occurred while updating the status
	 * @param currentStatus The result of the booking status update, the latest status of the booking
	 */
	public void bookingStatusUpdated (CcnError errorResult, CcnBooking currentStatus);
	
}
