/*
 * Lists previously used pickup locations for the active region, loaded from BookingDAO. A tapped
 * entry becomes a new CcnBooking whose pickup location is handed to BookingInfo. The forward
 * button and the sync menu item both call doSync, which passes this activity to a BookingsSyncTask
 * and posts a 60-second watchdog. bookingSyncComplete cancels that watchdog, hides the wait
 * message, and reloads the list on success. If the watchdog runs first, OK cancels a still-running
 * task and closes the screen.
 */
package au.com.zalsalix.booking;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import au.com.zalsalix.R;
import au.com.zalsalix.core.ItemList;
import au.com.zalsalix.dao.BookingDAO;
import au.com.zalsalix.listener.IBookingSyncListener;
import au.com.zalsalix.tasks.BookingsSyncTask;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

public class LocationList extends ItemList implements IBookingSyncListener
{
	private BookingsSyncTask mSyncTask;
	private BookingDAO mBookingDAO;
	private Handler mStopHandler = new Handler();
	
	public LocationList()
	{
		// The DAO is fetched in the constructor, before onCreate, with this activity as its
		// argument.
		mBookingDAO = BookingDAO.getInstance(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate; the other list fields are set after it returns.
		mContentViewResourceID = R.layout.location_list;
		
		super.onCreate(savedInstanceState);
		
		mOptionsMenuResourceID = R.menu.location_list_menu;
	    mTitleLabel.setText("PREVIOUS LOCATIONS");
	    // Locations are filtered by the regionID of mActiveRegion, which comes from the base
	    // class.
	    mAllItems = mBookingDAO.getLocations(mActiveRegion.regionID);
	    mEnableHeadings = false;
	}
	
	@Override
    protected void onStart()
	{
	    super.onStart();
	       
	    mForwardButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					doSync();
				}
			}
		);
	}
	
	/**
	 * Re-queries the DAO and pushes the fresh list into the adapter, so rows changed by a sync
	 * appear without reopening the screen.
	 */
	private void reloadData()
	{
		mAllItems = mBookingDAO.getLocations(mActiveRegion.regionID);
		mAdapter.updateList(mAllItems);
	}
	
	@Override
    public void onListItemClick(ListView parent, View v, int position, long id)
	{
	    // Casts the entry at the clicked position, so mAllItems must hold LocationListItem objects
	    // in display order. streetID and suburbID go through Integer.parseInt, which throws
	    // NumberFormatException on non-numeric text; their "0" defaults parse to 0.
	    LocationListItem locationItem = (LocationListItem)mAllItems.get(position);
	    CcnBooking booking = new CcnBooking(this);
	    booking.puLocation.organisationName = locationItem.businessName;
	    booking.puLocation.streetNumber = locationItem.streetNumber;
	    booking.puLocation.street.streetID = Integer.parseInt(locationItem.streetID);
	    booking.puLocation.street.streetName = locationItem.streetName;
	    booking.puLocation.suburb.suburbID = Integer.parseInt(locationItem.suburbID);
	    booking.puLocation.suburb.suburbName = locationItem.suburbName;
		booking.puLocation.region = mActiveRegion;
	    
	    Intent i = new Intent(this, BookingInfo.class);
	    i.putExtra(getString(R.string.serializable_booking), booking);
	    startActivity(i);
	    // The list closes after launching BookingInfo, so pressing back there does not return
	    // here.
	    finish();
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Returns true for the back and sync items; any other id gets the base class's answer.
		boolean handled = true;
		int itemID = item.getItemId();
	    
	    if (itemID == R.id.back_item)
		{
	    	finish();
		}	    
	    else if (itemID == R.id.sync_item)
	    {
	    	doSync();
	    }
	    else
	    {
	    	handled = super.onMenuItemSelected(featureId, item);
	    }
		return handled;
	}
	
	private void doSync()
	{
		// A new task is built on each call because an AsyncTask can be executed only once.
		mSyncTask = new BookingsSyncTask(this);
		mPopupDialogManager.showWaitMessage("Syncing");
        mSyncTask.execute();
		// The watchdog fires after 60,000 ms (60 s) unless bookingSyncComplete removes it first.
		mStopHandler.postDelayed(mStopSyncTask, 60000);
	}	
	
	protected Runnable mStopSyncTask = new Runnable()
    {
		public void run()
		{
			mPopupDialogManager.showSyncErrorMessage("Tap OK To Go Back", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mPopupDialogManager.hideWaitMessage();
		        
					// Only a task still in the RUNNING state is cancelled; cancel(true) allows its
					// worker thread to be interrupted.
					if (mSyncTask != null && mSyncTask.getStatus().equals(AsyncTask.Status.RUNNING))
					{
						mSyncTask.cancel(true);
					}
					finish();
				} 							
			});
		}
    };
	
    public void bookingSyncComplete(CcnError error)
	{
	    // Removed first, so the timeout dialog cannot appear after a result has arrived.
	    mStopHandler.removeCallbacks(mStopSyncTask);
		mPopupDialogManager.hideWaitMessage();
		
		// On failure, the error text is shown with the listener that stops the activity; on
		// success, the list is reloaded before the info message appears.
		if (!error.isSuccess())
		{
			mPopupDialogManager.showErrorMessage(error.errorMessage, mStopActivityListener);
		}
		else
		{
			reloadData();
			mPopupDialogManager.showInfoMessage("Sync Complete", null);
		}
	}
}
