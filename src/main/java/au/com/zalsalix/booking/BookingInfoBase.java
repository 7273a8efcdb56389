/*
 * Drives the screen where a taxi booking is filled in: it reads a serialized booking from the
 * launching intent, shows it in table rows, radio buttons and labels, and sends it with a
 * BookingCreateTask. Each edit opens a child screen for a result. onActivityResult routes the
 * returned value by result code into setters that update both the booking and its label, and a
 * pickup suburb choice chains on to the street list and then the street number. mIsPickupLocation
 * is the shared flag that tells setSuburb which location to change. createBooking validates and
 * asks for confirmation, mBookClick starts the task under a 60-second timeout, and
 * bookingStatusUpdated handles the reply.
 */
package au.com.zalsalix.booking;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.core.CombinedSuburbList;
import au.com.zalsalix.core.RemarkList;
import au.com.zalsalix.core.StreetList;
import au.com.zalsalix.core.StreetNumber;
import au.com.zalsalix.core.TaxiActivity;
import au.com.zalsalix.lib.CcnStreet;
import au.com.zalsalix.lib.CcnSuburb;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Remark;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.listener.IBookingStatusUpdateListener;
import au.com.zalsalix.tasks.BookingCreateTask;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnContact;
import au.com.zalsalix.vo.CcnError;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Passes itself to BookingCreateTask and takes the server's answer through bookingStatusUpdated,
 * the listener method.
 */
