/*
 * Shows the favourites stored locally for the active region and lets the user book from, edit or
 * delete one, depending on a three-way mode. The forward button cycles through the modes, while
 * the menu sets a mode directly, adds a favourite or starts a server sync. Each mode change
 * reloads the list from FavouriteDAO, with an "Add Favourite" row at the top in Booking and Edit
 * modes. Editing and adding open FavouriteInfo, and booking opens BookingInfo and closes this
 * screen. Delete and sync run as background tasks whose listeners refresh the list.
 */
package au.com.zalsalix.favourite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.booking.BookingInfo;
import au.com.zalsalix.booking.BookingSummary;
import au.com.zalsalix.core.TaxiListActivity;
import au.com.zalsalix.dao.FavouriteDAO;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IFavouriteDeleteListener;
import au.com.zalsalix.listener.IFavouriteSyncListener;
import au.com.zalsalix.tasks.FavouriteDeleteTask;
import au.com.zalsalix.tasks.FavouritesSyncTask;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.CcnFavourite;

import java.util.ArrayList;

public class FavouriteList extends TaxiListActivity implements IFavouriteSyncListener, IFavouriteDeleteListener  {
	/**
	 * The mode decides what a tap on a row does; mCurrentMode holds the active one.
	 */
	private final int BOOKING_MODE = 1;
	private final int EDIT_MODE = 2;
	private final int DELETE_MODE = 3;
	private FavouriteListAdapter mAdapter;
	private FavouriteDeleteTask mDeleteTask;
	/**
	 * The row last tapped; deleteFavourite reads its ID after the confirm dialog.
	 */
	private FavouriteListItem mSelectedFavourite;
	private FavouritesSyncTask mSyncTask;
	private TextView screenTitle;
	private Handler mStopHandler = new Handler();
	private int mCurrentMode = BOOKING_MODE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        try {
			setContentView(R.layout.favourite_list);

			mOptionsMenuResourceID = R.menu.favourite_list_menu;
			
			screenTitle = (TextView) findViewById(R.id.screenTitle);
			
			// The adapter starts with the Add row, and setMode reloads the list right after.
			ArrayList<Object> listItems = getFavourites(true);

			mAdapter = new FavouriteListAdapter(this, R.layout.custom_row, R.id.row_item, listItems);
			setListAdapter(mAdapter);
			setMode(BOOKING_MODE);
			
        } catch (Exception ex) {
        	LogHelper.Error("zalsaLix", ex);
        	mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
	}
	
