/*
 * Carries a vehicle booking both ways between the app and a SOAP service. The constructor sets
 * request defaults and looks up the fleet for the active region; addBookingDetails and
 * addBookingStatus then fill fields from SoapObject responses. The KvmSerializable methods expose
 * fifteen request properties, with the account, the attribute vector and the location vector as
 * nested objects. isValid checks the contact, pickup and passenger fields before sending and
 * leaves its messages for getError.
 */
package au.com.zalsalix.vo;

import android.content.Context;

import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

@SuppressWarnings("unchecked")
public class CcnBooking implements Serializable, KvmSerializable
{
	/**
	 * Magic number to identify this object across the JVM
	 */
	private static final long serialVersionUID = 1L;
	public long bookingID;
	public String bookerName;
	public String bookerPhoneNumber;
	public boolean isAsap;
	public String timeRequired;
	public int fleetID;
	public int vehicleCategoryID;
	public String comments;
	public String creationAgent;
	public long sourceBookingID;
	public boolean canSplit;
	
	/**
	 * Stays null unless a response carries an account name or number or setProperty assigns one;
	 * in that case property 12 is sent as null.
	 */
	public CcnAccount account;
	/**
	 * Created lazily by addAttribute, so it is null until the first non-zero attribute is added.
	 */
	public Vector<CcnAttribute> bookingAttributes;
	public CcnLocation destLocation;
	public CcnLocation puLocation;

	public String pbsDriverAuthority;
	public String pbsVehicleRegistration;
	
	public String status;
	public String statusText;
	public String statusTime;
	public boolean allowRebook;
	public String rebookText;
	public boolean isTerminated;
	public String carNumber;
	/**
	 * Both stay 0 when no vehicle position is known; getCarGeoPoint treats either one being 0.0 as
	 * no position.
	 */
	public double carLatitude;
	public double carLongitude;
	
	/**
	 * Holds the messages from the last isValid call, separated by blank lines.
	 */
	protected String mError = "";
	public int _id = 0;
	public boolean isLandmark = false;
	
	private int getFleet(Context c)
	{
		// The active_region parameter and its region's fleet must already be stored, because the
		// constructor calls this for each new booking.
		int currentRegionID = ParameterDAO.getInstance(c).getParameterValueInteger("active_region");
        LocationDAO locDao = LocationDAO.getInstance(c);
        return locDao.getRegionFleet(currentRegionID);
	}
	
	public CcnBooking(Context c)
	{
		this.bookingID = 0;
		this.isAsap = true;
		this.fleetID = this.getFleet(c);
		this.vehicleCategoryID = 0;
		this.creationAgent = "Android";
		this.canSplit = true;
		this.puLocation = new CcnLocation((short)1, true);
		this.destLocation = new CcnLocation((short)2, false);
		this.status = "Undefined";
		this.statusText = "Not Available";
		this.isTerminated = false;
		this.allowRebook = false;
		this.rebookText = "";
		this.carNumber = "";
		this.carLatitude = 0;
		this.carLongitude = 0;
	}

	/**
	 * Throws on malformed content: a nested value that is not a SoapObject causes a
	 * ClassCastException.
	 */
	public void addBookingDetails(Context c, long bkgID, SoapObject bookingObj) throws Exception
	{
		this.bookingID = bkgID;
		
		this.bookerName = Utilities.parsePropertyString("BookerName", bookingObj);
		this.bookerPhoneNumber = Utilities.parsePropertyString("BookerPhoneNumber", bookingObj, "");
		this.isAsap = Utilities.parsePropertyBoolean("IsAsap", bookingObj, true);
		this.timeRequired = Utilities.parsePropertyString("TimeRequired", bookingObj);
		this.fleetID = Utilities.parsePropertyInt("FleetID", bookingObj, this.fleetID);
		this.vehicleCategoryID = Utilities.parsePropertyInt("VehicleCategoryID", bookingObj, 0);
		this.canSplit = Utilities.parsePropertyBoolean("CanSplit", bookingObj, true);
		this.comments = Utilities.parsePropertyString("Comments", bookingObj, "");
		this.creationAgent = Utilities.parsePropertyString("CreationAgent", bookingObj);
		this.pbsDriverAuthority = Utilities.parsePropertyString("PbsDriverAuthority", bookingObj);
		this.pbsVehicleRegistration = Utilities.parsePropertyString("PbsVehicleRegistration", bookingObj);
		
		LogHelper.Info("zalsaLix", "Got booking [" + this.bookingID + "] for booker [" + this.bookerName + "] with phone number [" + this.bookerPhoneNumber + "]");

		int i;
		int attid;
		if (bookingObj.hasProperty("BookingAttributes"))
		{
			SoapObject bkAttributes = (SoapObject) bookingObj.getProperty("BookingAttributes");
			for (i=0; i<bkAttributes.getPropertyCount(); i++)
			{
				SoapObject bkAtt = (SoapObject) bkAttributes.getProperty(i);
				// A missing AttributeID yields "0", which addAttribute discards, so the entry adds
				// nothing; non-numeric text throws and aborts the parse.
				attid = Integer.parseInt(bkAtt.getPropertySafelyAsString("AttributeID", "0"));
				this.addAttribute(new CcnAttribute(attid));
			}
		}

		if (bookingObj.hasProperty("Account"))
		{
			SoapObject bkAcc = (SoapObject) bookingObj.getProperty("Account");
			String accName = Utilities.parsePropertyString("AccountName", bkAcc);
			String accNumber = Utilities.parsePropertyString("AccountNumber", bkAcc, "");
			// An account is attached only if the name or the number has text; an Account element
			// with both empty leaves account null.
			if (Utilities.getStringLength(accName) > 0 || Utilities.getStringLength(accNumber) > 0)
			{
				this.account = new CcnAccount();
				this.account.accountName = accName;
				this.account.accountNumber = accNumber;
				this.account.accountReference = Utilities.parsePropertyString("AccountReference", bkAcc, "");
			}
		}

		// Extract the locations in the booking
		if (bookingObj.hasProperty("Locations"))
		{
			SoapObject locations = (SoapObject) bookingObj.getProperty("Locations");
			for (i=0; i<locations.getPropertyCount(); i++)
			{
				SoapObject locationObj = (SoapObject) locations.getProperty(i);
				CcnLocation location = new CcnLocation(c, locationObj);
				// Each non-pickup location overwrites destLocation, so when there are several, the
				// last one in the response is kept.
				if (location.isPickup)
					this.puLocation = location;
				else
					this.destLocation = location;
			}
		}
	}
	
