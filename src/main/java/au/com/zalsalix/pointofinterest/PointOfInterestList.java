package au.com.zalsalix.pointofinterest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;

import au.com.zalsalix.R;
import au.com.zalsalix.booking.BookingInfo;
import au.com.zalsalix.core.TaxiListActivity;
import au.com.zalsalix.dao.PointOfInterestDAO;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnLocation;
import au.com.zalsalix.vo.PointOfInterest;

import java.util.ArrayList;

/**
 * Lists points of interest for the active region and turns a chosen point into a new booking
 * passed to BookingInfo.
 */
public class PointOfInterestList extends TaxiListActivity {

	/** List Related Objects */
	private PointOfInterestListAdapter mAdapter;

	/**
	 * The point of interest that was selected from the list. The association is kept because some 
	 * actions to do with the selected point can be done directly (out of the context of the list)
	 */
	private PointOfInterestListItem mSelectedPOI;

	private final int POINT_IS_PICKUP = 1;
	private final int POINT_IS_DROPOFF = 2;
	private final String POINT_IS_PICKUP_TEXT = "Pickup From This Point";
	private final String POINT_IS_DROPOFF_TEXT = "Drop Off At This Point";
	private final String CANCEL_TEXT = "Cancel";

	private CharSequence[] mLocationOptions;
	/**
	 * Stays pickup until the dialog choice overrides it.
	 */
	private int mSelectedLocationOption = POINT_IS_PICKUP;

	/**
	 * The search text field which allows for real time client side filtering of POI
	 */
	private EditText mSearchField;

	/**
	 * The ImageButton which will actually do a more comprehensive search through the server
	 */
	private ImageButton mSearchLandmarkButton;

	/**
	 * Created on the UI thread, so posted filter runs execute there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Fired when the activity is starting
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{

			// Set the layout for this screen
			setContentView(R.layout.poi_list);
			
			// Set before activatePermissions, which may replace it with the back-only menu.
			this.mOptionsMenuResourceID = R.menu.poi_list_menu;

			this.mSearchField = (EditText) this.findViewById(R.id.searchField);
			this.mSearchField.addTextChangedListener(this.filterTextWatcher);

			this.mSearchLandmarkButton = (ImageButton) this.findViewById(R.id.forwardButton);;

			// Must run after the search button lookup above, because it hides that button when
			// landmark search is not permitted.
			activatePermissions();
			
			// Setup the data source for this list
			PointOfInterestDAO poiDAO = PointOfInterestDAO.getInstance(this);
			ArrayList<Object> allItems = poiDAO.getPointsOfInterest(this.mActiveRegion.regionID);

			// Use the custom adapter class 
			this.mAdapter = new PointOfInterestListAdapter(this, R.layout.custom_row, R.id.row_item, allItems);

			this.setListAdapter(this.mAdapter);
			
			// Applies the current search text as a filter once the list is set up.
			this.mHandler.postDelayed(mUpdateTimeTask, 500);
			
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			this.mPopupDialogManager.showApplicationError(this.mStopActivityListener);
		}

	}
	
	
	
	/**
	 * Hooks the forward button up to the landmark search
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			
			this.mForwardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showSearchPoints();
				}
			});
			
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			this.mPopupDialogManager.showApplicationError(this.mStopActivityListener);
		}
	}

	
	/**
	 * This method controls which menu options are active depending on the permissions attached to the
	 * organisation/minisite
	 */
	private void activatePermissions()
	{
		
		if (!this.mFeaturePermissions.canSearchLandmarks){
			mSearchLandmarkButton.setEnabled(false);
			mSearchLandmarkButton.setVisibility(ImageButton.GONE);
			this.mOptionsMenuResourceID = R.menu.back_button_menu;
		}
	}
	
	
	/**
	 * Shows a new POI View where search points will be show
	 */
	private void showSearchPoints(){
		Intent i = new Intent(this, PointOfInterestSearch.class);
		// Request code 12; the result comes back through onActivityResult.
		startActivityForResult(i, 12);
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;

		int itemID = item.getItemId();

		if(itemID == R.id.back_item) {
			this.finish();
		} else if (itemID == R.id.search_item) {
			showSearchPoints();
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}


	/**
	 * Execute the required actions based on the selected item
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {

		try {
			// Get the selected item, either a POI or Letter Object
			Object listItem = this.mAdapter.getItem(position);

			// Decide what to do based on what was clicked on
			if (listItem.getClass().equals(PointOfInterestListItem.class)) {
				// Letter heading rows are ignored; only point rows open the selection dialog.
				selectPoint((PointOfInterestListItem) listItem);
			}
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			this.mPopupDialogManager.showApplicationError(null);
		}
	}

	/**
	 * The method gets called when a point on the list is actually clicked on, because a dialog
	 * will allow the user to choose between a pick up and or drop off
	 * @param point - The point that was clicked on
	 */
	private void selectPoint(PointOfInterestListItem point) {

		// Store the point for later use
		this.mSelectedPOI = point;

		LogHelper.Info("zalsaLix", "Got point of interest [" +
		                                this.mSelectedPOI.toString() + "] and " +
		                                (this.mSelectedPOI.isPickup ? "can be" : "can't be") +
		                                " a pickup location");

		// Using a special text array to figure out his selection
		if (this.mSelectedPOI.isPickup) {
			// Points that cannot be pickups get only the drop off option, so positions differ; the
			// click handler compares text, not index.
			mLocationOptions = new CharSequence[] {POINT_IS_PICKUP_TEXT, POINT_IS_DROPOFF_TEXT, CANCEL_TEXT};
		} else {
			mLocationOptions = new CharSequence[] {POINT_IS_DROPOFF_TEXT, CANCEL_TEXT};
		}

		// Create a dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Please Select");
		builder.setItems(mLocationOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (mLocationOptions[item].equals(POINT_IS_PICKUP_TEXT)) {
					mSelectedLocationOption = POINT_IS_PICKUP;
				} else if (mLocationOptions[item].equals(POINT_IS_DROPOFF_TEXT)) {
					mSelectedLocationOption = POINT_IS_DROPOFF;
				} else {
					// Cancel maps to 0, which bookFromPoint treats as no booking.
					mSelectedLocationOption = 0;
				}

				// Pass the selection on to the booking process
				bookFromPoint();
			}
		});

