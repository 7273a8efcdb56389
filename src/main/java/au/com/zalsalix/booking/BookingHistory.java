/*
 * Shows the bookings stored for the active region in a list and refreshes them by syncing in the
 * background. onCreate loads the rows from BookingDAO into a BookingHistoryListAdapter, and both
 * the forward button and the sync menu item call doSync. doSync starts a BookingsSyncTask with
 * this activity as its listener, shows a wait message and posts a 60-second timeout on
 * mStopHandler. bookingSyncComplete either reloads from the DAO or, when mDoStatusSync is set,
 * chains doStatusSync, whose result arrives in bookingStatusSyncComplete. Each completion removes
 * its own timeout runnable, and onDestroy clears any still pending.
 */
package au.com.zalsalix.booking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import au.com.zalsalix.R;
import au.com.zalsalix.core.TaxiListActivity;
import au.com.zalsalix.dao.BookingDAO;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.IBookingStatusSyncListener;
import au.com.zalsalix.listener.IBookingSyncListener;
import au.com.zalsalix.tasks.BookingStatusSyncTask;
import au.com.zalsalix.tasks.BookingsSyncTask;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

import java.util.ArrayList;

public class BookingHistory extends TaxiListActivity implements IBookingSyncListener, IBookingStatusSyncListener{
    
    /**
     * Kept so mStopSyncTask can check its status and cancel it; each doSync replaces it with a new
     * task.
     */
    private BookingsSyncTask                mSyncTask;
    /**
     * Kept so mStopStatusSyncTask can check its status and cancel it; each doStatusSync replaces
     * it.
     */
    private BookingStatusSyncTask           mSyncStatusTask;
    private BookingHistoryListAdapter       mAdapter;
    /**
     * When true, a successful booking sync continues into a status sync instead of re-reading the
     * local store; onCreate sets it to false.
     */
    private boolean                         mDoStatusSync;
    /**
     * True until the first successful status sync: while true doStatusSync shows its own wait
     * message and completion skips the "Sync Complete" message.
     */
    private boolean                         mIsIntialSync;
    
    /**
     * Both timeout runnables are posted here, so onDestroy can drop them with a single call.
     */
    private Handler                         mStopHandler = new Handler();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // Any failure in setup is logged and shown as an application error with
        // mStopActivityListener instead of crashing the activity.
        try {
            setContentView(R.layout.booking_history_list);
            
            mOptionsMenuResourceID = R.menu.location_list_menu;
    
            ArrayList<Object> listItems = getBookingHistory();
            
            mAdapter = new BookingHistoryListAdapter(this, R.layout.custom_row, R.id.row_item, listItems);
            setListAdapter(mAdapter);
            
            // Because mDoStatusSync was just set to false, no status sync starts when the screen
            // opens.
            mIsIntialSync   = true;
            mDoStatusSync   = false;
            if (mDoStatusSync){
                doStatusSync();
            }
        }
        catch (Exception ex){
            LogHelper.Error("zalsaLix",ex);
            // Prevent further errors
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }
    
