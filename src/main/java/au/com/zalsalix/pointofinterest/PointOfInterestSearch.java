/*
 * Lets the user search points of interest page by page and pick one for bookings. A query, page
 * number and page size go to a SearchPointOfInterestTask, which replies through
 * searchResultsReturned; a 60-second Handler callback cancels the task if that reply has not come.
 * Each reply replaces the list contents and decides which paging buttons show. Picking a row asks
 * for confirmation, rewrites the stored point from local street data when it has a positive id,
 * and returns the item to the caller in the result intent.
 */
package au.com.zalsalix.pointofinterest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.com.zalsalix.R;
import au.com.zalsalix.core.TaxiListActivity;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.PointOfInterestDAO;
import au.com.zalsalix.lib.CcnAddress;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.ISearchPointOfInterestListener;
import au.com.zalsalix.tasks.SearchPointOfInterestTask;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.PointOfInterest;

import java.util.ArrayList;

public class PointOfInterestSearch extends TaxiListActivity implements ISearchPointOfInterestListener {

	private ImageButton mSearchButton;
	private View mSearchNextButton, mSearchPreviousButton;
	private EditText mSearchField;
	/**
	 * Backing list for the adapter; searchResultsReturned builds a fresh list and passes it
	 * through updateList instead of editing this one in place.
	 */
	private ArrayList<Object> mAllItems;
	private PointOfInterestListAdapter mAdapter;
	private LinearLayout mContainer;
	private Handler mStopHandler = new Handler();
	private SearchPointOfInterestTask mSearchPOITask;

	private PointOfInterestListItem mSelectedPOI;

	/**
	 * True from execute until the reply or the timeout; the timeout callback acts only while this
	 * is set, so a timeout that runs after a reply does nothing.
	 */
	private boolean mSearching = false;

	/**
	 * One-based page sent to the task; searchPoints resets it to 1 and only the paging buttons
	 * move it.
	 */
	private int mPage = 1;
	/**
	 * Page size; a reply with exactly this many rows is taken to mean another page may exist.
	 */
	private int mRecPerPage = 10;