	public void addBookingStatus(SoapObject bkgStatus)
	{
		this.status = Utilities.parsePropertyString("Status", bkgStatus, "Undefined");
		this.statusText = Utilities.parsePropertyString("StatusText", bkgStatus);
		this.statusTime = Utilities.parsePropertyString("StatusTime", bkgStatus);
		this.allowRebook = Utilities.parsePropertyBoolean("AllowRebook", bkgStatus, false);
		this.rebookText = Utilities.parsePropertyString("RebookText", bkgStatus);
		this.isTerminated = Utilities.parsePropertyBoolean("IsTerminated", bkgStatus, false);
		this.carNumber = Utilities.parsePropertyString("VehicleNumber", bkgStatus, "0");
        this.carLatitude = Utilities.parsePropertyDouble("VehicleLatitude", bkgStatus, 0);
        this.carLongitude = Utilities.parsePropertyDouble("VehicleLongitude", bkgStatus, 0);
	}
	
	public void addAttribute(CcnAttribute att)
	{
		// Null attributes and ID 0 are skipped, so an attribute with ID 0 is never sent.
		if (att != null && 0 != att.attributeID)
		{
			if (this.bookingAttributes == null)
				this.bookingAttributes = new Vector<CcnAttribute>();
			this.bookingAttributes.addElement(att);
		}
	}

    public GeoPoint getCarGeoPoint()
    {
    	// Returns null unless both coordinates are non-zero; a latitude of 0.0 gives null with any
    	// longitude.
    	if (0.0 != this.carLatitude && 0.0 != this.carLongitude)
    		return Utilities.parseGeoPoint(this.carLatitude, this.carLongitude);
    	else
    		return null;
    }

	public Object getProperty(int index) 
	{
		// Unknown indices return an empty string; bookingID and the status fields are not among
		// the fifteen properties, so they are never sent.
		Object o = "";
		switch( index )
		{
		case 0:
			o = this.isAsap;
			break;
		case 1:
			o = this.timeRequired;
			break;
		case 2:
			o = this.fleetID;
			break;
		case 3:
			o = this.vehicleCategoryID;
			break;
		case 4:
			o = this.canSplit;
			break;
		case 5:
			o = this.comments;
			break;
		case 6:
			o = this.sourceBookingID;
			break;
		case 7:
			o = this.bookerName;
			break;
		case 8:
			o = this.bookerPhoneNumber;
			break;
		case 9:
			o = this.pbsDriverAuthority;
			break;
		case 10:
			o = this.pbsVehicleRegistration;
			break;
		case 11:
			o = this.creationAgent;
			break;
		case 12:
			o = this.account;
			break;
		case 13:
			o = this.bookingAttributes;
			break;
		case 14:
			Vector<CcnLocation> locations = new Vector<CcnLocation>();
			locations.addElement(this.puLocation);
			// The pickup is always sent, the destination only when its suburb ID is non-zero, so
			// an empty destination is left out of the request.
			if (0 != this.destLocation.suburb.suburbID)
				locations.addElement(this.destLocation);
			o = locations;
			break;
		}

		return o;
	}

	public int getPropertyCount()
	{
		// Must equal the number of cases in getProperty, getPropertyInfo and setProperty (indices
		// 0 to 14), which ksoap2 walks in order.
		return 15;
	}

