/*
 * Shows one booking's details and runs its status refresh, cancellation and rebook as background
 * tasks, each guarded by a flag and a 60 second timeout posted on stopHandler. onCreate fills the
 * labels from the booking in the intent extras, hides the rows the feature permissions forbid,
 * then calls updateStatus, which starts a status task unless the booking is terminated. Results
 * arrive through bookingStatusUpdated and rebooked; these replace mBooking, redraw the rows
 * through updateUIByStatus and clear their flags, so a timeout that fires later finds nothing to
 * stop. A successful status check may open the car location map, and a successful rebook replaces
 * this screen with a new summary for the returned booking.
 */
package au.com.zalsalix.booking;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.core.TaxiActivity;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.listener.IBookingStatusUpdateListener;
import au.com.zalsalix.listener.IRebookListener;
import au.com.zalsalix.map.DirectGeocoder;
import au.com.zalsalix.tasks.BookingCancelTask;
import au.com.zalsalix.tasks.BookingStatusUpdateTask;
import au.com.zalsalix.tasks.RebookTask;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

import com.google.android.maps.GeoPoint;

public class BookingSummary extends TaxiActivity implements IBookingStatusUpdateListener, IRebookListener {
	
	// ///////////////////////////////////
	// //// Internal variables //////////
	// ///////////////////////////////////
	private BookingCancelTask mCancelBookingTask;
	/**
	 * Task for the latest status check; the timeout runnable cancels it only while it is still
	 * RUNNING.
	 */
	private BookingStatusUpdateTask mUpdateStatusTask;
	/**
	 * The booking on display; status, cancel and rebook results replace it, and every UI decision
	 * reads from it.
	 */
	private CcnBooking mBooking;
	/**
	 * True from a confirmed cancel until a result or the timeout; bookingStatusUpdated reads it to
	 * treat a result as a cancel outcome.
	 */
	private boolean mCancellingBooking = false;
	/**
	 * Set by updateStatus and cleared by a result or the timeout; while it is true,
	 * mStopStatusTask will abort the check.
	 */
	private boolean mUpdatingStatus = false;
	/**
	 * Set only by a tap on the status row, so a successful result from that tap goes to
	 * showCarLocation.
	 */
	private boolean mManualStatusCheck = false;
	/**
	 * Guards mStopRebookingTask; rebooked clears it first, so a late timeout does nothing.
	 */
	private boolean mRebooking = false;

	/**
	 * Created with no Looper argument, so it posts to the thread that builds the activity, and the
	 * timeout runnables run there alongside the UI callbacks.
	 */
	Handler stopHandler = new Handler();
	
	
	// ///////////////////////////////////
	// //// Layout variables ////////////
	// ///////////////////////////////////
	private TableLayout mBookingSummaryTable;
	private TableRow mStatusCell;
	private TableRow mCancelCell;
	private TextView mStatusLabel;
	private ImageView mStatusDisclosureIcon;
	/**
	 * Held so that mStopRebookingTask can cancel it.
	 */
	private RebookTask mRebookTask;
	

	
	// ///////////////////////////////////
	// //// Overrides ///////////////////
	// ///////////////////////////////////
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			LogHelper.Info("zalsaLix", "Booking Status");						
			setContentView(R.layout.booking_summary);
			mOptionsMenuResourceID = R.menu.back_button_menu;

			// Set a standard Result as default
			mResult = 16;

			// Get the screen items
			Bundle extras = getIntent().getExtras();
			// If the extras or the booking are missing, the exception below is caught and the
			// application error dialog is shown.
			mBooking = (CcnBooking) extras.getSerializable(getString(R.string.serializable_booking));
			mBookingSummaryTable = (TableLayout) findViewById(R.id.bookingSummaryTable);
			TextView bookingIDLabel = (TextView) findViewById(R.id.bookingIDLabel);
			TextView puAddressLabel = (TextView) findViewById(R.id.puAddressLabel);
			TextView destAddressLabel = (TextView) findViewById(R.id.destAddressLabel);
			TextView puRemarksLabel = (TextView) findViewById(R.id.puRemarksLabel);
			TextView puDateTimeLabel = (TextView) findViewById(R.id.puDateTimeLabel);
			TextView buildingTypeValue = (TextView) findViewById(R.id.buildingTypeValue);			
			
			TextView carTypeLabel = (TextView) findViewById(R.id.carTypeLabel);
			mStatusCell = (TableRow) findViewById(R.id.statusCell);
			mStatusLabel = (TextView)findViewById(R.id.statusLabel);
			mCancelCell = (TableRow) findViewById(R.id.cancelCell);
			