public class BookingInfoBase extends TaxiActivity implements
		IBookingStatusUpdateListener {

	protected TableLayout mBookingInfoTable;
	protected TextView mPuAddressLabel;
	protected TextView mDestAddressLabel;
	protected TextView mPuRemarksLabel;

	protected EditText mBusinessNameField;
	protected RadioGroup mRadioBuildingTypeGroup;
	protected RadioButton mBuildingTypeBusinessButton;
	protected RadioButton mBuildingTypeHouseButton;
	protected RadioButton mRequestTypeNowButton;
	protected RadioButton mRequestTypeLaterButton;
	protected TextView mPuDateTimeLabel;

	protected TableRow mPuAddressCell;
	protected TableRow mDestAddressCell;
	protected TableRow mPuRemarksCell;
	protected TableRow mPuTimeRequiredCell;
	protected TableRow mPuDateTimeCell;
	/**
	 * Kept as a field because setBuildingType detaches this row from the table, and the same
	 * instance must be available to attach again.
	 */
	protected TableRow mBusinessNameRow;

	protected CcnBooking mBooking;
	/**
	 * Chooses whether a returned suburb goes to the pickup or the destination location. It is set
	 * just before the suburb list opens and is read in setSuburb.
	 */
	protected boolean mIsPickupLocation = true;

	protected String mError = "";

	protected BookingCreateTask mCreateBookingTask;

	/**
	 * Schedules the booking timeout. Created with the activity, so mStopSyncTask runs on the
	 * thread that built it.
	 */
	protected Handler mStopHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOptionsMenuResourceID = R.menu.booking_info_menu;

		// process extras
		Bundle b = getIntent().getExtras();
		// getExtras() is null for an intent without extras, and this line then throws, so whoever
		// starts this screen must always put the booking under this key.
		mBooking = (CcnBooking) b.getSerializable(getString(R.string.serializable_booking));
	}

	/**
	 * Needs mBooking from onCreate and a layout holding all these ids, so it can only run after
	 * both. Any exception is logged and ends in the application error popup with the stop-activity
	 * listener.
	 */
	protected void initView() {
		try {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			// get display fields
			mBookingInfoTable = (TableLayout) findViewById(R.id.bookingInfoTable);

			mPuAddressLabel = (TextView) findViewById(R.id.puAddressLabel);
			mDestAddressLabel = (TextView) findViewById(R.id.destAddressLabel);
			mPuRemarksLabel = (TextView) findViewById(R.id.puRemarksLabel);

			mRadioBuildingTypeGroup = (RadioGroup) findViewById(R.id.radioBuildingTypeGroup);
			mBuildingTypeBusinessButton = (RadioButton) findViewById(R.id.radioBusiness);
			mBuildingTypeHouseButton = (RadioButton) findViewById(R.id.radioHouse);
			mBusinessNameField = (EditText) findViewById(R.id.businessNameField);
			mRequestTypeNowButton = (RadioButton) findViewById(R.id.radioNow);
			mRequestTypeLaterButton = (RadioButton) findViewById(R.id.radioLater);
			mPuDateTimeLabel = (TextView) findViewById(R.id.puDateTimeLabel);

			setLabelText(mPuAddressLabel, mBooking.puLocation.toString(), true);
			setLabelText(mDestAddressLabel, mBooking.destLocation.toString(),
					false);

			mRequestTypeNowButton.setChecked(mBooking.isAsap);
			mRequestTypeLaterButton.setChecked(!mBooking.isAsap);

			mPuAddressCell = (TableRow) findViewById(R.id.puAddressCell);
			mDestAddressCell = (TableRow) findViewById(R.id.destAddressCell);
			mPuRemarksCell = (TableRow) findViewById(R.id.puRemarksCell);
			mPuTimeRequiredCell = (TableRow) findViewById(R.id.puTimeRequiredCell);
			mPuDateTimeCell = (TableRow) findViewById(R.id.puDateTimeCell);
			mBusinessNameRow = (TableRow) findViewById(R.id.businessNameCell);

			// make sure we have a region
			if (mBooking.puLocation.region.regionID == 0)
				mBooking.puLocation.region = mActiveRegion;
			if (mBooking.destLocation.region.regionID == 0)
				mBooking.destLocation.region = mActiveRegion;

			// Resumes an address that is only partly entered. With a pickup suburb but no street,
			// the street list opens. With a suburb and a street but an empty number, and not a
			// landmark, the number screen opens.
			if (mBooking.puLocation.suburb.suburbID != 0
					&& mBooking.puLocation.street.streetID == 0) {
				// get streets
				LogHelper.Info("zalsaLix", "Booking already has suburb, get streets");
				@SuppressWarnings("unchecked")
				ArrayList<Object> stdStreets = (ArrayList<Object>) getIntent().getExtras().getSerializable("StdStreets");
				showStreetList(stdStreets);
			} else if (!mBooking.isLandmark && (mBooking.puLocation.suburb.suburbID != 0)
					&& (mBooking.puLocation.street.streetID != 0)
					&& (Utilities.getStringLength(mBooking.puLocation.streetNumber) == 0)) {
				// get street number
				LogHelper.Info("zalsaLix", "Already got suburb and street, get street number");
				showStreetNumber();
			}

			// set building type and business name
			if (Utilities.getStringLength(mBooking.puLocation.organisationName) > 0) {
				mBuildingTypeBusinessButton.setChecked(true);
				mBuildingTypeHouseButton.setChecked(false);
				mBusinessNameField.setText(mBooking.puLocation.organisationName);
			} else {
				mBuildingTypeHouseButton.setChecked(true);
				mBuildingTypeBusinessButton.setChecked(false);
				mBusinessNameField.setText("");
			}

			// Runs after the radio buttons are set, so the business name row is shown only when
			// Business is checked.
			setBuildingType();
			// When isAsap is true, setDateTime ignores this date and clears timeRequired.
			setDateTime(Utilities.dateFromDBDateTime(mBooking.timeRequired));

			// set remarks
			if (mBooking.puLocation.details.remarkID != 0) {
				mPuRemarksLabel
						.setText(mBooking.puLocation.details.remarkText);
			}

			// set event handlers
			mPuAddressCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Editing the pickup by suburb turns it back into a street address, so the
					// street-number prompt applies again.
					mIsPickupLocation = true;
					mBooking.isLandmark = false;
					showSuburbList(true);
				}
			});

			mDestAddressCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mIsPickupLocation = false;
					showSuburbList(false);
				}
			});

			mBuildingTypeBusinessButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setBuildingType();
				}
			});

			mBuildingTypeHouseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setBuildingType();
				}
			});

			mPuRemarksCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showRemarkList();
				}
			});

			mRequestTypeNowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// setDateTime reads isAsap, so the flag must be set before the call.
					mBooking.isAsap = true;
					setDateTime(null);
				}
			});

			// Later does not change isAsap. The flag changes only when the picker returns a date
			// through onActivityResult case 4.
			View.OnClickListener requestTypeListener = new View.OnClickListener() {
				public void onClick(View v) {
					showDateTimePicker();
				}
			};
			mRequestTypeLaterButton.setOnClickListener(requestTypeListener);
			mPuDateTimeCell.setOnClickListener(requestTypeListener);
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// set booking button click event handler
			mForwardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					createBooking();
				}
			});
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}

	/**
	 * Example: with Business checked and the row detached, findViewById returns null and the row
	 * is put back at table index 2. With House checked, the row is removed.
	 */
	protected void setBuildingType() {
		View thisBusinessNameRow = mBookingInfoTable.findViewById(R.id.businessNameCell);
		if (!mBuildingTypeBusinessButton.isChecked())
			mBookingInfoTable.removeView(mBusinessNameRow);
		else if (thisBusinessNameRow == null)
			mBookingInfoTable.addView(mBusinessNameRow, 2);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.back_item:
				finish();
				break;
			case R.id.book_item:
				createBooking();
				break;
			default:
				handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	// event listeners for popup questions
	protected DialogInterface.OnClickListener mNopClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int btn) {
			return;
		}
	};

	/**
	 * Used as the positive choice when no destination suburb is set. It opens the destination
	 * suburb list instead of booking.
	 */
	protected DialogInterface.OnClickListener mSelectDestSuburb = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int btn) {
			mIsPickupLocation = false;
			showSuburbList(false);
		}
	};

	/**
	 * Fires only after the user confirms in createBooking.
	 */
	protected DialogInterface.OnClickListener mBookClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int btn) {
			mPopupDialogManager.showWaitMessage("Booking Your Taxi");
			mCreateBookingTask = new BookingCreateTask(BookingInfoBase.this);
			mCreateBookingTask.execute(mBooking);
			// The timeout is scheduled after execute, and the wait message stays up until a reply
			// or the timeout hides it. An earlier attempt's timeout is removed first.
			mStopHandler.removeCallbacks(mStopSyncTask);
			mStopHandler.postDelayed(mStopSyncTask, 60000L);
		}
	};

	// retry if timeout error
	protected DialogInterface.OnClickListener mRetryListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int btn) {
			createBooking();
		}
	};

	/**
	 * Fires 60000 ms after a booking is sent. It is not removed on a reply, so the isRunning
	 * check is what keeps a finished request from showing a timeout.
	 */
	protected Runnable mStopSyncTask = new Runnable() {
		public void run() {
			if (mCreateBookingTask != null && mCreateBookingTask.isRunning()) {
				mCreateBookingTask.cancel(true);
				mPopupDialogManager.hideWaitMessage();
				mPopupDialogManager.showRetryChoiceMessage("Request Timed Out",
						mRetryListener, mStopActivityListener);
			}
		}
	};

	protected DialogInterface.OnClickListener mInfoBooked = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int btn) {
			showBookingSummary();
		}
	};

	////////////////// start other activities ////////////////////
	protected void showSuburbList(boolean isPickup) {
		Intent intent = new Intent(BookingInfoBase.this, CombinedSuburbList.class);
		intent.putExtra("searchable", true);
		intent.putExtra("SuburbIsPickup", isPickup);
		startActivityForResult(intent, 1);
	}

	/**
	 * Always lists streets for the pickup suburb. Only the pickup address has a street and a
	 * number.
	 */
	protected void showStreetList(ArrayList<Object> MTDataStreets) {
		Intent intent = new Intent(BookingInfoBase.this, StreetList.class);
		intent.putExtra("suburbID", mBooking.puLocation.suburb.suburbID);
		intent.putExtra("searchable", true);
		startActivityForResult(intent, 2);
	}

	protected void showStreetNumber() {
		Intent intent = new Intent(BookingInfoBase.this, StreetNumber.class);
		startActivityForResult(intent, 3);
	}

	// Display the list of Remarks and wait for result
	private void showRemarkList() {
		Intent intent = new Intent(BookingInfoBase.this, RemarkList.class);
		intent.putExtra("searchable", false);
		startActivityForResult(intent, 5);
	}

	// Display date/time picker and wait for result
	protected void showDateTimePicker() {
		Intent intent = new Intent(BookingInfoBase.this, DateTimePicker.class);
		intent.putExtra("datetime", mBooking.timeRequired);
		startActivityForResult(intent, 4);
	}

	// Creates booking
	protected synchronized void createBooking() {
		try {
			CcnContact contact = new CcnContact(BookingInfoBase.this);
			mBooking.bookerName = contact.contactName;
			mBooking.bookerPhoneNumber = contact.contactPhoneNumber;

			mBooking.puLocation.addContact(contact);

			// The name field is read only when Business is checked. Otherwise any leftover text is
			// dropped and the name is stored as empty.
			if (mBuildingTypeBusinessButton.isChecked())
				mBooking.puLocation.organisationName = mBusinessNameField.getText().toString().trim();
			else
				mBooking.puLocation.organisationName = "";

			// default number of passengers
			if (mBooking.puLocation.numberOfPassengers == 0)
				mBooking.puLocation.numberOfPassengers = 1;

			if (!mBooking.isValid()) {
				mPopupDialogManager.showValidateErrorMessage(mBooking.getError());
			} else if (mBooking.destLocation.suburb.suburbID == 0) {
				String msg = "Select destination suburb before booking a Taxi?";
				mPopupDialogManager.showConfirmChoiceMessage(msg, mSelectDestSuburb, mBookClick);
			} else {
				String msg = "Book a Taxi?";
				mPopupDialogManager.showConfirmChoiceMessage(msg, mBookClick, mNopClick);
			}
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(null);
		}
	}

	// This is called when the booking request has been sent to the server.
	// We get notified asynchronously when the server responds.
	public void bookingStatusUpdated(CcnError error, CcnBooking bkg) {
		mBooking.bookingID = bkg.bookingID;

		// show status of booking
		mPopupDialogManager.hideWaitMessage();
		if (error.isSuccess()) {
			mPopupDialogManager.showInfoMessage("Your Taxi is Booked", mInfoBooked);
		} else if (error.errorCode == Errors.WEB_SERVICE_TIMEOUT) {
			mPopupDialogManager.showRetryChoiceMessage("Request Timed Out", mRetryListener, mStopActivityListener);
		} else {
			mPopupDialogManager.showValidateErrorMessage(error.errorMessage);
		}
	}

	/**
	 * finish() after startActivity takes this form off the back stack, so Back from the summary
	 * does not return to a booking already sent.
	 */
	private void showBookingSummary() {
		LogHelper.Info("zalsaLix", "Open Booking Status");
		Intent returnIntent = new Intent(BookingInfoBase.this, BookingSummary.class);
		returnIntent.putExtra(getString(R.string.serializable_booking), mBooking);
		startActivity(returnIntent);
		finish();
	}

	@Override
	// process results when returning from other activities
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on resultCode, not requestCode. Each child screen must return its own code
		// from 1 to 5. RESULT_CANCELED (0) and RESULT_OK (-1) fall to the default and change
		// nothing.
		switch (resultCode) {
			case 1: // suburb
				setSuburb((CcnSuburb) data.getSerializableExtra(getString(R.string.serializable_suburb)));
				Utilities.hideSoftKeyboard(this, mBookingInfoTable);
				break;
			case 2: // street
				setStreet((CcnStreet) data.getSerializableExtra(getString(R.string.serializable_street)));
				Utilities.hideSoftKeyboard(this, mBookingInfoTable);
				break;
			case 3: // street number
				setStreetNumber(data.getStringExtra("streetNumber"));
				Utilities.hideSoftKeyboard(this, mBookingInfoTable);
				break;
			case 4: // requesttime
				GregorianCalendar puDateTime = (GregorianCalendar) data.getSerializableExtra("datetime");
				// A null date from the picker means "now". A non-null date turns the booking into
				// a later request.
				mBooking.isAsap = (puDateTime == null);
				setDateTime(puDateTime);
				break;
			case 5: // set remark text and id
				setRemark((Remark) data.getSerializableExtra(getString(R.string.serializable_remark)));
				break;
			default: // canceled or error;
				break;
		}
	}

	///////////////// utility methods /////////////////////
	protected void setLabelText(TextView label, String labelText, boolean isRequired) {
		if (labelText.length() > 0) {
			label.setTextColor(getResources().getColor(R.color.text_color));
			label.setText(labelText);
		} else if (isRequired) {
			label.setTextColor(getResources().getColor(R.color.red));
			label.setText("Required");
		} else {
			label.setText("");
		}
	}

	// set suburb and display street list
	protected void setSuburb(CcnSuburb suburb) {
		if (mIsPickupLocation) {
			mBooking.puLocation.street = new CcnStreet();
			mBooking.puLocation.suburb = suburb;
			// show street list
			showStreetList(null);
		} else {
			mBooking.destLocation.street = new CcnStreet();
			mBooking.destLocation.suburb = suburb;
			setLabelText(mDestAddressLabel, suburb.suburbName, false);
		}
	}

	// set street and display street number
	protected void setStreet(CcnStreet street) {
		mBooking.puLocation.street = street;
		setLabelText(mPuAddressLabel, mBooking.puLocation.toString(), true);

		// show street number
		showStreetNumber();
	}

	// set street number
	protected void setStreetNumber(String streetNumber) {
		// A null number is stored as an empty string, so later length checks such as the one in
		// initView don't need a null test.
		mBooking.puLocation.streetNumber = Utilities
				.replaceNullWithEmptyString(streetNumber);
		setLabelText(mPuAddressLabel, mBooking.puLocation.toString(), true);
	}

	// set time required
	protected void setDateTime(GregorianCalendar puDateTime) {
		mRequestTypeNowButton.setChecked(mBooking.isAsap);
		mRequestTypeLaterButton.setChecked(!mBooking.isAsap);

		if (!mBooking.isAsap) {
			mBooking.timeRequired = Utilities.dateFormat(puDateTime, Utilities.DATETIME_WEBSERVICE_FORMAT);
			mPuDateTimeLabel.setText(Utilities.dateFormat(puDateTime, Utilities.DATETIME_DISPLAY_FORMAT_SHORT));
			mPuDateTimeCell.setEnabled(true);
			mPuDateTimeCell.setVisibility(View.VISIBLE);
			mPuTimeRequiredCell.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row));
		} else {
			mBooking.timeRequired = null;
			mPuDateTimeLabel.setText(Utilities.DATE_TIME_ASAP);
			mPuDateTimeCell.setEnabled(false);
			mPuDateTimeCell.setVisibility(View.GONE);
			mPuTimeRequiredCell.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_bottom));
		}
	}

	// set remark for booking
	protected void setRemark(Remark remark) {
		mBooking.puLocation.details = remark;
		mPuRemarksLabel.setText(remark.remarkText);
	}

	// override onBackPressed
	@Override
	public void onBackPressed() {
		// Returns RESULT_CANCELED so the caller can tell that no booking was made from this
		// screen.
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}
}