		// Show him the dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Once the user has made a selection, we pack up all the booking details into an
	 * object and send it through to the booking info screen
	 */
	private void bookFromPoint() {

		// Zero means the user cancelled, so nothing happens and the list stays open.
		if (mSelectedLocationOption > 0) {

			// Create a new POI to hold details
			PointOfInterest poi = new PointOfInterest();

			// Get a reference to the point of interest DAO
			if (this.mSelectedPOI.pointID > 0) {
				// Points with an ID of 0 or less are not looked up, so the booking is built from
				// an empty PointOfInterest.
				PointOfInterestDAO poiDAO = PointOfInterestDAO.getInstance(this);
				poi = poiDAO.getPointOfInterest(this.mSelectedPOI.pointID);
			}

			// Create a booking
			CcnBooking booking = new CcnBooking(this);

			// Booking from point
			if (mSelectedLocationOption == POINT_IS_PICKUP) {
				// Pickup is given sequence number 1, and drop off gets 2 below.
				booking.puLocation = CcnLocation.fromAddress(poi, (short) 1, true, poi.pointName);
				booking.puLocation.additionalRemarks = poi.details;
				booking.isLandmark = true;
			} else if (mSelectedLocationOption == POINT_IS_DROPOFF) {
				booking.destLocation = new CcnLocation();
				booking.destLocation.sequenceNumber = 2;
				booking.destLocation.isPickup = false;
				booking.destLocation.region = poi.region;
				booking.destLocation.suburb = poi.suburb;
				booking.destLocation.additionalRemarks = poi.details;
				booking.destLocation.organisationName = poi.pointName;
			}

			// IMPORTANT: Navigate to the BookingInfo screen containing all booking details gathered to date
			Intent i = new Intent(this, BookingInfo.class);

			// Pass the booking to the next screen and making sure it stays together
			i.putExtra(getString(R.string.serializable_booking), booking);

			this.startActivity(i);
			// Finishing here means going back from BookingInfo skips this list.
			this.finish();
		}
	}


	private void reloadData(){
		PointOfInterestDAO poiDAO = PointOfInterestDAO.getInstance(this);
		ArrayList<Object> allItems = poiDAO.getPointsOfInterest(this.mActiveRegion.regionID);
		mAdapter.updateList(allItems);
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (resultCode) {
		case 12:
			// The list is reloaded from the DAO, then the current search text is reapplied after
			// 500 ms.
			reloadData();
			
			mHandler.postDelayed(mUpdateTimeTask, 500);
			
			// The returned item opens the same pickup or drop off dialog as a list tap; null data
			// throws NullPointerException here.
			selectPoint((PointOfInterestListItem)data.getSerializableExtra(
					(getString(R.string.serializable_poi_item))));
			break;
		}
	}
	
	
	/**
	 * filterTextWatcher is used by the edit text search field, to determine when the text
	 * changes.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {


		public void afterTextChanged(Editable s)
		{

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// Do nothing
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

			
			// Removing the pending run before reposting means rapid typing filters only once, 500
			// ms after the last change.
			mHandler.removeCallbacks(mUpdateTimeTask); 
		    mHandler.postDelayed(mUpdateTimeTask, 500);
		}
	};
	
	/** Applies the search field text as a filter on the list. */
    protected Runnable mUpdateTimeTask = new Runnable() {
         public void run() {
         	 Filter filterPoi = mAdapter.getFilter();
         	 filterPoi.filter(mSearchField.getText());
         }
    };
}