			mStatusDisclosureIcon = (ImageView)findViewById(R.id.statusDisclosureIcon);
			
			// Display booking 			
			LogHelper.Info("zalsaLix", "Got BookingID [" + mBooking.bookingID + "]");
			bookingIDLabel.setText(Long.toString(mBooking.bookingID));
			LogHelper.Info("zalsaLix", "Got puLocation [" + mBooking.puLocation.toString() + "]");
			// The pickup address goes on two lines, street address and then suburb; the
			// destination below uses its toString form.
			String puLoc  = mBooking.puLocation.getStreetAddress() + "\n" + mBooking.puLocation.suburb;
			puAddressLabel.setText (puLoc);
			LogHelper.Info("zalsaLix", "Got destLocation [" + mBooking.destLocation.toString() + "]");
			destAddressLabel.setText(mBooking.destLocation.toString());

			LogHelper.Info("zalsaLix", "Got isAsap [" + mBooking.isAsap + "]");
			// For a booking that is not ASAP, timeRequired is parsed from the database format and
			// shown in the short display format; for an ASAP booking the fixed ASAP text is shown.
			if (!mBooking.isAsap) {
				LogHelper.Info("zalsaLix", "Booking is not ASAP");
				String dtReq = Utilities.dateFormat(
						Utilities.dateFromDBDateTime(mBooking.timeRequired),
						Utilities.DATETIME_DISPLAY_FORMAT_SHORT);
				puDateTimeLabel.setText(dtReq);
			}
			else {
				LogHelper.Info("zalsaLix", "Booking is ASAP");
				puDateTimeLabel.setText(Utilities.DATE_TIME_ASAP);
			}


			LogHelper.Info("zalsaLix", "Got organisationName ["
					+ mBooking.puLocation.organisationName + "]");
			// Any non-empty organisation name marks the pickup as a business.
			if (Utilities.stringNotEmpty(mBooking.puLocation.organisationName)) {
				LogHelper.Info("zalsaLix", "Booking is from business");
				buildingTypeValue.setText("Business");
			} else {
				LogHelper.Info("zalsaLix", "Booking is from house/unit");
				buildingTypeValue.setText("Residential");
			}

			LogHelper.Info("zalsaLix", "Got remarkID ["
					+ mBooking.puLocation.details.remarkID + "] and remarkText ["
					+ mBooking.puLocation.details.remarkText + "]");
			// A remarkID of 0 means no note, and the remark text is then ignored.
			if (mBooking.puLocation.details.remarkID != 0)
				puRemarksLabel.setText(mBooking.puLocation.details.remarkText);
			else
				puRemarksLabel.setText("No Notes");

			LogHelper.Info("zalsaLix", "Got vehicleCategoryID ["
					+ mBooking.vehicleCategoryID + "]");
			String carTypeText;
			// Only category 1 is shown as Wagon; every other value, including 0, is shown as Any.
			if (mBooking.vehicleCategoryID == 1) {
				LogHelper.Info("zalsaLix", "Booking is for a wagon");
				carTypeText = "Wagon";
			} else {
				LogHelper.Info("zalsaLix", "Booking is for any vehicle category");
				carTypeText = "Any";
			}
			// The car type label is not present in every layout
			if (carTypeLabel != null)
				carTypeLabel.setText(carTypeText);

			// Must run before updateStatus, because updateUIByStatus only re-adds the cancel row
			// and the icon when the same permission allows it.
			activatePermissions();			