    @Override
	public void onStart() {
		super.onStart();
        try {
			mForwardButton.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View view) {
					// Cycles Booking to Edit to Delete and back to Booking.
					if (mCurrentMode == DELETE_MODE) {
						setMode(BOOKING_MODE);
					} else if (mCurrentMode == BOOKING_MODE) {
						setMode(EDIT_MODE);
					} else {
						setMode(DELETE_MODE);
					}
				}
			});
        } catch (Exception ex) {
        	LogHelper.Error("zalsaLix", ex);
        	mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
	}
	
	/**
	 * Reads the region's favourites from FavouriteDAO and, when asked, inserts a placeholder item
	 * at position 0 that sets only its name.
	 */
	private ArrayList<Object> getFavourites(boolean showAddOption) {
        FavouriteDAO favouriteDAO = FavouriteDAO.getInstance(this);
		ArrayList<Object> listItems = favouriteDAO.getFavourites(mActiveRegion.regionID);
		
		if (showAddOption) {
			FavouriteListItem itm = new FavouriteListItem();
			itm.favouriteName = "Add Favourite";
			
			listItems.add(0, itm);
		}
		
		return listItems;
	}
	
	private void updateFavourites(boolean showAddOption) {
		ArrayList<Object> listItems = getFavourites(showAddOption);
		mAdapter.updateList(listItems);
	}
	
	/**
	 * ID 0 opens FavouriteInfo on a new, empty favourite; any other ID loads the favourite from
	 * FavouriteDAO first. FavouriteInfo answers a successful save with result code 11.
	 */
	private void showFavourite(long favouriteID) {
		CcnFavourite favourite = new CcnFavourite();
		
		if (0 != favouriteID) {
			FavouriteDAO favouriteDAO = FavouriteDAO.getInstance(this);
			favourite = favouriteDAO.getFavourite(favouriteID);
		}
		
		Intent i = new Intent(this, FavouriteInfo.class);
		i.putExtra(getString(R.string.serializable_favourite), favourite);
	    startActivityForResult(i, 11);
	}
	
	private void bookFromFavourite(long favouriteID) {
		FavouriteDAO favouriteDAO = FavouriteDAO.getInstance(this);
		CcnFavourite favourite = favouriteDAO.getFavourite(favouriteID);
		
		// Get a booking from the favourite
		CcnBooking booking = favourite.toBooking(this);
		
		// Launch Booking Dialogue
		Intent i = new Intent(this, BookingInfo.class);
		i.putExtra(getString(R.string.serializable_booking), booking);

		startActivityForResult(i, 7);

		finish();
	}
	
	/**
	 * Deletes mSelectedFavourite, passing its ID as a string; the result comes back through
	 * favouriteDeleted.
	 */
	private synchronized void deleteFavourite()	{
		mDeleteTask = new FavouriteDeleteTask(this);
		mPopupDialogManager.showWaitMessage("Deleting");
		
		mDeleteTask.execute(String.valueOf(mSelectedFavourite.favouriteID));
	}
	
    @Override
    public void favouriteDeleted(CcnError error) {
        mPopupDialogManager.hideWaitMessage();
        
        if (!error.isSuccess()) {
        	mPopupDialogManager.showErrorMessage(error.errorMessage, null);
        } 
        
        // Reloads without the Add row, as Delete mode shows it, after both success and failure.
        updateFavourites(false);
    }
    
    @Override
    public void favouriteSyncComplete(CcnError error) {
        mPopupDialogManager.hideWaitMessage();
        
        if (!error.isSuccess()) {
        	mPopupDialogManager.showErrorMessage(error.errorMessage, null);
        } 
        
        // Returning to Booking mode reloads the list, so synced favourites appear even after an
        // error.
        setMode(BOOKING_MODE);
    }
	
	/**
	 * Setting the mode also reloads the list, and only Delete mode hides the Add row. If the title
	 * view is missing, the mode changes but nothing reloads.
	 */
	private void setMode(int val) {
		mCurrentMode = val;
		
		if (screenTitle != null) {
			switch (mCurrentMode) {
				case EDIT_MODE:
					screenTitle.setText("Tap To Edit Favourite");
					screenTitle.setBackgroundResource(R.color.blue);
	            	updateFavourites(true);

					break;
				case DELETE_MODE:
					screenTitle.setText("Tap To Delete Favourite");
					screenTitle.setBackgroundResource(R.color.red);
	    			updateFavourites(false);
					break;
				default:
					screenTitle.setText("Tap To Book From Favourite");
					screenTitle.setBackgroundResource(R.color.dark_green);
	    			updateFavourites(true);
			}
		}
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	mSelectedFavourite = (FavouriteListItem)mAdapter.getItem(position);
    	
    	// In Booking and Delete modes, a row with a non-zero ID books or, after confirmation,
    	// deletes. In Edit mode, or for a row with ID 0, the tap opens FavouriteInfo, and ID 0
    	// gives a new favourite.
    	if ((mSelectedFavourite.favouriteID != 0) && (mCurrentMode != EDIT_MODE)) {
    	    if (mCurrentMode == BOOKING_MODE) {
    			bookFromFavourite(mSelectedFavourite.favouriteID);
    	    } else if (mCurrentMode == DELETE_MODE) {
    	    	mPopupDialogManager.showConfirmMessage("Please Confirm", "This Favourite Will Be Deleted. Are You Sure?", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					deleteFavourite();   				
    				}
    	    	});
    	    }
    	} else {
			showFavourite(mSelectedFavourite.favouriteID);
    	}
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean res = true;

		int itemID = item.getItemId();

		if (itemID == R.id.back_item) {
			finish();
		} else if (itemID == R.id.add_favourite_item) {
			showFavourite(0);
		}  else if (itemID == R.id.sync_item) {
			// A new task for each sync; the wait message stays until favouriteSyncComplete or the
			// watchdog hides it.
			mSyncTask = new FavouritesSyncTask(this);

			mPopupDialogManager.showWaitMessage("Syncing");
			mSyncTask.execute();

			// Watchdog: after 60 seconds mStopSyncTask cancels a sync that is still running. An
			// earlier sync's watchdog is removed first.
			mStopHandler.removeCallbacks(mStopSyncTask);
			mStopHandler.postDelayed(mStopSyncTask, 60000L);
		}  else if (itemID == R.id.book_item) {
			setMode(BOOKING_MODE);
		}  else if (itemID == R.id.edit_favourites_item) {
			setMode(EDIT_MODE);
		}  else if (itemID == R.id.delete_favourites_item) {
			setMode(DELETE_MODE);
		} else {
			res = super.onMenuItemSelected(featureId, item);
		}
		return res;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Result code 11 (favourite saved) reloads the list in Booking mode; code 7 carries a
    	// booking on to BookingSummary and closes this screen.
    	switch (resultCode) {
    	case 11:
    		setMode(BOOKING_MODE);
    		break;
    	case 7:
    		CcnBooking booking = (CcnBooking)data.getSerializableExtra(getString(R.string.serializable_booking));
    		
    		Intent i = new Intent(this, BookingSummary.class);
    		i.putExtra(getString(R.string.serializable_booking), booking);
    	    startActivity(i);
    	    
    	    finish();
    		break;
    	}
	}
	
	// Cancels the sync if it is still running when the timeout fires.
	protected Runnable mStopSyncTask = new Runnable() {
        public void run() {
        	// Checks the AsyncTask status directly. On timeout it offers only a way back through
        	// mStopActivityListener, not a retry.
        	if ((mSyncTask != null) && (mSyncTask.getStatus().equals(AsyncTask.Status.RUNNING))) { 
	    		mSyncTask.cancel(true);
	    		mPopupDialogManager.hideWaitMessage();
	    		mPopupDialogManager.showSyncErrorMessage("Tap OK To Go Back", mStopActivityListener);
        	}
        }
    };
}
