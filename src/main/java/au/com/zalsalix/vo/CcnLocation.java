/*
 * Extends an address with a stop's sequence number, pickup flag, passenger count, organisation,
 * remark and contacts, and maps them to ten ksoap2 properties. The SOAP constructor resolves the
 * region, suburb and street IDs through LocationDAO and the remark through RemarkDAO. It adds
 * contacts through addContact, which drops duplicates. getProperty and setProperty follow the
 * index order of getPropertyInfo. Index 5 joins the stored remark text and the additional remarks
 * into one Details string, which the SOAP constructor splits again. fromAddress and copy build
 * locations from existing objects without any DAO lookups.
 */
package au.com.zalsalix.vo;

import android.content.Context;

import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.dao.RemarkDAO;
import au.com.zalsalix.lib.CcnAddress;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Remark;
import au.com.zalsalix.lib.Utilities;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class CcnLocation extends CcnAddress implements Serializable, KvmSerializable {

	/**
	 * contacts stays null until the first contact is added or set, so code that reads it must
	 * handle null.
	 */
	public short sequenceNumber; public Vector<CcnContact> contacts = null;
	public String organisationName; public String additionalRemarks; public int numberOfPassengers;
	/**
	 * details starts as a new Remark, so getProperty can read its text before any lookup.
	 */
	public boolean isPickup; public Remark details = new Remark();


	private static final long serialVersionUID = 1L;

	/**
	 * Used by fromAddress and copy. Unlike the two-argument constructor, it leaves
	 * additionalRemarks null.
	 */
	public CcnLocation() {

		this.numberOfPassengers = 0;		
	}

	/**
	 * Builds an empty stop. additionalRemarks starts empty, so getProperty can measure its length.
	 */
	public CcnLocation(short locationNumber, boolean isPickupLocation) {

		this();		
		sequenceNumber = locationNumber;
		isPickup = isPickupLocation;	
		additionalRemarks = "";
	}

	public CcnLocation(Context context, SoapObject locationObj)
			throws Exception {

		this();
		LocationDAO suburbDAO = LocationDAO.getInstance(context);	

		sequenceNumber = Utilities.parsePropertyShort("SequenceNumber", locationObj, (short)0);

		// Zero is both the default and a rejected value, so a missing or zero SequenceNumber
		// throws before any other field is read.
		if (sequenceNumber == 0) {			
			String msg = "Invalid sequence number";
			throw new Exception(msg);
		}

		isPickup = Utilities.parsePropertyBoolean(
				"IsPickup", locationObj, true);
		LogHelper
		.Debug("zalsaLix", "Got is pickup [" + isPickup + "]");

		numberOfPassengers = Utilities.parsePropertyInt(
				"NumberOfPassengers", locationObj, 0);
		LogHelper.Debug("zalsaLix", "Got number of passengers ["
				+ numberOfPassengers + "]");

		organisationName = Utilities.parsePropertyString(
				"OrganisationName", locationObj);
		LogHelper.Debug("zalsaLix", "Got organisation name ["
				+ organisationName + "]");

		String remarkText = Utilities.parsePropertyString(
				"Details", locationObj, "");
		LogHelper.Debug("zalsaLix", "Got details [" + remarkText + "]");

		// getProperty joins the remark text and the additional remarks with "; ". The first token
		// is used to look up the stored remark and the rest is kept as the additional remarks, e.g.
		// "Wheelchair; Gate 3" looks up "Wheelchair" and keeps "Gate 3".
		String[] remarkTokens = remarkText.split(";");

		// The lookup runs only for non-empty text; an empty Details keeps the default Remark.
		if ( Utilities.getStringLength(remarkText) > 0) {
			RemarkDAO remarkDao = new RemarkDAO(context);
			this.details = remarkDao.getRemark(remarkTokens[0]);
		}
		if (remarkTokens.length > 1) {
			// Takes everything after the first semicolon, so any further semicolons stay in the
			// additional remarks: "A; B; C" keeps "B; C".
			this.additionalRemarks = remarkText.substring(remarkText.indexOf(";") + 1).trim();
		}

		ParameterDAO param = ParameterDAO.getInstance(context);

		// The active region parameter is only a fallback for locations that carry no RegionID.
		int defaultRegionID = param.getParameterValueInteger("active_region");						

		int regionID = Utilities.parsePropertyInt(
				"RegionID", locationObj, defaultRegionID);
		LogHelper.Debug("zalsaLix", "Got regionID [" + regionID + "]");

		int suburbID = Utilities.parsePropertyInt(
				"SuburbID", locationObj, 0);
		LogHelper.Debug("zalsaLix", "Got suburbID [" + suburbID + "]");

		int streetID = Utilities.parsePropertyInt(
				"StreetID", locationObj, 0);
		LogHelper.Debug("zalsaLix", "Got streetID [" + streetID + "]");

		// Address objects are replaced only for non-zero IDs. With no suburb, region, suburb and
		// street are left as they were. A suburb without a street sets region and suburb but not
		// street or street number.
		if (suburbID != 0) {

			this.region = suburbDAO.getRegion(regionID);
			this.suburb = suburbDAO.getSuburb(region.regionID, suburbID);

			if (streetID != 0) {

				this.street = suburbDAO.getStreet(regionID,
						suburb.suburbID, streetID);

				this.streetNumber = locationObj.getPropertySafelyAsString(
						"StreetNumber", "");
			} 
		}
		
		LogHelper.Info("zalsaLix", "Got location ["
				+ sequenceNumber + "] with details [" + details
				+ "], organisationName [" + organisationName
				+ "] and address [" + getFullAddress() + "]");

		// Contacts go through addContact, so duplicates sent by the service are dropped.
		if (locationObj.hasProperty("Contacts")) {

			SoapObject contacts = (SoapObject) locationObj.getProperty("Contacts");

			for (int i = 0; i < contacts.getPropertyCount(); i++) {
				SoapObject contactObj = (SoapObject) contacts.getProperty(i);
				CcnContact contact = new CcnContact(contactObj);
				this.addContact(contact);
			}
		}
	}

	/**
	 * Shares the given address's street, suburb and region objects instead of copying them.
	 * Passengers stay 0 and contacts stay null.
	 */
	public static CcnLocation fromAddress(CcnAddress address, short locationNumber, boolean isPickupLocation, String businessName)
	{
		CcnLocation location = new CcnLocation(); 
		location.sequenceNumber = locationNumber;
		location.isPickup = isPickupLocation;		
		location.streetNumber = address.streetNumber;
		location.street = address.street;
		location.suburb = address.suburb;		
		location.region = address.region;			
		location.organisationName = businessName;
		return location;
	}

	/**
	 * Copies the address IDs and names into the new location's own objects. The details and
	 * contacts are shared, not copied; the additional remarks are copied. String.valueOf turns a null name into the text "null".
	 */
	public CcnLocation copy()
	{
		CcnLocation location = new CcnLocation();
		location.sequenceNumber = sequenceNumber;
		location.isPickup = isPickup;
		location.streetNumber = String.valueOf(streetNumber);
		location.street.streetID = street.streetID;
		location.street.streetName = String.valueOf(street.streetName);
		location.suburb.suburbID = suburb.suburbID;
		location.suburb.suburbName = String.valueOf(suburb.suburbName);
		location.region.regionID = region.regionID;
		location.region.regionName = String.valueOf(region.regionName);		
		location.numberOfPassengers = numberOfPassengers;
		location.details = this.details;
		location.additionalRemarks = additionalRemarks;
		location.organisationName = String.valueOf(organisationName);
		if (this.contacts != null)
			location.contacts = this.contacts;
		return location;
	}



	public void addContact(CcnContact contact) {

		// A null contact is ignored, and the vector is created on the first real one.
		if (contact != null) {

			if (contacts == null) {
				contacts = new Vector<CcnContact>();
			}
			boolean exists = false;
			Iterator<CcnContact> cit = contacts.iterator();

			// A contact counts as a duplicate when it shares the priority or the phone number
			// (ignoring case) with any stored contact. For example, of two contacts that both have
			// priority 1, only the first is kept.
			while (cit.hasNext()) {
				CcnContact nextContact = cit.next();
				if (nextContact.contactPriority == contact.contactPriority){					
					exists = true;
				}           
				if(nextContact.contactPhoneNumber.equalsIgnoreCase(contact.contactPhoneNumber)){					 				 
					exists = true;
				}

			}

			if (!exists) {

				contacts.addElement(contact); 
			} 

		}
	}

	@Override
	public Object getProperty(int index) {

		Object returnObj = null;

		switch (index) {
		case 0:
			// Widened to int to match INTEGER_CLASS in getPropertyInfo.
			returnObj = (int) sequenceNumber;
			break;
		case 1:
			returnObj = streetNumber;
			break;
		case 2:
			returnObj = region.regionID;
			break;
		case 3:
			returnObj = suburb.suburbID;
			break;
		case 4:
			returnObj = street.streetID;
			break;
		case 5:

			// Adds "; " only when both parts are non-empty: remark "Pram" with additional remarks
			// "Back door" gives "Pram; Back door", and "Pram" alone gives "Pram".
			returnObj = details.remarkText + 
			(Utilities.getStringLength(details.remarkText)!= 0 && Utilities.getStringLength(additionalRemarks)!= 0 ? "; " : "") + 
			(Utilities.getStringLength(additionalRemarks)!= 0 ? additionalRemarks : ""); 
			break;	
		case 6:
			returnObj = organisationName;
			break;
		case 7:
			returnObj = isPickup;
			break;
		case 8:
			returnObj = numberOfPassengers;
			break;
		case 9:
			returnObj = contacts;
			break;
		}

		return returnObj;
	}

	@Override
	public int getPropertyCount() {
		return 10;
	}

	@Override
	public void getPropertyInfo(int index,
			@SuppressWarnings("rawtypes") Hashtable properties,
			PropertyInfo info) {
		switch (index) {
		case 0:
			info.name = "SequenceNumber";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 1:
			info.name = "StreetNumber";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "RegionID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 3:
			info.name = "SuburbID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 4:
			info.name = "StreetID";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 5:
			info.name = "Details";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 6:
			info.name = "OrganisationName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 7:
			info.name = "IsPickup";
			info.type = PropertyInfo.BOOLEAN_CLASS;
			break;
		case 8:
			info.name = "NumberOfPassengers";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 9:
			// Declares Contacts as a list whose elements are CcnContact objects named
			// CcnLocationContact.
			PropertyInfo piContact = new PropertyInfo();
			piContact.name = "CcnLocationContact";
			piContact.type = CcnContact.class;
			info.elementType = piContact;
			info.name = "Contacts";
			break;
		}

	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			sequenceNumber = Short.valueOf(value.toString());
			break;
		case 1:
			streetNumber = value.toString();
			break;
		case 2:
			region.regionID = Integer.parseInt(value.toString());
			break;
		case 3:
			suburb.suburbID = Integer.parseInt(value.toString());
			break;
		case 4:
			street.streetID = Integer.parseInt(value.toString());
			break;
		case 5:
			// The whole Details string goes into the remark text. It is not split into remark and
			// additional remarks as the SOAP constructor does.
			details.remarkText = value.toString();
			break;
		case 6:
			organisationName = value.toString();
			break;
		case 7:
			isPickup = Boolean.parseBoolean(value.toString());
			break;
		case 8:
			numberOfPassengers = Integer.parseInt(value.toString());
			break;		
		case 9:
			// Replaces the vector directly, so addContact's duplicate check is not applied.
			contacts = (Vector<CcnContact>) value;
			break;	
		}
	}

}