			// Update booking status and area visibility
			updateStatus();		
			
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}
	


	/**
	 * Hides the status and cancel rows when the permissions deny them; updateUIByStatus later adds
	 * or removes these rows by attachment but never shows a hidden row again.
	 */
	private void activatePermissions() {
		if (!mFeaturePermissions.canCheckStatus) {
			mStatusCell.setEnabled(false);
			mStatusCell.setVisibility(View.GONE);
		}

		if (!mFeaturePermissions.canCancelBooking) {
			mCancelCell.setEnabled(false);
			mCancelCell.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.zalsalix.core.TaxiActivity#onMenuItemSelected(int,
	 * android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemID = item.getItemId();
		
		boolean handled;
		// Back returns result 16, the same value onCreate puts in mResult.
		if (itemID == R.id.back_item) {
			this.setResult(16);
			this.finish();
			handled=true;
		} else {
			handled = super.onMenuItemSelected(featureId, item);
		}
		
		return handled;
	}

	// ///////////////////////////////////
	// ////// Internal Methods ////////
	// ///////////////////////////////////
	private synchronized void updateUIByStatus()
	{		
		try {
			// Finding the rows in their parents shows whether they are attached right now, so each
			// removeView or addView below runs only when it changes something; adding a view that
			// still has a parent would throw.
			View thisCancelCell = mBookingSummaryTable.findViewById(R.id.cancelCell);
			View imgButton = mStatusCell.findViewById(R.id.statusDisclosureIcon);
			
			// The placeholder text is replaced by a message chosen by ASAP, and mBooking is
			// changed, so a later rebook or map screen receives the new text.
			if (mBooking.statusText.equalsIgnoreCase("Not Available")) {
				if (mBooking.isAsap) {
					mBooking.statusText = "Waiting For Driver To Accept";
				} else {
					mBooking.statusText = "Booked, Awaiting Dispatch";
				}
			}
					
			LogHelper.Info("zalsaLix", "Last known booking status was [" + mBooking.status + "] and with text [" + mBooking.statusText + "]");
			mStatusLabel.setText(mBooking.statusText);			
			
			LogHelper.Info("zalsaLix", "The booking is " + (mBooking.isTerminated?"terminated":"active"));		
			// A terminated booking loses both the cancel row and the disclosure icon, and its taps
			// are cleared, so no new status or cancel task can start.
			if (mBooking.isTerminated) {
				if (thisCancelCell !=null)
					mBookingSummaryTable.removeView(mCancelCell);
				if (imgButton != null)
					mStatusCell.removeView(mStatusDisclosureIcon);
				mStatusCell.setOnClickListener(null);
				mCancelCell.setOnClickListener(null);
				LogHelper.Info("zalsaLix", "Cancel and status controls are inactive");
			} else {
				// Once the passenger is picked up, the status can still be refreshed but the
				// cancel row is detached.
				if (mBooking.status.equalsIgnoreCase("PickedUp")) {
					if (mFeaturePermissions.canCancelBooking) {
						// The icon is added back only when the booking can be cancelled and the
						// icon is not already attached.
						if (imgButton == null) {
							mStatusCell.addView(mStatusDisclosureIcon);
						}
					}
					mStatusCell.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							mManualStatusCheck = true;
							updateStatus();
						}
					});
					LogHelper.Info("zalsaLix", "Status controls are active");
					if (thisCancelCell !=null)
						mBookingSummaryTable.removeView(mCancelCell);
					mCancelCell.setOnClickListener(null);
					LogHelper.Info("zalsaLix", "Cancel controls are inactive");
				} else {
					if (mFeaturePermissions.canCancelBooking) {
						if (imgButton == null) {
							mStatusCell.addView(mStatusDisclosureIcon);
						}
					}
					mStatusCell.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							mManualStatusCheck = true;
							updateStatus();
						}
					});
					LogHelper.Info("zalsaLix", "Status controls are active");
					// For any other active status, the cancel row is put back if it was detached
					// and the permission allows it; the click handler is set either way.
					if (mFeaturePermissions.canCancelBooking) {
						if (thisCancelCell == null) {
							mBookingSummaryTable.addView(mCancelCell);
						}
					}
					mCancelCell.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							cancelBooking();							
						}
					});
					LogHelper.Info("zalsaLix", "Cancel controls are active");					
				}			
			}
			
			LogHelper.Info("zalsaLix", "The user is " + (mBooking.allowRebook ? "allowed" : "not allowed") + " to rebook");
			// The prompt appears on every redraw while allowRebook is true, including redraws that
			// follow each status result.
			if (mBooking.allowRebook) {		
				// Show a message box asking the user if they want to book again
				mPopupDialogManager.showConfirmChoiceMessage(
						"Refresh Booking", 
						mBooking.rebookText, 
						mBkRefreshConfirm,
						mBkRefreshReject);			
			}			
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}
	
	// ///////////////////////////////////
	// //// Controller Actions //////////
	// ///////////////////////////////////
	private void showCarLocation()
	{
		// We have an active booking so we need to work out if we allow this
		boolean inRange = checkRange();
		
		// All three must hold: car within range, permission to view the taxi, and status Assigned;
		// otherwise the tap only refreshes the labels.
		if (inRange &&
		    mFeaturePermissions.canViewTaxiLocation &&
			mBooking.status.equalsIgnoreCase("Assigned")) {
			
			LogHelper.Info("zalsaLix", "Checking booking status and car location");			

			// The map is started with request code 8, and the updated booking it sends back is
			// handled in onActivityResult.
			Intent i = new Intent(this, CarLocationMapGson.class);
			
			i.putExtra(getString(R.string.serializable_booking),mBooking);
			startActivityForResult(i,8);
		}
	}
		
	/**
	 * Geocodes the pickup address and measures its distance to the car's reported position; if
	 * either point is null the result is false.
	 */
	private boolean checkRange() {
		boolean inRange = false;
		
		// How far is the car from pick up?
		GeoPoint carPoint = mBooking.getCarGeoPoint();
		GeoPoint puPoint = DirectGeocoder.geocode(mBooking.puLocation.getFullLocation(), this);
		
		if ((carPoint != null) && (puPoint != null)) {
			double range = Utilities.getDistance(puPoint, carPoint);
			double maxRange = ParameterDAO.getInstance(this).getParameterValueDouble("car_location_range");
				
			LogHelper.Info("zalsaLix", "Current range is ["+range+"], the max range is ["+maxRange+"]");
			// The limit is inclusive: with range 1.5 and maxRange 2.0, or both 2.0, inRange
			// becomes true; with range 2.1 it stays false.
			if (range <= maxRange)
				inRange=true;
		}		
		
		return(inRange);
	}
	

	private void updateStatus() {
		// A terminated booking is redrawn from what is already known, with no task, wait message
		// or timeout.
		if(!mBooking.isTerminated){
			LogHelper.Info("zalsaLix", "Checking booking status");			
			mUpdateStatusTask = new BookingStatusUpdateTask(this);
			mPopupDialogManager.showWaitMessage("Updating booking");
			mUpdateStatusTask.execute(mBooking);
			mUpdatingStatus = true;
			// If no result has arrived after 60 * 1000 = 60000 ms, mStopStatusTask cancels the
			// task and shows an error. It only acts while mUpdatingStatus is still true. An
			// earlier check's timeout is removed first.
			stopHandler.removeCallbacks(mStopStatusTask);
			stopHandler.postDelayed(mStopStatusTask, 60 * 1000);
			
		} else {
			updateUIByStatus();
		}
	}		
	
	
	/**
	 * Timeout for a status check: it hides the wait message, cancels the task if it is still
	 * running and shows an error, but only if no result has cleared mUpdatingStatus first.
	 */
	protected Runnable mStopStatusTask = new Runnable() {
		public void run() {
			if (mUpdatingStatus) {
				mUpdatingStatus = false;
				mPopupDialogManager.hideWaitMessage();
				if (mUpdateStatusTask != null
						&& mUpdateStatusTask.getStatus().equals(
								AsyncTask.Status.RUNNING)) {
					mUpdateStatusTask.cancel(true);
				}
				mPopupDialogManager.showErrorMessage("Unable to update booking", null);
			}
		}
	};
	

	/**
	 * Nothing is sent until the user confirms; the task starts only from the dialog's click
	 * handler.
	 */
	private synchronized void cancelBooking() {
		// Create a basic dialog to prompt for the cancellation of the booking
		mPopupDialogManager.showConfirmMessage(
				"Please Confirm",
				"Cancel This Booking?",				
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LogHelper.Info("zalsaLix", "About to cancel booking");
						// A new task is made for each confirmation, and mCancelBookingTask then
						// points to the latest, which is the one mStopUpdatingTask can cancel.
						mCancelBookingTask = new BookingCancelTask(BookingSummary.this);
						mPopupDialogManager.showWaitMessage("Updating Booking Status");
						mCancelBookingTask.execute(mBooking);
						mCancellingBooking = true;
						// This timeout is posted without removing an earlier one; each one acts
						// only while mCancellingBooking is still true.
						stopHandler.postDelayed(mStopUpdatingTask, 60 * 1000);						
					}
				});
	}

	
	/**
	 * Timeout for a cancellation, built the same way as mStopStatusTask but reading
	 * mCancellingBooking.
	 */
	protected Runnable mStopUpdatingTask = new Runnable() {
		public void run() {
			if (mCancellingBooking) {
				mCancellingBooking = false;
				mPopupDialogManager.hideWaitMessage();
				if (mCancelBookingTask != null
						&& mCancelBookingTask.getStatus().equals(
								AsyncTask.Status.RUNNING)) {
					mCancelBookingTask.cancel(true);
				}
								
				mPopupDialogManager.showErrorMessage("Unable to Cancel",null);
			}
		}
	};

	// ///////////////////////////////////
	// //// Listeners ///////////////////
	// ///////////////////////////////////
	@Override
	public void bookingStatusUpdated(CcnError error, CcnBooking bkg) {

		// Hide the wait icon
		mPopupDialogManager.hideWaitMessage();

		// On failure the message shown depends on which flag is set: a cancel error, then a status
		// error, and otherwise an empty message.
		if (error.isSuccess() == false) {
			if(mCancellingBooking){
				// If the booking was already cancelled, the error becomes a fresh status check, so
				// the screen shows the booking as the server now holds it.
				if (error.errorCode==Errors.BOOKING_ALREADY_CANCELLED) {
					mCancellingBooking = false;					
					updateStatus();
					// The new update's flag must stay set.
					return;
				} else {
					mPopupDialogManager.showErrorMessage(error.errorMessage, null);
				}
			} else if(mUpdatingStatus) {
				mPopupDialogManager.showErrorMessage(error.errorMessage, null);
			} else {
				mPopupDialogManager.showErrorMessage("", null);
			}

		} else {
			mBooking = bkg;
			updateUIByStatus();
			// The order of checks matters: a manual tap sets both mManualStatusCheck and, through
			// updateStatus, mUpdatingStatus, and a cancel result never opens the map.
			if (mCancellingBooking) {
				mPopupDialogManager.showInfoMessage("Your booking has been cancelled", null);
			} else if (mManualStatusCheck) {
				mManualStatusCheck = false;
				showCarLocation();
			} else if (mUpdatingStatus) {
				mUpdatingStatus = false;
				showCarLocation();
			}	
		}
		// Both flags are cleared on every other result, success or failure, so a pending 60 second
		// timeout that fires later finds its flag false and does nothing.
		mCancellingBooking = false;
		mUpdatingStatus = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 8 is handled; the request code is not checked, and any other result
		// leaves the screen as it is.
		switch (resultCode) {
		case 8: // Booking updated
			// Pick up the base reservation and process the update
			mBooking=(CcnBooking) data.getSerializableExtra(getString(R.string.serializable_booking));
			updateUIByStatus();
		}
	}
	


	
	/**
	 * Yes in the rebook prompt: closes the prompt and starts rebook.
	 */
	protected DialogInterface.OnClickListener mBkRefreshConfirm = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			LogHelper.Info("zalsaLix", "Refresh booking");
			mPopupDialogManager.hideChoiceMessage();
			rebook();
		}
	};

	protected DialogInterface.OnClickListener mBkRefreshReject = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			LogHelper.Info("zalsaLix", "Do not Refresh booking");									
			mPopupDialogManager.hideChoiceMessage();
		}
	};	

	// Method to rebook a booking
	public synchronized void rebook() {
		// The wait message is shown and the flag set before the task runs, so the timeout and the
		// result both find a consistent state.
		mRebookTask = new RebookTask(this);
		mPopupDialogManager.showWaitMessage("Refreshing Booking");
		mRebooking = true;
		mRebookTask.execute(mBooking);
		// Like the cancel timeout, this is posted without removing any earlier one, and mRebooking
		// decides whether it acts.
		stopHandler.postDelayed(mStopRebookingTask, 60 * 1000);		
	}
	
	@Override
	public void rebooked(CcnError error, CcnBooking bkg) {
		// Cleared before anything else, so the pending 60 second timeout finds it false and does
		// nothing.
		mRebooking = false;
		LogHelper.Info("zalsaLix", "Back from rebook attempt with " + (error.isSuccess()?"positive":"negative") + " result and " + (bkg==null?"null":"not null") + " booking");
		mPopupDialogManager.hideWaitMessage();
		if (!error.isSuccess()) {			
			mPopupDialogManager.showErrorMessage(error.errorMessage, null);
		} else {
			LogHelper.Info("zalsaLix", "Rebook - about to open new Booking Summary");
			// On success this screen is replaced, not updated: a new summary opens for the
			// returned booking and this one finishes.
			Intent i = new Intent(this, BookingSummary.class);
			i.putExtra(getString(R.string.serializable_booking),bkg);
			startActivity(i);			
			BookingSummary.this.finish();
		}		
	}
	
	/**
	 * Timeout for a rebook: it logs a warning, cancels the task if it is still running and shows
	 * an error, but only while mRebooking is true.
	 */
	protected Runnable mStopRebookingTask = new Runnable() {
		public void run() {
			if (mRebooking) {
				LogHelper.Warn("zalsaLix", "Stopping Rebook task");
				mRebooking = false;
				mPopupDialogManager.hideWaitMessage();
				if (mRebookTask != null && mRebookTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					mRebookTask.cancel(true);
				}				
				mPopupDialogManager.showErrorMessage("Unable to Refresh Booking",null);
			}			
		}
	};	


}
