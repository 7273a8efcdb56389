/*
 * Presents the booking-mode menu and routes each tapped row to a booking screen, after checking
 * that the customer's details exist. onCreate wires six rows to handlers, and activatePermissions
 * hides each row the inherited feature permissions do not allow. Manual and contact-based bookings
 * start BookingInfo with request code 7. A result code of 7 sends the returned booking on to
 * BookingSummary. The address-book row instead opens the contacts picker with request code 13, and
 * the chosen contact's addresses flow through getContactInfo into bookFromContactAddress.
 */
package au.com.zalsalix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TableRow;

import au.com.zalsalix.booking.BookingInfo;
import au.com.zalsalix.booking.BookingSummary;
import au.com.zalsalix.booking.LocationList;
import au.com.zalsalix.booking.MapBooking;
import au.com.zalsalix.core.TaxiActivity;
import au.com.zalsalix.favourite.FavouriteList;
import au.com.zalsalix.lib.CcnAddress;
import au.com.zalsalix.lib.ContactAddressParser;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.pointofinterest.PointOfInterestList;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnLocation;

import java.util.Vector;

/**
 * Shows the booking menu, with the option to select booking modes.
 */
public class BookingMenu extends TaxiActivity {
	private TableRow mMapBookingCell;
	private TableRow mManualBookingCell;
	private TableRow mFavouritesCell;
	private TableRow mPoiCell;
	private TableRow mPreviousLocationsCell;
	private TableRow mAddressBookCell;
	
	/**
	 * Rebuilt on every checkAuthentication call, so the instance made in onCreate is soon
	 * replaced.
	 */
	private CcnAuthentication mCustAuth;
	/**
	 * Created lazily by checkBookingPrerequisites and then reused, so every manual booking launch
	 * serializes this same instance.
	 */
	private CcnBooking mBooking;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
        	mCustAuth = new CcnAuthentication(this);
            
