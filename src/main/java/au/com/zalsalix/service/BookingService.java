/*
 * Sends booking requests to the web service and keeps the local booking tables in step with the
 * replies. Each method builds a RemoterRequest and sends it. Only when the returned CcnError is a
 * success does it read the booking data from the response and save it through BookingDAO. The
 * error object is always returned to the caller. getBookings replaces the whole local set, while
 * the other calls save or update one booking. The service is a single shared instance whose
 * context is replaced on every getInstance call.
 */
package au.com.zalsalix.service;

import android.content.Context;

import au.com.zalsalix.dao.BookingDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.vo.CcnAttribute;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnContact;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.CcnLocation;

import org.ksoap2.serialization.SoapObject;

/**
 * Simple controller. 
 * This handles all actions from the activtity with the web-service
 *
 */
public class BookingService extends Remoter {
    public static BookingService mInstance;

	public static BookingService getInstance(Context context){
		if(mInstance == null) {
			mInstance = new BookingService();
		}
		// Reassigned on each call, so DAO calls use the most recent caller's context.
		mInstance.mContext = context;
		return mInstance;
	}
    
	/**
	 *  Make a request online and store the BookingID
	 */
	public CcnError makeBooking(CcnBooking booking) {
		
		/// Check that the booking is valid
		CcnError error = null;
		// An invalid booking is never sent, and the error carries the booking's own validation
		// message.
		if(!booking.isValid()){
			error = new CcnError(Errors.BOOKING_DETAILS_INVALID,booking.getError());
		}
		// Do the valid booking
		else {	
			// Create request
			RemoterRequest request = new RemoterRequest("CreateBooking");

			// Add parameters
			request.addProperty("Booking", booking);
			request.addEnvelope();
			// Maps each complex type in the booking to its class so that the nested attributes,
			// locations and contacts are serialized as typed elements.
			request.addMapping("http://ccnbookingservice.ccnetwork.com.au","Booking", CcnBooking.class);
			request.addMapping("http://ccnbookingservice.ccnetwork.com.au","BookingAttributes", CcnAttribute.class);
			request.addMapping("http://ccnbookingservice.ccnetwork.com.au","Locations", CcnLocation.class);
			request.addMapping("http://ccnbookingservice.ccnetwork.com.au","Contacts", CcnContact.class);

			// Send request
			RemoterResponse result = sendRequest(request);
			error = result.error;

			// Check for error, send message if appropriate
			if (error.isSuccess()) {
				// Store the booking ID
				booking.bookingID = Long.parseLong(result.getPropertySafelyAsString("BookingID","0"));
				LogHelper.Info("zalsaLix", "Got new booking ID [" + booking.bookingID + "]");
				// A success reply with an ID of 0 or less is turned into BOOKING_FAILED, and
				// nothing is saved.
				if (booking.bookingID > 0) {
					// Save the booking locally
					BookingDAO dao = BookingDAO.getInstance(mContext);
					dao.saveBooking(booking);
				} else {
					// No booking ID
					error = new CcnError(Errors.BOOKING_FAILED);
				}
			}
		}

		return error;
	}
	
	public CcnError getBookingStatus(CcnBooking booking) {
		// Create request
		RemoterRequest request = new RemoterRequest("GetBookingStatus");
		request.addProperty("BookingID", booking.bookingID);
		request.addEnvelope();

		// Send request
		RemoterResponse result = sendRequest(request);
		CcnError error = result.error;
	
		// Check for error, send message if appropriate
		if (error.isSuccess()) {
			BookingDAO dao = BookingDAO.getInstance(mContext);
			SoapObject bkgStatus = result.getProperty("BookingStatus");
			// The status is merged into the caller's booking object before saving, so the caller
			// also sees the new status.
			booking.addBookingStatus(bkgStatus);
			dao.saveBooking(booking);
		}
		return error;
}
	
	public CcnError getBooking(long bookingID, CcnBooking booking) throws Exception{
		// Create request
		RemoterRequest request = new RemoterRequest("GetBooking");
		request.addProperty("BookingID", bookingID);
		request.addEnvelope();
		
		// Send request
		RemoterResponse result = sendRequest(request);
		CcnError error = result.error;
		
		// Check for error, send message if appropriate
		if (error.isSuccess()) {
			
			// Convert into bookings
			SoapObject bkRes = result.getProperty("Bookings");
			// Every returned entry is applied to the same booking object, so each later entry's
			// details are added on top of the earlier ones.
			for(int i = 0; i < bkRes.getPropertyCount(); i++) {
				SoapObject b = (SoapObject)bkRes.getProperty(i);
				long bkgID = Long.parseLong(b.getPropertySafelyAsString("BookingID","0"));
				SoapObject bkg = (SoapObject)b.getProperty("Booking");
				booking.addBookingDetails(mContext, bkgID, bkg);
				if (b.hasProperty("BookingStatus")){
					SoapObject bkgStatus = (SoapObject)b.getProperty("BookingStatus");
					booking.addBookingStatus(bkgStatus);
				}
			}
			
			// Save the booking into the database
			BookingDAO bkDao = new BookingDAO(mContext);
			bkDao.saveBooking(booking);
		}
		
		return error;
	}
	