	/**
	 * Search type sent with each request; it is replaced by the type the task reports when it
	 * returns, so paging keeps that type.
	 */
	private String mSearchType = "Phrase";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.poi_search);
			mOptionsMenuResourceID = R.menu.poi_list_menu;
			mContainer = (LinearLayout)findViewById(R.id.container);
			mSearchField = (EditText) findViewById(R.id.searchField);
			mSearchButton = (ImageButton) findViewById(R.id.searchButton);
			mSearchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchPoints();
				}
			});
			mSearchPreviousButton = findViewById(R.id.previousButton);
			mSearchPreviousButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchPrevious();
				}
			});
			mSearchNextButton = findViewById(R.id.nextButton);
			mSearchNextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchNext();
				}
			});

			mAllItems = new ArrayList<Object>();
			mAdapter = new PointOfInterestListAdapter(this, R.layout.poi_list_row, R.id.row_item, mAllItems);
			mAdapter.mEnableHeadings = false;
			setListAdapter(mAdapter);
			// Both paging buttons are detached from the container here; setNavigationButtons
			// afterwards only changes their visibility.
			mContainer.removeView(mSearchPreviousButton);
			mContainer.removeView(mSearchNextButton);
		} catch (Exception ex) {
			// Any failure while building the screen is logged and shown as an application error
			// that uses the stop-activity listener.
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true for the two items handled here and passes every other id to the base class.
		boolean handled = true;
		int itemID = item.getItemId();
		if (itemID == R.id.back_item) {
			finish();
		} else if(itemID == R.id.search_item) {
			searchPoints();
		} else {
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	/**
	 * Search timeout, run 60 s after doSearch posts it. It acts only if a search is still flagged
	 * and the task is running: it hides the wait message, cancels the task with interrupt and
	 * reports a connection timeout.
	 */
	protected Runnable mStopSearchTask = new Runnable() {
		public void run() {
			if (mSearching && (mSearchPOITask != null) && (mSearchPOITask.getStatus().equals(AsyncTask.Status.RUNNING))) {
				mSearching = false;
				mPopupDialogManager.hideWaitMessage();
				mSearchPOITask.cancel(true);
				mPopupDialogManager.showErrorMessage("Unable To Search", "Connection Timed Out", null);
			}
		}
	};

	/**
	 * Each call builds a new task, because an AsyncTask instance can execute only once. The
	 * timeout is posted after execute, and searchResultsReturned removes it when the reply
	 * arrives.
	 */
	private synchronized void doSearch() {
		mSearchPOITask = new SearchPointOfInterestTask(this, mActiveRegion.regionID);
		mSearchPOITask.setSearchText(mSearchField.getText().toString());
		mSearchPOITask.setSearchType(mSearchType);
		mPopupDialogManager.showWaitMessage("Searching");
		// Task input is {page, recordsPerPage}, for example {2, 10} for the second page of ten.
		mSearchPOITask.execute(new Integer[] { mPage, mRecPerPage });
		mSearching = true;
		mStopHandler.postDelayed(mStopSearchTask, 60000);
	}

	private void searchPoints() {
		// Each user-started search goes back to page 1 and the "Phrase" type. The type the task
		// finishes with is read back in searchResultsReturned.
		mPage = 1;
		mSearchType = "Phrase";
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
		doSearch();
	}

	private void searchPrevious() {
		// Moves back one page and searches again with the current text and type.
		mPage--;
		doSearch();
	}

	private void searchNext() {
		// Moves forward one page and searches again with the current text and type.
		mPage++;
		doSearch();
	}

	/**
	 * Runs after the user confirms a row. For a point with a positive id, the stored record is
	 * deleted and saved again with street, suburb and region looked up from the item's region,
	 * suburb and street ids; the chosen item is then returned and the screen closes.
	 */
	private void selectPoint() {
		PointOfInterestDAO poiDAO = PointOfInterestDAO.getInstance(this);

		if (mSelectedPOI.pointID > 0) {
			poiDAO.deletePointOfInterest(mSelectedPOI.pointID);
			LocationDAO locationDAO = LocationDAO.getInstance(this);
			// The fields of the returned address are read directly below, so this lookup must
			// yield an address for these ids.
			CcnAddress address = locationDAO.getSuburbStreetAddress(mSelectedPOI.regionID, mSelectedPOI.suburbID, mSelectedPOI.streetID);
			PointOfInterest poi = new PointOfInterest();
			poi.pointID = mSelectedPOI.pointID;
			poi.pointName = mSelectedPOI.pointName;
			poi.street = address.street;
			poi.suburb = address.suburb;
			poi.region = address.region;

			poi.streetNumber = mSelectedPOI.streetNumber;
			poi.details = mSelectedPOI.details;
			poi.isPickup = mSelectedPOI.isPickup;
			poiDAO.savePointOfInterest(poi);
		}

		Intent returnIntent = new Intent();
		// The selected item goes back under the key held in the serializable_poi_item string, with
		// result code 12.
		returnIntent.putExtra(getString(R.string.serializable_poi_item), mSelectedPOI);
		setResult(12, returnIntent);
		finish();
	}

	/**
	 * Callback from the search task. Removing the timeout first keeps it from raising a second
	 * error after the reply.
	 */
	public void searchResultsReturned(CcnError error, ArrayList<PointOfInterestListItem> results) {
		mStopHandler.removeCallbacks(mStopSearchTask);
		mSearching = false;
		mPopupDialogManager.hideWaitMessage();
		// The task's final search type is kept so the next page request uses the same type.
		mSearchType = mSearchPOITask.getmSearchType();
		if (error.isSuccess()) {
			// A new list is built on success, so an empty result also clears the rows on screen.
			mAllItems = new ArrayList<Object>();
			for (PointOfInterestListItem item : results) {
				mAllItems.add(item);
			}
			mAdapter.updateList(mAllItems);
			setNavigationButtons();
		} else {
			// On failure the error is shown and the list and buttons stay as they were.
			mPopupDialogManager.showErrorMessage(error.errorMessage, null);
		}
	}

	/**
	 * Chooses the paging buttons from the page number and row count. With 10 per page: 10 rows on
	 * page 1 shows only Next; 10 rows on page 3 shows both; 4 rows on page 3 shows only Previous;
	 * 0 rows on page 1 shows neither and reports that no results were found.
	 */
	private void setNavigationButtons() {
		View nextButton = mSearchNextButton;
		View previousButton = mSearchPreviousButton;

		if (mAllItems.size() == mRecPerPage) {
			nextButton.setVisibility(View.VISIBLE);
			if (mPage > 1) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.INVISIBLE);
			}
		} else if(mPage > 1) {
			previousButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
			// On later pages an empty reply reports that no more results exist.
			if (mAllItems.size() == 0) {
				mPopupDialogManager.showInfoMessage("No More Results Have Been Found", null);
			}
		} else {
			if (mAllItems.size() == 0) {
				mPopupDialogManager.showInfoMessage("No Results Have Been Found", null);
			}
			
			previousButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		}
	}

	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The clicked row is kept in a field so the confirm listener can read it; only confirming
		// calls selectPoint.
		mSelectedPOI = (PointOfInterestListItem) mAdapter.getItem(position);

		mPopupDialogManager.showConfirmMessage("Please Confirm", "Use This Point For Bookings?", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectPoint();
			}
		});
	}

}