    @Override 
    protected void onStart(){
        super.onStart();

        try {
            // Wired in onStart, so the listener is set again each time the activity starts; a null
            // mForwardButton throws here and ends in the application error dialog.
            mForwardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doSync();
                }
            });        
        }
        catch (Exception ex){
            LogHelper.Error("zalsaLix",ex);
            // Prevent further errors
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }

    // Setup the booking history list
    private ArrayList<Object> getBookingHistory() {
        // Get bookings for current region
        BookingDAO bookingDAO = BookingDAO.getInstance(this);
        // Only bookings whose region matches mActiveRegion.regionID are returned, and the DAO's
        // list is handed straight to the adapter.
        ArrayList<Object> listItems = bookingDAO.getBookings(mActiveRegion.regionID);

        return listItems;
    }

    
    // Handles menu item requests
    public boolean onMenuItemSelected(int featureId, MenuItem item) { 
        // Back finishes the activity and sync starts doSync, both reported as handled; any other
        // item goes to the superclass and its result is returned.
        boolean handled = true;
        
        int itemID = item.getItemId(); 
        if (itemID == R.id.back_item) { 
            finish();
        }
        else if (itemID == R.id.sync_item) { 
            doSync();
        }
        else {
            handled = super.onMenuItemSelected(featureId, item);
        }
        
        return handled; 
    }
    
    @Override
    protected void onDestroy() {
        // Timeouts still posted go with the screen.
        mStopHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    /**
     * A new task is built on every call, because an AsyncTask instance can be executed only once.
     */
    public void doSync() {
        
        // Perform background sync
        mSyncTask = new BookingsSyncTask(this);
        
        // The wait message stays up until bookingSyncComplete or the timeout hides it.
        mPopupDialogManager.showWaitMessage("Syncing");
        // The timeout is posted right after execute: if the task is still RUNNING after 60000 ms,
        // one minute, mStopSyncTask cancels it.
        mSyncTask.execute();

        // Set a timeout timer
        mStopHandler.postDelayed(mStopSyncTask, 60000);
    }

    // Event handler for sync bookings
    @Override
    public void bookingSyncComplete(CcnError error) {

        try {
            // Removing the timeout first stops a late timeout from cancelling or reporting a sync
            // that has already finished.
            mStopHandler.removeCallbacks(mStopSyncTask);
            
            // error must be non-null; a null one throws and is caught below as an application
            // error.
            if (!error.isSuccess()){
                mPopupDialogManager.hideWaitMessage();
                mPopupDialogManager.showErrorMessage(error.errorMessage, mStopActivityListener);
            }
            else if (mDoStatusSync){
                // The wait message is left showing here, and bookingStatusSyncComplete hides it.
                doStatusSync();
            }
            else {
                // Sync is complete
                mPopupDialogManager.hideWaitMessage();
    
                // The list is re-read from the local store, so it shows whatever the store holds
                // after the sync.
                ArrayList<Object> listItems = getBookingHistory();
                mAdapter.updateList(listItems);
                
                mPopupDialogManager.showInfoMessage("Sync Complete", null);
            }
        }
        catch (Exception ex){
            LogHelper.Error("zalsaLix",ex);
            // Prevent further errors
            mPopupDialogManager.showApplicationError(null);
        }
    }
    
    

    public void doStatusSync() {
        mSyncStatusTask = new BookingStatusSyncTask(this);
        
        // Only the initial status sync shows its own wait message.
        if (mIsIntialSync){
            mPopupDialogManager.showWaitMessage("Syncing");
        }
        // Same one-minute timeout as doSync, handled by mStopStatusSyncTask.
        mSyncStatusTask.execute();
        
        // Set a timeout timer
        mStopHandler.postDelayed(mStopStatusSyncTask, 60000);
    }

    // Event handler for booking status sync
    @Override
    public void bookingStatusSyncComplete(CcnError error, ArrayList<CcnBooking> allBookings) {
    
        try {
            mStopHandler.removeCallbacks(mStopStatusSyncTask);

            // The wait message is hidden for both success and failure.
            mPopupDialogManager.hideWaitMessage();
            
            if (error.isSuccess()){
                // Load any result
                ArrayList<Object> listItems = new ArrayList<Object>();
                // Get the bookings for this region only
                for (CcnBooking booking : allBookings){
                    // Rows are built from the server result, not the DAO, keeping only pickups in
                    // the active region; with active region 3 and bookings in regions 3, 5 and 3,
                    // two rows are shown.
                    if (mActiveRegion.regionID == booking.puLocation.region.regionID)
                        listItems.add(new BookingHistoryItem(booking));
                }
                // Refresh the list
                mAdapter.updateList(listItems);
                // Check if this is the initial sync
                if (mIsIntialSync){
                    // The first successful sync clears the flag silently; later ones report "Sync
                    // Complete".
                    mIsIntialSync = false;
                }
                else {
                    mPopupDialogManager.showInfoMessage("Sync Complete", null);
                }
            }
            else {
                mPopupDialogManager.showErrorMessage(error.errorMessage, mStopActivityListener);
            }
        }
        catch (Exception ex){
            LogHelper.Error("zalsaLix",ex);
            // Prevent further errors
            mPopupDialogManager.showApplicationError(null);
        }

    }
    
    // Called when sync bookings times out
    protected Runnable mStopSyncTask = new Runnable() {
        @Override
        public void run() {

            // Acts only while the task is RUNNING; a finished task is left alone. cancel(true) may
            // interrupt the worker thread.
            if (mSyncTask != null && mSyncTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                // Cancel the sync activity
                mSyncTask.cancel(true);
                mPopupDialogManager.hideWaitMessage();

                // Show error message, then return to list activity
                mPopupDialogManager.showSyncErrorMessage("Tap OK To Go Back", mStopActivityListener);

            }
        }
    };
    
    // Called when booking status sync times out
    protected Runnable mStopStatusSyncTask = new Runnable() {
        @Override
        public void run() {
            // Same check as mStopSyncTask, applied to the status sync task.
            if (mSyncStatusTask != null && mSyncStatusTask.getStatus().equals(AsyncTask.Status.RUNNING)){

                // Cancel the sync activity
                mSyncStatusTask.cancel(true);
                mPopupDialogManager.hideWaitMessage();
                
                // Show error message, then return to list activity
                mPopupDialogManager.showSyncErrorMessage("Tap OK To Go Back", mStopActivityListener);
            }
        }
    };
    
    // Invoked when a list item is clicked; opens the booking summary
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    
        // Fetch booking from local store
        BookingDAO bookingDAO = BookingDAO.getInstance(this);
        // Every adapter item must be a BookingHistoryItem, or this cast throws.
        BookingHistoryItem bookingItem = (BookingHistoryItem)mAdapter.getItem(position);

        // The full booking is re-read by ID and dereferenced at once, so the store must hold it;
        // the row's rebook values then override the stored ones.
        final CcnBooking booking = bookingDAO.getBooking(bookingItem.bookingID);
        booking.allowRebook = bookingItem.allowRebook;
        booking.rebookText = bookingItem.rebookText;
        
        Intent intent = new Intent(this, BookingSummary.class);
        intent.putExtra(getString(R.string.serializable_booking), booking);
        // Request code 6; onActivityResult ignores both the request and result codes.
        startActivityForResult(intent, 6);
    }
    
    // Return from booking summary
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Refresh booking history
        ArrayList<Object> listItems = getBookingHistory();
        // Any return from the summary reloads from the local store, replacing rows that a status
        // sync built from server data.
        mAdapter.updateList(listItems);
    }
}
