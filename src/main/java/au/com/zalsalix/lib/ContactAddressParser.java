package au.com.zalsalix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;

import au.com.zalsalix.dao.LocationDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Turns the postal addresses of a picked contact into CcnAddress values, all in the region given
 * to the constructor.
 */
public class ContactAddressParser 
{
	private Context mContext;
	private Activity mCallingActivity;
	private int mRegionID;
	
	public ContactAddressParser(Context c, Activity caller, int currentRegionID)
	{
		mContext = c;
		mCallingActivity = caller;
		mRegionID = currentRegionID;
	}
	
	/**
	 * Returns only addresses whose region, suburb and street all resolved. The result may be empty
	 * but is never null.
	 */
	public Vector<CcnAddress> extractAddressList(Intent intent)
	{
		Vector<CcnAddress> addressList = new Vector<CcnAddress>();
		
		// get the contact addresses
		Vector<ContactAddress> addresses = getContactInfo(intent);

		// parse each address
		if (!addresses.isEmpty())
		{
			LogHelper.Info("zalsaLix", "Parsing addresses");
			
			Iterator<ContactAddress> ica = addresses.iterator();
			while (ica.hasNext()) 
			{
				ContactAddress ca = ica.next();
				
				// isValid also fills street and city from the formatted address, so it must run
				// before parseContactAddress reads them.
				if (ca.isValid())
				{
					CcnAddress ccnAddress = parseContactAddress(ca);
					
					// only add valid loaded items
					if (ccnAddress.isValid())
					{
						addressList.add(ccnAddress);
					}
				}
			}
			
			LogHelper.Info("zalsaLix", "Got [" + addressList.size() + "] parsed addresses");
		}
		
		return addressList;
	}
	
	/**
	 * helper to load address data for the given contact
	 * 
	 * @param intent the intent that was used when calling this application
	 * 
	 * @return the contacts address
	 */
	@SuppressWarnings("deprecation")
	private Vector<ContactAddress> getContactInfo(Intent intent) 
	{
		LogHelper.Info("zalsaLix", "Extracting addresses from contact");
		
		Vector<ContactAddress> addresses = new Vector<ContactAddress>();
		
		// get the cursor off the uri
		Cursor cursor = mCallingActivity.managedQuery(intent.getData(), null, null, null, null);
	   
		// for each result    
		while (cursor.moveToNext()) 
		{
			LogHelper.Debug("zalsaLix", "Getting next cursor record");
		   
			// load the ID of the contact
			String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
		   
			// load address info for the given contact
			String contentID = StructuredPostal.CONTACT_ID + " = ?";
			// One postal query per contact row, matched on that contact's ID.
			String[] contentArgs = new String[] { String.valueOf(contactId) };
			Uri contentUri = StructuredPostal.CONTENT_URI;
			
			Cursor address = mContext.getContentResolver().query(contentUri, null, contentID, contentArgs, null);
					
			// grab all the info   
			while (address.moveToNext()) 
			{
				// A contact can have several postal rows, and each one becomes a separate entry.
				ContactAddress contactAddress = new ContactAddress();
				contactAddress.formatedStreetAddress = address.getString(address.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
				contactAddress.street = address.getString(address.getColumnIndex(StructuredPostal.STREET));
				contactAddress.city = address.getString(address.getColumnIndex(StructuredPostal.CITY));
				contactAddress.state = address.getString(address.getColumnIndex(StructuredPostal.REGION));
				contactAddress.type = address.getString(address.getColumnIndex(StructuredPostal.TYPE));
				
				LogHelper.Debug("zalsaLix", "Got formated address [" + contactAddress.formatedStreetAddress + "] street of [" + contactAddress.street + "] and suburb [" + contactAddress.city + "]");
				addresses.add(contactAddress);
			}
			address.close();
		}
		
		LogHelper.Info("zalsaLix", "Extracted [" + addresses.size() + "] address from contact");
		
		return addresses;
	}
	
	/**
	 * Will parse a contact info record to convert it into a valid
	 * address
	 * 
	 * @param contactAddress the data loaded from the contact
	 * 
	 * @return an address instance
	 */
	private CcnAddress parseContactAddress(ContactAddress contactAddress)
	{
		// create the result object
		CcnAddress result = new CcnAddress();
		
		// break it down based on runs of spaces
		String[] pieces = contactAddress.street.split(" +");
		
		LocationDAO locationDAO = LocationDAO.getInstance(mContext);
		 
		// load the region
		result.region = locationDAO.getRegion(mRegionID);
		
		// load the suburb
		result.suburb = locationDAO.getSuburb(result.region.regionID, contactAddress.city.trim());
		
		// Without a matched suburb no street is looked up, so the result keeps street ID 0 and is
		// dropped by isValid.
		if (result.suburb.suburbID > 0)
		{
			// The first token becomes the street number only if it holds a digit. Either way, the
			// name is taken from the second token.
			if (pieces.length > 0)
			{
				// if the first part contains a number it is the street number
				String firstPiece = pieces[0];
				if (Utilities.stringContainsNumber(firstPiece))
				{
					result.streetNumber = firstPiece;
				}
				
				if (pieces.length > 1)
				{
					// append the first letter of the street type
					String nameToken = pieces[1];
					// Adds the first letter of the third token. For example, "12 Smith Street"
					// searches for "Smith S" with street number "12".
					if (pieces.length > 2)
					{
						nameToken = nameToken + " " + pieces[2].substring(0, 1);
					}
					
					// try and locate a street that matches
					ArrayList<CcnStreet> streets = locationDAO.getMatchingStreets(result.region.regionID, result.suburb.suburbID, nameToken);
					
					if (streets.size() > 0)
					{
						// When several streets match, the first one returned wins.
						result.street = streets.get(0);
					}
				} 
			}
		}
		
		return result;
	}
	
	/**
	 * Value object for loading contact info
	 */
	class ContactAddress
	{
		public String formatedStreetAddress = "";
		public String street = "";
		public String city = "";
		public String state = "";
		public String type = "";
		
		/**
		 * Will parse the formated address to extract the required
		 * info if it wasn't provided separately
		 */
		private void parseFormatedStreetAddress()
		{
			if (Utilities.getStringLength(city) == 0)
			{
				String [] result = formatedStreetAddress.split(",");

				// Only a formatted address with exactly two comma-separated parts is split. Any
				// other count leaves street and city as they were.
				if (result != null && 2 == result.length)
				{
					street = result[0].trim();
					city = result[1].trim();
				}
			}
		}
		
		/**
		 * Checks if we have enough info available to be a valid
		 * address
		 * 
		 * @return flag indicating status
		 */
		public boolean isValid()
		{
			boolean result = false;
			
			// first parse our fields
			parseFormatedStreetAddress();
			LogHelper.Debug("zalsaLix", "Got formated address [" + formatedStreetAddress + "] street of [" + street + "] and suburb [" + city + "]");			
			
			// Street and city must both be non-empty after parsing. State and type are not
			// checked.
			if (Utilities.getStringLength(street) > 0 && Utilities.getStringLength(city) > 0)
			{
				result = true;
			}

			return result;
		}
	}
}
