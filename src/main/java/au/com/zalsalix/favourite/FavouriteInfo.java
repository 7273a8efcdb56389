/*
 * Lets the user edit one favourite trip, received as a serialized CcnFavourite in the launching
 * intent, and then either save it through a background FavouriteSaveTask or turn it straight into
 * a booking. Tapping the pickup row starts a chain of child screens: suburb list, then street
 * list, then street number dialogue. Each result flows back through onActivityResult into
 * mFavourite and the pickup label. The destination row only picks a suburb, and mIsPickupLocation
 * records which row started the pick. Saving copies the form into mFavourite, validates, asks for
 * confirmation and runs the task under a 60-second watchdog; favouriteSaved hands the saved
 * favourite back to the caller.
 */
package au.com.zalsalix.favourite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.booking.BookingInfo;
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
import au.com.zalsalix.listener.IFavouriteSaveListener;
import au.com.zalsalix.tasks.FavouriteSaveTask;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.CcnFavourite;

import java.util.ArrayList;

public class FavouriteInfo extends TaxiActivity implements IFavouriteSaveListener {
	/**
	 * The favourite being edited; every handler writes its changes straight into this object, and
	 * it is what gets saved, returned or booked.
	 */
	public CcnFavourite mFavourite;
	/**
	 * True when the last address tap was on the pickup row; setSuburb reads it once the suburb
	 * list returns, because both rows launch the same suburb list and get the same result code
	 * back.
	 */
	private boolean mIsPickupLocation = true;
	private EditText mBusinessNameField;
	private EditText mFavouriteNameField;
	private RadioButton mBuildingTypeBusinessButton;
	private RadioButton mBuildingTypeHouseButton;
	private RadioButton mCarTypeAnyButton;
	private RadioButton mCarTypeWagonButton;
	private TableRow mPuAddressCell;
	private TableRow mDestAddressCell;
	private TableRow mPuRemarksCell;
	private TextView mPuAddressLabel;
	private TextView mDestAddressLabel;
	private TextView mPuRemarksLabel;
	private TableLayout mFavouriteInfoTable;
	/**
	 * Kept as a field because setBuildingType detaches this row from the table for a house and
	 * must be able to reattach the same view later.
	 */
	private View mBusinessNameRow;
	private FavouriteSaveTask mSaveFavouriteTask;
	/**
	 * Runs mStopSyncTask on the main thread once the save timeout has passed.
	 */
	private Handler mStopHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
				  
