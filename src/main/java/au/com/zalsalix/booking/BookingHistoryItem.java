/*
 * Flattens a CcnBooking into the display fields of one booking history row and derives the strings
 * and flags the list adapter shows. The booking constructor copies pickup, destination, timing,
 * status and rebook data, while the no-argument one gives an "Undefined", non-terminated row. The
 * getters format those fields for display, and the helpers decide the active and alert states.
 */
package au.com.zalsalix.booking;

import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnBooking;

import java.util.GregorianCalendar;

public class BookingHistoryItem {

    public long bookingID;
    public String puStreetNumber, puStreetName, puSuburbName;
    public int regionID;
    public boolean isAsap;
    public GregorianCalendar puDateTime;
    public String destSuburbName;
    public String status;
    public boolean isTerminated;
    public boolean allowRebook;
    public String rebookText;
    
    /**
     * rebookText is left null here; a null puDateTime makes getTimeRequired show the ASAP text.
     */
    public BookingHistoryItem() {
        bookingID = 0;
        puStreetNumber = puStreetName = puSuburbName = "";
        regionID = 0;
        isAsap = true;
        puDateTime = null;
        destSuburbName = "";
        status = "Undefined";
        isTerminated = false;
        allowRebook = false;
    }

    /**
     * puLocation with its street, suburb and region, and destLocation with its suburb, must all be
     * non-null, or this throws.
     */
    public BookingHistoryItem(CcnBooking booking){
        bookingID = booking.bookingID;
        puStreetNumber = booking.puLocation.streetNumber;
        puStreetName = booking.puLocation.street.toString();
        puSuburbName = booking.puLocation.suburb.toString();
        regionID = booking.puLocation.region.regionID;
        isAsap = booking.isAsap;
        // If the stored time string yields null, getTimeRequired shows the ASAP text.
        puDateTime = Utilities.dateFromDBDateTime(booking.timeRequired);
        destSuburbName = booking.destLocation.suburb.toString();
        status = booking.status;
        isTerminated = booking.isTerminated;
        allowRebook = booking.allowRebook;
        rebookText = booking.rebookText;
    }
    
    /* Properties */
    
    public String getBookingID() { return "# " + bookingID; }
    public String getTimeRequired() { 
        
        // isAsap is not consulted; only whether puDateTime is null picks the ASAP text over the
        // formatted date.
        return (puDateTime != null) ? Utilities.dateFormat(puDateTime, Utilities.DATETIME_DISPLAY_FORMAT) : Utilities.DATE_TIME_ASAP;
    }
    public String getPickupAddress() { return Utilities.stringConcat(puStreetNumber, puStreetName, puSuburbName, " "); }
    public String getDestinationAddress() { 
        // A zero-length suburb gives "Going To As Directed", while "Carlton" gives "Going To
        // Carlton".
        return (Utilities.getStringLength(destSuburbName) == 0) ? "Going To As Directed" : "Going To " + destSuburbName;
    }
    
    
    /* Helpers */
    
    // Is booking currently active
    public boolean isActiveBooking() {  
        // A default item, status "Undefined", is never active; status must be non-null.
        return (!status.equalsIgnoreCase("Undefined") && !isTerminated);
    }

    // Are there any alerts
    public boolean isBookingAlert() { 
        // Case-insensitive: "PRINTED" counts too, and allowRebook alone also raises an alert.
        return (status.equalsIgnoreCase("Printed") || allowRebook);
    }

    
    @Override
    public String toString() {
        // Two lines, pickup address above the destination text.
        return getPickupAddress() + "\n" + getDestinationAddress();
    }
}