	public void getPropertyInfo( int index, Hashtable properties, PropertyInfo info )
	{
		switch( index )
		{
		case 0:
			info.name = "IsAsap";
			info.type = PropertyInfo.BOOLEAN_CLASS;
			break;
		case 1:
			info.name = "TimeRequired";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "FleetID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 3:
			info.name = "VehicleCategoryID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 4:
			info.name = "CanSplit";
			info.type = PropertyInfo.BOOLEAN_CLASS;
			break;
		case 5:
			info.name = "Comments";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 6:
			info.name = "SourceBookingID";
			info.type = PropertyInfo.LONG_CLASS;
			break;
		case 7:
			info.name = "BookerName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 8:
			info.name = "BookerPhoneNumber";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 9:
			info.name = "PbsDriverAuthority";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 10:
			info.name = "PbsVehicleRegistration";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 11:
			info.name = "CreationAgent";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 12:
			info.name = "Account";
			info.type = CcnAccount.class;
			break;
		case 13:
			// The vector properties set only an element name and class, so each attribute is
			// written as a CcnAttribute element inside BookingAttributes.
			PropertyInfo piAtt = new PropertyInfo();
			piAtt.name = "CcnAttribute";
			piAtt.type = CcnAttribute.class;
			info.elementType = piAtt;
			info.name = "BookingAttributes";
			break;
		case 14:
			PropertyInfo piLoc = new PropertyInfo();
			piLoc.name = "CcnBookingLocation";
			piLoc.type = CcnLocation.class;
			info.elementType = piLoc;
			info.name = "Locations";
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value)
	{
		switch( index )
		{
		case 0:
			// Boolean.parseBoolean gives false for any text other than true, ignoring case.
			this.isAsap = Boolean.parseBoolean(value.toString());
			break;
		case 1:
			this.timeRequired = value.toString();
			break;
		case 2:
			// Numeric cases throw NumberFormatException on non-numeric text, and every case except
			// 12 and 13 dereferences the value, so null must not be passed to them.
			this.fleetID = Integer.parseInt(value.toString());
			break;
		case 3:
			this.vehicleCategoryID = Integer.parseInt(value.toString());
			break;
		case 4:
			this.canSplit = Boolean.parseBoolean(value.toString());
			break;
		case 5:
			this.comments = value.toString();
			break;
		case 6:
			this.sourceBookingID = Long.parseLong(value.toString());
			break;
		case 7:
			this.bookerName = value.toString();
			break;
		case 8:
			this.bookerPhoneNumber = value.toString();
			break;
		case 9:
			this.pbsDriverAuthority = value.toString();
			break;
		case 10:
			this.pbsVehicleRegistration = value.toString();
			break;
		case 11:
			this.creationAgent = value.toString();
			break;
		case 12:
			if (value != null)
				this.account = (CcnAccount) value;
			else
				this.account = null; 
			break;
		case 13:
			if (value != null) {
				this.bookingAttributes = (Vector<CcnAttribute>) value; }
			else {
				this.bookingAttributes = null; }
			break;
		case 14:
			// A location with sequence number 1 becomes the pickup and every other one the
			// destination, so the last non-pickup location wins.
			Vector<CcnLocation> locations = (Vector<CcnLocation>) value;
			for (CcnLocation loc : locations)
			{
				if (1 == loc.sequenceNumber)
					this.puLocation = loc;
				else
					this.destLocation = loc;
			}
			break;
		}
	}
	
	public String getError()
	{
		return mError;
	}
	
	public boolean isValid()
	{
		boolean valid = true;
		// Each message is appended after two newlines and the result is trimmed at the end: a
		// missing name and phone give Contact Name Required, a blank line, then Contact Phone
		// Required.
		mError = "";
		
		if (!Utilities.stringNotEmpty(this.bookerName))
		{
			valid = false;
			mError += "\n\nContact Name Required";
		}

		if (!Utilities.stringNotEmpty(this.bookerPhoneNumber))
		{
			valid = false;
			mError += "\n\nContact Phone Required";
		}
		
		// Landmark bookings skip this check; other bookings need street number text plus non-zero
		// street and suburb IDs.
		if (!isLandmark && (!Utilities.stringNotEmpty(this.puLocation.streetNumber) || 0 == this.puLocation.street.streetID  || 0 == this.puLocation.suburb.suburbID  ))
		{
			valid = false;
			mError += "\n\nPickup Street Number, Name and Suburb Must Be Provided";
		}

		// The passenger count must be 1 to 4 inclusive, so 0 or 5 fails; this check also applies
		// to landmarks.
		if ( 1 > this.puLocation.numberOfPassengers || 4 < this.puLocation.numberOfPassengers )
		{
			valid = false;
			mError += "\n\nNumber Of Passengers Must Be Between 1 and 4";
		}
		
		mError = mError.trim();
		
		return valid;
	}
}
