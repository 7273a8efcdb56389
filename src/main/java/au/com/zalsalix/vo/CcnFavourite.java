/*
 * Holds a saved trip: an ID and name, a vehicle category, a split flag, comments, and a pickup and
 * a destination CcnLocation. It is built either empty with default locations or from a SoapObject
 * whose Locations children replace those defaults. It exposes six indexed properties to ksoap2,
 * sending the locations as one vector. isValid checks the name and the pickup address, and
 * toBooking turns the trip into a CcnBooking. The four KvmSerializable methods share the index
 * order 0 to 5.
 */
package au.com.zalsalix.vo;

import android.content.Context;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class CcnFavourite implements Serializable, KvmSerializable {
	public int vehicleCategoryID; public boolean canSplit; public String comments; public  CcnLocation puLocation ; public  CcnLocation destLocation ;	
	private String mError; public int _id; public long favouriteID; public String favouriteName;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Pickup is sequence 1 and destination sequence 2, which matches the sequence test in
	 * setProperty. comments stays null here.
	 */
	public CcnFavourite() {
		mError = "";
		_id = 0;
		favouriteID = 0;
		favouriteName = "";
		puLocation = new CcnLocation((short)1, true);
		destLocation = new CcnLocation((short)2, false);
		vehicleCategoryID = 0;
		canSplit = true;
	}
	
	@SuppressWarnings("unchecked")
	public CcnFavourite(Context c, SoapObject favouriteObj) throws Exception {
				
		// Runs the default constructor first, so both locations exist even when the SOAP object
		// has no Locations.
		this();
		
		favouriteID = Utilities.parsePropertyLong("FavouriteID", favouriteObj, 0);
		
		favouriteName = Utilities.parsePropertyString("FavouriteName", favouriteObj);		
				
		vehicleCategoryID = Utilities.parsePropertyInt("VehicleCategoryID", favouriteObj, 0);

		canSplit = Utilities.parsePropertyBoolean("CanSplit", favouriteObj, true);
			
		comments = Utilities.parsePropertyString("Comments", favouriteObj, "");
		LogHelper.Info("zalsaLix", "Got favourite [" + favouriteName +" (" + favouriteID + ")] with vehicle category ["+ vehicleCategoryID + "], can split [" + canSplit + "] and comments [" + comments + "]");																
		
		// Each child is routed by its IsPickup flag, and when several children share a kind the
		// last one wins. A child with sequence number 0 makes CcnLocation throw, which aborts the
		// whole favourite.
		if (favouriteObj.hasProperty("Locations")) {			
			
			SoapObject locations = (SoapObject)favouriteObj.getProperty("Locations");
			
			for (int i=0; i< locations.getPropertyCount(); i++) {
				SoapObject locationObj = (SoapObject)locations.getProperty(i);
				CcnLocation location = new CcnLocation(c, locationObj); 
				if (location.isPickup) {
					puLocation = location;
				} else {
					destLocation = location;
				}
			}
		}
		
	}

	@Override
	public int getPropertyCount() {
		return 6;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
		switch (index) {
		
		case 0:
			info.name = "FavouriteID";
			info.type = PropertyInfo.LONG_CLASS;
			break;
		case 1:
			info.name = "FavouriteName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "VehicleCategoryID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 3:
			info.name = "CanSplit";
			info.type = PropertyInfo.BOOLEAN_CLASS;
			break;
		case 4:
			info.name = "Comments";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 5:
			// Declares Locations as a list whose elements are CcnLocation objects named
			// CcnBookingLocation.
			PropertyInfo piLoc = new PropertyInfo();
			piLoc.name = "CcnBookingLocation";
			piLoc.type = CcnLocation.class;
			info.elementType = piLoc;
			info.name = "Locations";
			break;
		}
		
	}

	@Override
	public Object getProperty(int index) {
		Object o = "";
		
		switch (index) {
		case 0:
			o = favouriteID;
			break;
		case 1:
			o = favouriteName;
			break;
		case 2:
			o = vehicleCategoryID;
			break;
		case 3:
			o = canSplit;
			break;
		case 4:
			o = comments;
			break;
		case 5:
			Vector<CcnLocation> locations = new Vector<CcnLocation>();
			locations.addElement(puLocation);
			// The destination is sent only when its suburb ID is non-zero, so a favourite with no
			// chosen destination is sent with just the pickup.
			if (destLocation.suburb.suburbID != 0) {
				locations.addElement(destLocation);
			}
			o = locations;
			break;
		}
		
		return o;
				
	}

	@Override
	public void setProperty(int index, Object value) {
		
		switch (index) {
		case 0:
			favouriteID = Long.parseLong(value.toString());
			break;
		case 1:
			favouriteName = value.toString();
			break;
		case 2:
			vehicleCategoryID = Integer.parseInt(value.toString());
			break;
		case 3:
			canSplit = Boolean.parseBoolean(value.toString());
			break;
		case 4:
			comments = value.toString();
			break;
		case 5:
			// Incoming locations are routed by sequence number, not by IsPickup: sequence 1
			// becomes the pickup and any other number becomes the destination.
			for (CcnLocation loc : (Vector<CcnLocation>)value) {
				if (1 == loc.sequenceNumber)		
					puLocation = loc;				
				else 				
					destLocation = loc;				
			}
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public boolean isValid() {
		
		boolean valid = true;
		// Each message is prefixed with blank lines and the result is trimmed, so a single error
		// has no leading newlines and two errors are separated by a blank line.
		mError = "";
		if (!Utilities.stringNotEmpty(favouriteName)) {			
			valid=false;
			mError += "\n\nFavourite Name Required";
		}
		// The pickup needs a non-empty street number and positive street and suburb IDs. The
		// destination is not checked.
		if (!Utilities.stringNotEmpty(puLocation.streetNumber)
				|| puLocation.street.streetID <= 0
				|| puLocation.suburb.suburbID <= 0) {			
			valid=false;		
			mError += "\n\nPickup Street Number, Name and Suburb Must Be Provided";
		}
		
		mError = mError.trim();	
		
		return valid;
	}
	
	/**
	 * Returns the text from the last isValid call, which is empty before any call.
	 */
	public String getError() {
		return mError;
	}

	/**
	 * Copies the trip fields into a new booking; the name and ID are not carried over. Both
	 * locations are shared by reference, so editing the booking's locations also changes this
	 * favourite.
	 */
	public CcnBooking toBooking(Context c) {
		
		CcnBooking booking = new CcnBooking(c);
		booking.puLocation = this.puLocation;
		booking.destLocation = this.destLocation;
		booking.vehicleCategoryID = this.vehicleCategoryID;		
		booking.canSplit = this.canSplit;
		booking.comments = this.comments;
		
		return booking;
	}

}