            setContentView(R.layout.booking_menu);
            mMapBookingCell = (TableRow) findViewById(R.id.mapBookingCell);
            mManualBookingCell = (TableRow) findViewById(R.id.manualBookingCell);
            mFavouritesCell = (TableRow) findViewById(R.id.favouritesCell);
            mPoiCell = (TableRow) findViewById(R.id.poiCell);
            mPreviousLocationsCell = (TableRow) findViewById(R.id.previousLocationsCell);
            mAddressBookCell = (TableRow) findViewById(R.id.addressBookCell);
            
            
            mMapBookingCell.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				showMapBooking();
    			}
    		});
    		
    		mManualBookingCell.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				showBookingInfo();
    			}
    		});
    		
    		mFavouritesCell.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				showFavourites();
    			}
    		});
    		
    		mPoiCell.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				showPOI();
    			}
    		}); 
    		
    		mPreviousLocationsCell.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				showLocations();
    			}
    		});
    		
    		mAddressBookCell.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				doAddressBook();
    			}
    		});	
    		
    		// Runs last, after every row has been looked up, because it dereferences each row
    		// field.
    		activatePermissions();
    		
        } catch (Exception ex) {
        	LogHelper.Warn("zalsaLix", ex);
        	
        	mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }
    
    /**
     * Applies menu permissions
     */
    private void activatePermissions(){
		
		// Looked up for the active region only, so the points-of-interest row depends on both the
		// region and its feature flag.
		boolean hasPoi = mFeaturePermissions.hasPointsOfInterest(mActiveRegion.regionID);
		
		// Each row follows the same rule: a false flag both disables it and removes it from layout
		// with GONE, and a true flag restores both.
		if(!mFeaturePermissions.canBookAddress){
    		mManualBookingCell.setEnabled(false);
    		mManualBookingCell.setVisibility(View.GONE);
    	} else {
    		mManualBookingCell.setEnabled(true);
    		mManualBookingCell.setVisibility(View.VISIBLE);
    	}
    	if(!mFeaturePermissions.canBookMap){
    		mMapBookingCell.setEnabled(false);
    		mMapBookingCell.setVisibility(View.GONE);
    	} else {
    		mMapBookingCell.setEnabled(true);
    		mMapBookingCell.setVisibility(View.VISIBLE);
    	}
    	
    	if(!mFeaturePermissions.canBookFavourites){
    		mFavouritesCell.setEnabled(false);
    		mFavouritesCell.setVisibility(View.GONE);
    	} else {
    		mFavouritesCell.setEnabled(true);
    		mFavouritesCell.setVisibility(View.VISIBLE);
    	}
    	
    	// Unlike the other rows, this one is shown only when both conditions hold. For example,
    	// canBookLandmarks true with no points of interest in the region still hides it.
    	if(mFeaturePermissions.canBookLandmarks && hasPoi){
    		mPoiCell.setEnabled(true);
    		mPoiCell.setVisibility(View.VISIBLE);
    	} else {
    		mPoiCell.setEnabled(false);
    		mPoiCell.setVisibility(View.GONE);
    	}
    	
    	if(!mFeaturePermissions.canBookPreviousLocations){
    		mPreviousLocationsCell.setEnabled(false);
    		mPreviousLocationsCell.setVisibility(View.GONE);
    	} else {
    		mPreviousLocationsCell.setEnabled(true);
    		mPreviousLocationsCell.setVisibility(View.VISIBLE);
    	}
    	
    	if(!mFeaturePermissions.canBookAddressBook){
    		mAddressBookCell.setEnabled(false);
    		// The previous-locations background is changed only in this branch and is never set
    		// back here.
    		mAddressBookCell.setVisibility(View.GONE);
    		
    		// Apply different style, since it's the bottom one in this pane
    		mPreviousLocationsCell.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_bottom));
    	} else {
    		mAddressBookCell.setEnabled(true);
    		mAddressBookCell.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * View the my details menu
     */
    private void showMyDetails(){
		Intent i = new Intent(this, MyDetails.class);
		startActivity(i);
	}
    
    /**
	 * Show my details notification
	 */
	private void showMyDetailsWithMessage(){
		mPopupDialogManager.showInfoMessage("Your Details Are Required For This Option", new DialogInterface.OnClickListener (){
			@Override
			public void onClick(DialogInterface dialog,
					int paramInt){
				showMyDetails();
			}
		});
	}
	
	/**
	 * Checks for authentication. If missing, prompts user to view My Details
	 */
	private boolean checkAuthentication(){
		// A fresh CcnAuthentication is built from this context each time, instead of reusing the
		// one from onCreate.
		mCustAuth = new CcnAuthentication(this);
		// On invalid details the user gets a prompt whose button opens MyDetails, and the caller
		// receives false so it stops.
		if (!mCustAuth.isValid()){
			// Prompt user to open my details
			showMyDetailsWithMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks prerequisites
	 */
	private boolean checkBookingPrerequisites(){
		if (!checkAuthentication())
			return false;
		
		// Authentication is checked first, so the booking object is only created once valid
		// details exist.
		if (mBooking == null)
			mBooking = new CcnBooking(this);
		
		return true;
	}
	
	/**
	 * Show maps "pick-up" screen
	 */
	private void showMapBooking(){
		// When GPS is off, only an info message is shown and authentication is not checked at all.
		if(!mFeaturePermissions.isGpsEnabled()){
			mPopupDialogManager.showInfoMessage(getString(R.string.message_gps_disabled), new DialogInterface.OnClickListener (){
				@Override
				public void onClick(DialogInterface dialog, int paramInt){
					mPopupDialogManager.hideInfoMessage();
				}
			});
		} else if (checkAuthentication()){
			Intent i = new Intent(this, MapBooking.class);
			startActivity(i);
			// Only the map path finishes this menu after launching, so Back from MapBooking does
			// not return here.
			finish();
		}
	}
	
	/**
	 * Show favourites 
	 */
	private void showFavourites(){
		if (!checkAuthentication())
			return;
		Intent i = new Intent(this, FavouriteList.class);
		startActivity(i);
	}
	
	/**
	 * Show Point of interest "pick-up" screen
	 */
	private void showPOI(){
		if (!checkAuthentication())
			return;
		Intent i = new Intent(this, PointOfInterestList.class);
		// POI list is opened with searchable true, while previous locations pass false.
		i.putExtra("searchable", true);
		startActivity(i);
	}
	
	/**
	 * Show previous locations 
	 */
	private void showLocations(){
		if (!checkAuthentication())
			return;
		Intent i = new Intent(this, LocationList.class);
		i.putExtra("searchable", false);
		startActivity(i);
	}
	
	/**
	 * Show address book booking
	 */
	private void doAddressBook(){
		if (!checkAuthentication())
			return;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		// Request code 13 routes the picked contact to the case 13 branch of onActivityResult.
		startActivityForResult(intent, 13);
	}
	
	/**
	 * Shows the booking info screen
	 */
	private void showBooking(Class<?> objClass){
		if (!checkBookingPrerequisites())
			return;

		// Add booking details 
		Bundle extras = new Bundle();
		extras.putSerializable(getString(R.string.serializable_booking), mBooking);
		
		// Send off the activity 
		Intent i = new Intent(this, objClass);
		i.putExtras(extras);
		// Request code 7 ties the BookingInfo result to the case 7 branch of onActivityResult.
		startActivityForResult(i, 7);
	}
    
	/**
	 * Show the manual booking screen
	 */
	private void showBookingInfo(){
		showBooking(BookingInfo.class);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Both codes are logged before dispatch, so unhandled combinations can be traced.
			LogHelper.Info("zalsaLix", "Got requestCode [" + requestCode + "] and resultCode [" + resultCode + "]");
			
			switch (requestCode){
				// Activity is booking information
				case 7:
					switch(resultCode){
						// Only result code 7 counts as a completed booking. Any other result code,
						// including a cancel, falls to default and nothing is launched.
						case 7:	
							// Booking was made, so fire up the booking summary activity
							LogHelper.Debug("zalsaLix", "Launching booking summary");
							
							// The booking is read back from the result intent under the same
							// string-resource key used when it was sent.
							CcnBooking booking = (CcnBooking) data.getSerializableExtra(getString(R.string.serializable_booking));
							
							Intent i = new Intent(this, BookingSummary.class);
							i.putExtra(getString(R.string.serializable_booking), booking);								
							startActivity(i);
							break;
							
						default:
							// Do nothing here, user just didn't make a booking
							LogHelper.Debug("zalsaLix", "No booking was made");
							
							break;
						}
					break;
					
					// Activity is pick contact
				case 13:
					// User picked a contact
					LogHelper.Debug("zalsaLix", "Process contact");
					// A null result intent, as when the picker is dismissed, is skipped.
					if (data != null)
						getContactInfo(data);
					break;
				
				default:
					LogHelper.Debug("zalsaLix", "Request not handled");
					break;
			}
			
		} catch (Exception ex) {
			LogHelper.Warn("zalsaLix", ex);
		}
	}
	
	protected void getContactInfo(Intent intent)
	{
		try {
			LogHelper.Debug("zalsaLix", "Getting addresses from contact");
			// Addresses are parsed against the active region's ID.
			ContactAddressParser cap = new ContactAddressParser(this, this, mActiveRegion.regionID);
			// Extract all the addresses
			final Vector<CcnAddress> contactAddresses = cap.extractAddressList(intent);
			
			// Do we have any addresses?
			if (contactAddresses.size() == 0){
				// Zero addresses give an error, exactly one is booked directly, and two or more
				// open a chooser.
				mPopupDialogManager.showValidateErrorMessage("Contact does not have a valid address");
			} else if (contactAddresses.size() != 1) {
				// if more than one address...show a list
				
				CharSequence[] addressChoices = new String[contactAddresses.size()];
				// Choice labels keep the vector's order, so the tapped index maps straight back.
				// For example, with three addresses, tapping the third item books
				// contactAddresses.get(2).
				for(int i = 0; i < contactAddresses.size(); i++){
					addressChoices[i] = contactAddresses.get(i).getFullAddress();
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Please Select");
				builder.setItems(addressChoices, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The vector is declared final so this listener can capture it.
						CcnAddress puAddress = contactAddresses.get(item);
						bookFromContactAddress(puAddress);
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// only one address, try booking
				bookFromContactAddress(contactAddresses.get(0));
			} 
		} catch (Exception ex) {
			LogHelper.Warn("zalsaLix", ex);
			// Any parse failure is reported with a generic validation message after logging.
			mPopupDialogManager.showValidateErrorMessage("Could not extract address from contact");
		}
	}
	
	/**
	 * Proceeds with a booking using an address selected from an activity
	 * @param puAddress
	 */
	private void bookFromContactAddress(CcnAddress puAddress){
		// Verify if address is valid before attempting to book
		if (puAddress.isValid()){
			// Partial booking composed with this address
			CcnBooking booking = new CcnBooking(this);
			// A new booking is built here with only the pickup location set, rather than using
			// mBooking.
			booking.puLocation = CcnLocation.fromAddress(puAddress, (short) 1, true, "");
			
			// Process this booking with the usual booking options
			Bundle extras = new Bundle();
			extras.putSerializable(getString(R.string.serializable_booking), booking);
			Intent i = new Intent(this, BookingInfo.class);
			i.putExtras(extras);
			// Reuses request code 7, so a booking made from a contact reaches the same summary
			// path as a manual booking.
			startActivityForResult(i, 7);
		} else {
			// Invalid address, so show an error
			mPopupDialogManager.showValidateErrorMessage("Contact does not have a valid address");
		}
	}
}