	/**
	 *  Rebook an existing booking - this is like a recall
	 * @throws Exception
	 */
	public CcnError rebook(CcnBooking booking, CcnBooking newBooking) throws Exception{
		
		// Create request
		RemoterRequest request = new RemoterRequest("Rebook");
		// Only the original booking's ID is sent, and the original object is not changed here.
		request.addProperty("BookingID", booking.bookingID);
		request.addProperty("AgentName", "Android");
		request.addEnvelope();
		
		// Send request
		RemoterResponse result = sendRequest(request);
		CcnError error = result.error;
		
		// Check for error, send message if appropriate
		if (error.isSuccess()) {
			
			// Convert into bookings
			BookingDAO dao = BookingDAO.getInstance(mContext);
			SoapObject bkRes = result.getProperty("Bookings");
			// Only the first returned entry is read; the new booking takes its ID and details from
			// it.
			SoapObject b = (SoapObject)bkRes.getProperty(0);
			long bkgID = Long.parseLong(b.getPropertySafelyAsString("BookingID","0"));
			LogHelper.Info("zalsaLix", "Got BookingID ["+bkgID+"]");

			SoapObject bkg = (SoapObject)b.getProperty("Booking");
			newBooking.addBookingDetails(mContext, bkgID, bkg);
						
			if (b.hasProperty("BookingStatus")){
				SoapObject bkgStatus = (SoapObject)b.getProperty("BookingStatus");
				newBooking.addBookingStatus(bkgStatus);
			}
			// Save the new booking locally
			dao.saveBooking(newBooking);
		}
		
		return error;
	}
	
	/**
	 *  Cancel an existing booking 
	 */
	public CcnError cancelBooking(CcnBooking booking){

		// Create request
		RemoterRequest request = new RemoterRequest("CancelBooking");
		
		// Add parameters
		request.addProperty("BookingID", booking.bookingID);
		request.addProperty("CancelAgent", "Android");
		request.addEnvelope();
		
		// Send request
		RemoterResponse result = sendRequest(request);
    	CcnError error = result.error; 
		
    	// Check for error, send message if appropriate
        if(error.isSuccess()) {
        	// Re-save the booking
        	BookingDAO dao = BookingDAO.getInstance(mContext);
        	// The booking object is saved exactly as passed in; this method changes none of its
        	// fields.
        	dao.saveBooking(booking);
        }
        
        return error;
	}

	/**
	 *  Get the recent bookings into the database
	 * @throws Exception
	 */
	public CcnError getBookings() throws Exception{
		// The maximum number of recent bookings to request, read from the locally synchronised
		// parameters.
		int countLimit = ParameterDAO.getInstance(mContext).getParameterValueInteger("booking_count_limit");
        
		// Create request
		RemoterRequest request = new RemoterRequest("GetBookings");
		request.addProperty("CountLimit", countLimit);
		request.addEnvelope();
		
		// Send request
		RemoterResponse result = sendRequest(request);
		CcnError error = result.error;
		
		// Check for error, send message if appropriate
		if (error.isSuccess()) {
			
			// Delete all stored bookings and locations
			BookingDAO dao = BookingDAO.getInstance(mContext);
			// Bookings and locations are cleared only after a successful reply and then rebuilt
			// from the response, so the tables hold exactly the returned bookings. A failed call
			// keeps the old data.
			dao.deleteBookings();
			dao.deleteLocations();
			
			// Convert into bookings
			SoapObject bkRes = result.getProperty("Bookings");
			for(int i = 0; i < bkRes.getPropertyCount(); i++){
				SoapObject bk = (SoapObject)bkRes.getProperty(i);
				// Creates a new booking object per entry, unlike getBooking, which fills a single
				// object.
				CcnBooking booking = new CcnBooking(mContext);
				long bkgID = Long.parseLong(bk.getPropertySafelyAsString("BookingID","0"));
				SoapObject bkg = (SoapObject)bk.getProperty("Booking");
				booking.addBookingDetails(mContext,bkgID,bkg);
				
				if (bk.hasProperty("BookingStatus")){
					SoapObject bkgStatus = (SoapObject)bk.getProperty("BookingStatus");
					booking.addBookingStatus(bkgStatus);
				}
				
				dao.saveBooking(booking);
			}
		}
		return error;
	}
}