        try {
	        setContentView(R.layout.favourite_info);

	        // Keeps the keyboard closed on entry even though the name field can take focus.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	        
	    	// Expects the launcher to have put a favourite under this key; if the extra is
	    	// missing, the exception lands in the catch, which shows the application error.
	    	mFavourite = (CcnFavourite)getIntent().getExtras().getSerializable(getString(R.string.serializable_favourite));

	    	mFavouriteInfoTable = (TableLayout) findViewById(R.id.favouriteInfoTable);
			mFavouriteNameField = (EditText) findViewById(R.id.favouriteNameField);
			mPuAddressLabel = (TextView) findViewById(R.id.puAddressLabel);
			mDestAddressLabel = (TextView) findViewById(R.id.destAddressLabel);
			mPuRemarksLabel = (TextView) findViewById(R.id.puRemarksLabel);
			mBuildingTypeBusinessButton = (RadioButton) findViewById(R.id.radioBusiness);
			mBuildingTypeHouseButton = (RadioButton) findViewById(R.id.radioHouse);
			mBusinessNameField = (EditText) findViewById(R.id.businessNameField);
			mCarTypeAnyButton = (RadioButton) findViewById(R.id.radioAny);
			mCarTypeWagonButton = (RadioButton) findViewById(R.id.radioWagon);
			
	    	mFavouriteNameField.setText(mFavourite.favouriteName);
	    	// The pickup is marked required, so an empty address shows a red "Required"; the
	    	// destination shows only its suburb and may stay blank.
	    	setLabelText(mPuAddressLabel, mFavourite.puLocation.toString(), true);
	    	setLabelText(mDestAddressLabel, mFavourite.destLocation.suburb.toString(), false);
	    	// The car type buttons are null-checked, unlike the other views, so this screen still
	    	// runs when the layout lacks them. A vehicleCategoryID of 0 checks Any and 1 checks
	    	// Wagon; any other value checks neither.
	    	if (mCarTypeAnyButton != null) {
	    		mCarTypeAnyButton.setChecked(mFavourite.vehicleCategoryID == 0);
	    	}
	    	if (mCarTypeWagonButton != null) {
	    		mCarTypeWagonButton.setChecked(mFavourite.vehicleCategoryID == 1);
	    	}

	    	//Look up the address, remarks and business name rows
	    	mPuAddressCell = (TableRow)findViewById(R.id.puAddressCell);
			mDestAddressCell = (TableRow)findViewById(R.id.destAddressCell);
			mPuRemarksCell = (TableRow) findViewById(R.id.puRemarksCell);
			mBusinessNameRow = (TableRow) findViewById(R.id.businessNameCell);

   
			//Make sure we have valid region
	    	if (mFavourite.puLocation.region.regionID == 0) {
	    		mFavourite.puLocation.region = mActiveRegion;
	    	}
	    	
	    	if (mFavourite.destLocation.region.regionID == 0) {
	    		mFavourite.destLocation.region = mActiveRegion;
	    	}
	    	
			//Do we have to select a street
	    	if ((mFavourite.puLocation.suburb.suburbID > 0) && (mFavourite.puLocation.street.streetID == 0)) {
        		@SuppressWarnings("unchecked")
				ArrayList<Object> mtdataStreets = (ArrayList<Object>) getIntent().getExtras().getSerializable("MTDataStreets");
				// A pickup with a suburb but no street (streetID 0) opens the street list at once,
				// which then leads on to the street number dialogue.
				showStreetList(mtdataStreets);
	    	}
			
	    	// Initialise the controls
			mBusinessNameField.setText(mFavourite.puLocation.organisationName);
			
			// A non-empty organisation name means the pickup is a business. Both radios are set by
			// hand so exactly one is checked before setBuildingType reads them.
			if (Utilities.getStringLength(mFavourite.puLocation.organisationName) > 0) {
				mBuildingTypeBusinessButton.setChecked(true);
				mBuildingTypeHouseButton.setChecked(false);		
			} else {
				mBuildingTypeHouseButton.setChecked(true);
				mBuildingTypeBusinessButton.setChecked(false);		
			}
			
			// Normalises the stored category: any value other than 1 becomes 0. For example, 2 is
			// kept as 0, which means any car.
			setCarType(mFavourite.vehicleCategoryID);

			mPuRemarksLabel.setText(mFavourite.puLocation.details.remarkText);
			// Must run after the radios are set above, since it shows or hides the business name
			// row from the business button's state.
			setBuildingType();

			//Event handlers
			mPuAddressCell.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Set before launching so that setSuburb, run later from onActivityResult,
					// updates the pickup rather than the destination.
					mIsPickupLocation = true;
					showSuburbList(true);
				}
			});		

			mDestAddressCell.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					mIsPickupLocation = false;
					showSuburbList(false);
				}
			});
			
			mBuildingTypeBusinessButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					setBuildingType();
				}
			});		

			mBuildingTypeHouseButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					setBuildingType();
				}
			});		

			if (mCarTypeAnyButton != null) {
				mCarTypeAnyButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						setCarType(0);
					}
				});		
			}

			if (mCarTypeWagonButton != null) {
				mCarTypeWagonButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setCarType(1);
					}
				});
			}

			mPuRemarksCell.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					showRemarkList();
				}
			});		    	

        } catch (Exception ex) {
        	// Any failure during setup is logged and ends in an application error dialog tied to
        	// mStopActivityListener.
        	LogHelper.Error("zalsaLix", ex);
        	mPopupDialogManager.showApplicationError(mStopActivityListener);
        }	
    }

    @Override
	protected void onStart() {
		super.onStart();
		
		// mForwardButton comes from the base activity; here it saves, the same as the Save menu
		// item.
		mForwardButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {
				saveFavourite();
			}
		});
		
	}

	/**
	 * Shows the business name row only while Business is checked. Removing a row that is not
	 * attached changes nothing, and the findViewById check stops the row being added twice. It
	 * goes back at child index 4 of the table, so its position depends on the rows before it in
	 * the layout.
	 */
	private void setBuildingType() {
		View thisBusinessNameRow = mFavouriteInfoTable.findViewById(R.id.businessNameCell);
		
		if (!mBuildingTypeBusinessButton.isChecked()) {
			mFavouriteInfoTable.removeView(mBusinessNameRow);
		} else {
			if (thisBusinessNameRow == null) {
				mFavouriteInfoTable.addView(mBusinessNameRow, 4);
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favourite_info_menu, menu);
        return true;
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean res = true;

		int itemID = item.getItemId();

		// Back, Save and Book mirror the screen's own actions; any other item goes to the base
		// class.
		if (itemID == R.id.back_item) {
			finish();
		} else if (itemID == R.id.save_item) {
			saveFavourite();
		}  else if (itemID == R.id.book_item) {
			bookFromFavourite();
		} else {	
			res = super.onMenuItemSelected(featureId, item);
		}
		return res;
	}

	// Launch a suburb list
	private void showSuburbList(boolean parIsPickup) {
		Intent i = new Intent(this, CombinedSuburbList.class);
		i.putExtra("searchable", true);
		i.putExtra("SuburbIsPickup", parIsPickup);
		// A request code is passed, but onActivityResult dispatches on the result code the child
		// returns, so each child screen sets its own code: 1 for a suburb.
		startActivityForResult(i, 1);
	}

	// Launch a street list
	private void showStreetList(ArrayList<Object> MTDataStreets) {
		Intent i = new Intent(this, StreetList.class);
		
		// The street list is limited to the pickup suburb, since only the pickup has a street.
		i.putExtra("suburbID", mFavourite.puLocation.suburb.suburbID);
		i.putExtra("searchable", true);
		
		startActivityForResult(i, 2);
	}

	// Launch the street number dialogue
	private void showStreetNumber() {
		Intent i = new Intent(this, StreetNumber.class);
		
		startActivityForResult(i, 3);
	}
	
	// Launch a remark list
	private void showRemarkList() {
		Intent i = new Intent(this, RemarkList.class);
		i.putExtra("searchable", false);
		startActivityForResult(i, 5);
	}

	/**
	 * Builds the booking from mFavourite as it stands. Suburb, street and remark picks made here
	 * are included, but name and business name text typed since the last save is not copied in.
	 * This screen then closes.
	 */
	private void bookFromFavourite() {
		// Get a booking from the favourite
		CcnBooking booking = mFavourite.toBooking(this);
		
		// Launch Booking Dialogue
		Intent i = new Intent(this, BookingInfo.class);
		i.putExtra(getString(R.string.serializable_booking), booking);

	    startActivity(i);
	    
	    finish();
	}

	/**
	 * Copies the form fields into mFavourite, validates them and starts the save task only after
	 * the user confirms; favouriteSaved receives the outcome. The retry dialogs call this again.
	 */
	private synchronized void saveFavourite() {
        try {
    		LogHelper.Info("zalsaLix", "Saving Favourite");
    		
    		mFavourite.favouriteName = mFavouriteNameField.getText().toString();
    		// A house pickup always saves an empty organisation name, so a business name typed
    		// before switching to House is dropped.
    		mFavourite.puLocation.organisationName = (mBuildingTypeBusinessButton.isChecked()? mBusinessNameField.getText().toString() : "");
    		
    		// An unset passenger count of 0 is saved as 1.
    		if (mFavourite.puLocation.numberOfPassengers == 0) {
        		mFavourite.puLocation.numberOfPassengers = 1;
    		}
    		
    		if (!mFavourite.isValid()) {
    			mPopupDialogManager.showValidateErrorMessage(mFavourite.getError());
    		} else {
    			mPopupDialogManager.showConfirmMessage("Please Confirm", "Save Favourite?", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
	    				mPopupDialogManager.showWaitMessage("Saving your favourite");
	    				// A new task each time, since an AsyncTask can execute only once.
	    				mSaveFavouriteTask = new FavouriteSaveTask(FavouriteInfo.this);
	    				mSaveFavouriteTask.execute(mFavourite);
	        		    // Watchdog: after 60 seconds mStopSyncTask cancels a save that is still
	        		    // running. An earlier save's watchdog is removed first.
	        		    mStopHandler.removeCallbacks(mStopSyncTask);
	        		    mStopHandler.postDelayed(mStopSyncTask, 60000L);
					}
				});
    		}
        } catch (Exception ex) {
        	LogHelper.Error("zalsaLix", ex);
        	mPopupDialogManager.showApplicationError(null);
        }	
	}
	
	@Override
	public void favouriteSaved(CcnError error, CcnFavourite favourite) {
        mPopupDialogManager.hideWaitMessage();
       
       // On success, returns the saved favourite with result code 11, which FavouriteList's
       // onActivityResult uses to reload its list. A web service timeout offers a retry that
       // reruns saveFavourite, and any other error shows its message and keeps this screen open.
       if (error.isSuccess()) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(getString(R.string.serializable_favourite), favourite);
			setResult(11, returnIntent);
			    		    
			finish();
        } else if (error.errorCode == Errors.WEB_SERVICE_TIMEOUT) {
        	mPopupDialogManager.showRetryChoiceMessage("Request Timed Out", mRetrySaveTask, mStopActivityListener);
        } else {
        	mPopupDialogManager.showErrorMessage(error.errorMessage, null);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Codes set by the child screens: 1 suburb, 2 street, 3 street number, 5 remark. Any other
    	// code, such as a cancel, changes nothing.
    	switch (resultCode) {
    	case 1:
    		CcnSuburb selectedSuburb = (CcnSuburb)data.getSerializableExtra(getString(R.string.serializable_suburb));
    		setSuburb(selectedSuburb);
    		break;
    	case 2:
    		CcnStreet selectedStreet = (CcnStreet)data.getSerializableExtra(getString(R.string.serializable_street));
    		setStreet(selectedStreet);
    		break;
    	case 3:
    		String streetNumber = data.getStringExtra("streetNumber");
    		setStreetNumber(streetNumber);
    		break;
    	case 5:
    		Remark selectedRemark = (Remark)data.getSerializableExtra(getString(R.string.serializable_remark));
    		setRemark(selectedRemark);
    		break;	
    	}
	}
	
	/**
	 * Non-empty text is shown in the normal colour. Empty text shows a red "Required" when
	 * required, or stays blank otherwise. labelText must not be null.
	 */
	private void setLabelText(TextView label, String labelText, boolean isRequired) {
		if (labelText.length() > 0) {
			label.setTextColor(getResources().getColor(R.color.text_color));
			label.setText(labelText);
		} else {
			if (isRequired) {
				label.setTextColor(getResources().getColor(R.color.red));
				label.setText("Required");
			} else {
				label.setText("");
			}
		}
	}
	
	/**
	 * Picking a suburb clears the location's street. For the pickup it continues to the street
	 * list, while the destination stops at the suburb.
	 */
	private void setSuburb(CcnSuburb suburb) {
		if (mIsPickupLocation) {
			mFavourite.puLocation.street = new CcnStreet();
			mFavourite.puLocation.suburb = suburb;
			showStreetList(null);
		} else {
			mFavourite.destLocation.street = new CcnStreet();
			mFavourite.destLocation.suburb = suburb;
			setLabelText(mDestAddressLabel, suburb.suburbName, true);
		}
	}
	
	/**
	 * Always updates the pickup, the only location with a street; the street number dialogue
	 * follows.
	 */
	private void setStreet(CcnStreet street) {
		mFavourite.puLocation.street = street;
		setLabelText(mPuAddressLabel, mFavourite.puLocation.toString(), true);
		showStreetNumber();
	}

	/**
	 * Last step of the pickup chain; it refreshes the pickup label with the full address.
	 */
	private void setStreetNumber(String streetNumber) {
		mFavourite.puLocation.streetNumber = Utilities.replaceNullWithEmptyString(streetNumber);
		setLabelText(mPuAddressLabel, mFavourite.puLocation.toString(), true);
	}

	private void setRemark(Remark remark) {
		// Replaces the pickup's whole details object with the chosen remark, not just its text.
		mFavourite.puLocation.details = remark;
		mPuRemarksLabel.setText(remark.remarkText);
	}

	// 1 is a wagon, anything else means any car
	private void setCarType(int carType) {
		if (carType == 1) {
			mFavourite.vehicleCategoryID = 1;
		} else {
			mFavourite.vehicleCategoryID = 0;
		}
	}
	
    /**
     * Used by both timeout paths, the task's own WEB_SERVICE_TIMEOUT result and the watchdog. It
     * reruns the whole saveFavourite flow, including validation and confirmation.
     */
    protected DialogInterface.OnClickListener mRetrySaveTask = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	saveFavourite();
        }
    };

    protected Runnable mStopSyncTask = new Runnable() {
        public void run() {
        	// Acts only if a save task exists and reports that it is still running, so a save that
        	// finished within 60 seconds is left alone.
        	if ((mSaveFavouriteTask != null) && (mSaveFavouriteTask.isRunning())) { 
        		mSaveFavouriteTask.cancel(true);
        		mPopupDialogManager.hideWaitMessage();
        		mPopupDialogManager.showRetryChoiceMessage("Request Timed Out", mRetrySaveTask, mStopActivityListener);
        	}
        }
    };
}
