/*
 * Shows the app's main menu, with rows for bookings, booking history, tools and calling the
 * region's number. onCreate wires the rows, applies feature permissions once and pops up any
 * message of the day. onResume refreshes the active region, loads or reloads authentication, and
 * opens MyDetails automatically when the details are invalid. Bookings and history are gated on
 * valid authentication, while tools is not.
 */
package au.com.zalsalix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import au.com.zalsalix.booking.BookingHistory;
import au.com.zalsalix.core.TaxiActivity;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnAuthentication;

public class MainMenu extends TaxiActivity {
	private TableRow mBookingsCell;
	private TableRow mBookingHistoryCell;
	private TableRow mToolsCell;
	private TableRow mMakeCallCell;
	
	/**
	 * Stays null until the first onResume, which checkAuthentication relies on having run.
	 */
	private CcnAuthentication mCustomerAuthentication;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
        
	        setContentView(R.layout.main);
	        mBookingsCell = (TableRow) findViewById(R.id.bookingsCell);
	        mBookingHistoryCell = (TableRow) findViewById(R.id.bookingHistoryCell);
	        mToolsCell = (TableRow) findViewById(R.id.toolsCell);
	        mMakeCallCell = (TableRow) findViewById(R.id.makeCallCell);
	        
	        mBookingsCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBookings();
				}
			});
			
			mBookingHistoryCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBookingHistory();
				}
			});
			
			mToolsCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showToolsMenu();
				}
			});
			
			mMakeCallCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialRegionNumber();
				}
			});
			
			// Row visibility is set only here, so it reflects the permission and region state at
			// creation.
			activePermissions();
			
			// Popup message of the day, if any
			displayMessageOfTheDay();
			
		} catch (Exception ex) {
			LogHelper.Fatal("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
    }
    
    @Override
	protected void onResume(){
		super.onResume();
		
		try {
			// Get active region details
			updateActiveRegion();
			
			// Load authentication
			if (mCustomerAuthentication == null)
				mCustomerAuthentication = new CcnAuthentication(this);
			else
				mCustomerAuthentication.loadAuthentication();
			
			if(!checkAuthentication()){
				LogHelper.Info("zalsaLix", "No user details found, open my details");
				// Opens MyDetails directly without a prompt, unlike the row handlers, which first
				// show a message.
				showMyDetails();
			}
			
		}catch(Exception ex){
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(null);
		}
	}
    
    protected void activePermissions(){
    	LogHelper.Info("zalsaLix", "Applying permissions");
    	boolean canDial = mFeaturePermissions.isPhoneEnabled();
		boolean hasNumber = mActiveRegion.hasPhoneNumber(this);
		
		// Determine what the status is
		if (!mFeaturePermissions.canMakeBooking){
			mBookingsCell.setEnabled(false);
			mBookingsCell.setVisibility(View.GONE);
			LogHelper.Info("zalsaLix", "Booking disabled");
		} else {
			mBookingsCell.setEnabled(true);
			mBookingsCell.setVisibility(View.VISIBLE);
			LogHelper.Info("zalsaLix", "Booking enabled");
		}
		
		if (!mFeaturePermissions.canViewBookingHistory){
			mBookingHistoryCell.setEnabled(false);
			mBookingHistoryCell.setVisibility(View.GONE);
			LogHelper.Info("zalsaLix", "Booking history disabled");
		}else {
			mBookingHistoryCell.setEnabled(true);
			mBookingHistoryCell.setVisibility(View.VISIBLE);
			LogHelper.Info("zalsaLix", "Booking history enabled");
		}
		
		// Make call needs to check rules as well
		// Region has phone number
		// Phone can dial
		if (!hasNumber || !canDial || !mFeaturePermissions.canMakeCall){
			mMakeCallCell.setEnabled(false);
			mMakeCallCell.setVisibility(View.GONE);
			LogHelper.Info("zalsaLix", "Make call disabled due to hasNumber [" 
					+ hasNumber + "] can dial [" + canDial + "] and feature permission [" + mFeaturePermissions.canMakeCall + "]");
		} else {
			mMakeCallCell.setEnabled(true);
			mMakeCallCell.setVisibility(View.VISIBLE);
			LogHelper.Info("zalsaLix", "Make call enabled");
		}
    }
    
    private void displayMessageOfTheDay(){
		String msg = ParameterDAO.getInstance(this).getParameterValue("message_of_the_day");
		// The popup appears only when the stored parameter's length is not zero, and its button
		// simply hides the message.
		if (Utilities.getStringLength(msg) != 0){
			mPopupDialogManager.showInfoMessage(msg, new DialogInterface.OnClickListener (){
				@Override
				public void onClick(DialogInterface dialog, int paramInt){
					mPopupDialogManager.hideInfoMessage();
				}
			});
		}
	}
	
	private boolean checkAuthentication(){
		return mCustomerAuthentication.isValid();
	}
	
	private void showBookings(){
		if (!checkAuthentication())
			showMyDetailsWithMessage();
		else {
			Intent i = new Intent(this, BookingMenu.class);
			startActivity(i);
		}
	}
	
	private void dialRegionNumber(){
		String dialNum = mActiveRegion.getDialString(this);
		Intent intent = new Intent(Intent.ACTION_CALL);
		// The region's dial string is parsed as the intent URI, and ACTION_CALL places the call
		// without first showing the dialler.
		intent.setData(Uri.parse(dialNum));
		startActivity(intent);
	}
	
	private void showBookingHistory(){
		if (!checkAuthentication())
			showMyDetailsWithMessage();
		else {
			Intent i = new Intent(this, BookingHistory.class);
			startActivity(i);
		}
	}
	
	private void showMyDetails(){
		Intent i = new Intent(this, MyDetails.class);
		startActivity(i);
	}
	
	private void showMyDetailsWithMessage(){
		mPopupDialogManager.showInfoMessage("Your Details Are Required For This Option", new DialogInterface.OnClickListener (){
			@Override
			public void onClick(DialogInterface dialog,
					int paramInt){
				showMyDetails();
			}
		});
	}
	
	private void showToolsMenu(){
		Intent i = new Intent(this, ToolsMenu.class);
		startActivity(i);
	}
}
