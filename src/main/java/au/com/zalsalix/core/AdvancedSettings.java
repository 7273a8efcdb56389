package au.com.zalsalix.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.notification.CcnNotificationSettings;
import au.com.zalsalix.notification.GcmRegistrationTask;
import au.com.zalsalix.notification.GcmUnRegistrationTask;
import au.com.zalsalix.notification.IGcmListener;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnError;

/**
 * this activity allows the user to change the active region and
 * to enable or disable status update notifications
 * 
 */
@SuppressWarnings("deprecation")
public class AdvancedSettings extends TaxiActivity implements IGcmListener 
{
	/** 
	 * authentication details of the customer
	 */  
	private CcnAuthentication mCustAuth;
	
	/** 
	 * task used to register for notifications
	 */  
	private GcmRegistrationTask  mRegisterGcmTask;
	
	
	/** 
	 * task used to un-register from notifications
	 */  
	private GcmUnRegistrationTask  mUnRegisterGcmTask;
	
	/** 
	 * reference to the notification settings
	 */  
	private CcnNotificationSettings mNotificationSettings;

	/** 
	 * This object will be used to execute the stop task after the time has
	 * elapsed
	 */ 
	private Handler mStopHandler = new Handler();
	
    /**
     * AdvancedSettings notification field holder
     */
    private CheckBox mNotificationField;
    
    /**
     * AdvancedSettings instructions field holder
     */
    private TextView mNotificationInstructions;
    
    /**
     * AdvancedSettings region field holder 
     */
    private TextView mActiveRegionField;
    
    /**
     * Layout components used to determine when to show/hide
     * certain elements
     */
    private TableRow mRegionCell;
    private TableRow mNotificationCell;
    
	/**
	 * holds reference to the region that has been selected by the user
	 */ 
	private CcnRegion mSelectedRegion;     
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        try
        {
	        // create the basic layout
	        setContentView(R.layout.advanced_settings); 
	        // The menu resource is set before any lookups, so it is already in place if a later
	        // step throws and the catch block runs.
	        mOptionsMenuResourceID = R.menu.my_details_menu;
	        
	    	// initialize the local objects
	    	mCustAuth = new CcnAuthentication(this);
	    	mNotificationSettings = CcnNotificationSettings.getInstance(this);
	    	
	        // retrieve reference to TableRow defined in xml
	        mRegionCell = (TableRow)findViewById(R.id.regionCell);
	        mNotificationCell = (TableRow)findViewById(R.id.notificationCell);
	        
	        // retrieve reference to the fields defined in xml
	        mActiveRegionField = (TextView)findViewById(R.id.activeRegion);
	        mNotificationField = (CheckBox)findViewById(R.id.activateStatusUpdates);
	        mNotificationInstructions = (TextView)findViewById(R.id.pushNotificationInstructions);
	        
	        // verify features availability
	        if(mNotificationField != null)
	        {
	        	// When push notifications cannot be requested, the row and its instructions are
	        	// hidden. saveDetails checks the same permission, so the checkbox is never read in
	        	// that case.
	        	if(mFeaturePermissions.canRequestPushNotifications)
	        	{
	        		// set field data
	        		mNotificationField.setChecked(mNotificationSettings.notificationsEnabled);
			        String intructions = ParameterDAO.getInstance(this).getParameterValue("push_notification_help_message_android");
			        mNotificationInstructions.setText(intructions);
	        	}
		        else
		        {
		        	mNotificationCell.setEnabled(false);
		        	mNotificationCell.setVisibility(View.GONE);
		        	
                    mNotificationInstructions.setEnabled(false);
                    mNotificationInstructions.setVisibility(View.GONE);
		        }
	        }
	        
	        // show Region menu item
	        if(mActiveRegionField != null && mRegionCell != null)
	        {
	        	// The region row is only shown and clickable when there is more than one region to
	        	// choose from.
	        	boolean showMenu = mFeaturePermissions.hasMultipleRegions();
	        	if(showMenu)
	        	{
	        		mRegionCell.setOnClickListener(mRegionListener);
	        		mRegionCell.setEnabled(true);
	        		mRegionCell.setVisibility(View.VISIBLE);
	        		// This shows the current region without setting mSelectedRegion. saveDetails
	        		// only stores a region after the user has picked one from the list.
	        		setRegion(mActiveRegion);
	        	}	        	
	        	else
	        	{
	        		// With the region row hidden, the notification row becomes the first row of
	        		// the table, so it takes the top-row background.
	        		mNotificationField.setBackgroundResource(R.drawable.table_row_background_top);
	        		mRegionCell.setEnabled(false);
	        		mRegionCell.setVisibility(View.GONE);
	        	}
	        }
	        
        } 
        catch (Exception ex) 
        {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
    	}
    }
    
    /**
     * Setup the required listeners when the activity is started
     */
    @Override
    protected void onStart() 
    {
 	   	super.onStart();
        try
        {        	            
	        // setup the forward button
	        mForwardButton.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View view) 
	            {
	                // The forward button and the save menu item both go through saveDetails.
	                saveDetails();
	            }
	        });	        
        } 
        catch (Exception ex) 
        {
        	LogHelper.Error("zalsaLix", ex);
        	mPopupDialogManager.showApplicationError(mStopActivityListener);     	
        }
        
    }
    
    
	/**
	 * handles the selection of the options menu items
	 */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {	
    	// Only items not matched below are passed to the base class.
    	boolean handled = true;
	    
	    // rule out the item selected
	    int itemID = item.getItemId();
		if (itemID == R.id.back_item)
		{		
        	// finish the current screen
        	this.finish();		
		}
		else if(itemID == R.id.save_item)
		{
			// save the settings
			saveDetails();
		}
	    else
	    {
	    	// perform basic action
	    	handled = super.onMenuItemSelected(featureId, item);
	    }
	    
	    // exit method
	    return handled;
	}
    
    /**
     * this method processes any values returned from calling activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// This switches on the result code, not the request code. Code 14 is the same number used
    	// to start the region list, and it carries the chosen region in the serializable_region
    	// extra.
    	switch(resultCode)
    	{
    		case 14:
    			mSelectedRegion = (CcnRegion) data.getSerializableExtra(getString(R.string.serializable_region));
    			setRegion(mSelectedRegion);
    			break;
    		default:
    			break;
    	}
    	
    }
    
    /**
     * listener that is called when the user selects the
     * region row on this screen.
     */
   protected View.OnClickListener mRegionListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
    		// display the select region screen
        	Intent intent = new Intent(AdvancedSettings.this, RegionList.class);
        	// The region list is opened with searching turned off.
        	intent.putExtra("searchable", false);
        	startActivityForResult(intent, 14); 
        }    	
    };	
	    
    /**
     * Update the value of the region on the UI
     * @param region - region details to be set
     */
    private void setRegion(CcnRegion region)
    {
    	// update the status label
    	if(mActiveRegionField != null)
    	{
    		mActiveRegionField.setText(region.regionName);
    	}
    }
	
	/**
	 * Save the region selected by the user and update the
	 * notification registration when it has changed
	 */
	private void saveDetails()
	{	
		// Register only when notifications are currently off and the box is ticked. Unregister
		// whenever the customer authentication is valid and the box is clear, even if
		// notifications were already off. In every other case, finish straight away. The register
		// and unregister paths keep the screen open until the task reports back or its 60 second
		// timeout fires.
		try
		{
			// requested notification state
			boolean enablePush = false;
			
			// verify push notifications settings
			if(mNotificationField != null && mFeaturePermissions.canRequestPushNotifications)
			{
				enablePush = mNotificationField.isChecked();
			}
			
			// save active region 
			if(mSelectedRegion != null)
			{
				// The region is stored before any notification task starts, so a later
				// notification error does not lose the region choice.
				Utilities.setActiveRegion(this,mSelectedRegion);
			}			

			// check notification settings
			if(!mNotificationSettings.notificationsEnabled && enablePush)
			{
				// register with gcm
				registerGcm();  
			}
			else if(mCustAuth.isValid() && !enablePush)
			{
				// un-register from gcm
				unRegisterGcm(); 
			}
			else
			{
				// exit immediately
				finishAdvancedSettings();
			}
		}
		catch (Exception ex) 
	    {
	    	LogHelper.Error("zalsaLix", ex);
	    	mPopupDialogManager.showApplicationError(null);
	    }
	}
	
	/**
	 * exit the activity with the required result codes
	 */
	protected void finishAdvancedSettings()
	{
    	// report that the settings were edited
   		Intent returnIntent = new Intent();
    	// Result 17 tells the calling screen that the settings were edited.
    	setResult(17, returnIntent);  
    		   		
   		// complete the current screen
    	finish();		
	}
		
	/**
	 * start the registration process with gcm
	 */
	private synchronized void registerGcm()
	{
		// start the registration task
        LogHelper.Info("zalsaLix","Registerning for push notifications");
		mPopupDialogManager.showWaitMessage("Registering for notifications");
    	// Each attempt, including a retry, creates a new task. The timeout runnable checks
    	// whichever task this field holds when it fires, so an earlier attempt's is removed.
    	mRegisterGcmTask = new GcmRegistrationTask(this);
		mRegisterGcmTask.execute(new CcnAuthentication[]{mCustAuth});
    	
    	// stop the registration task and report an error
    	mStopHandler.removeCallbacks(mStopGcmRegistrationTask);
    	mStopHandler.postDelayed(mStopGcmRegistrationTask, 1000 * 60);
	}
	
	/**
	 * stop and notify the user that the task is taking too long and they
	 * can choose to retry the task
	 */
	protected Runnable mStopGcmRegistrationTask = new Runnable()
	{
		public void run()
		{
			// This runs 60 s (1000 * 60 ms) after the task starts. If the task has already
			// finished, nothing happens, so the posted callback is never removed on success.
			if(mRegisterGcmTask.isRunning())
			{
				mPopupDialogManager.hideWaitMessage();
				mRegisterGcmTask.cancel(true);
				// Choosing retry calls registerGcm again, which starts a new task and posts a new
				// timeout.
				mPopupDialogManager.showRetryChoiceMessage("Request Timed Out", mRetryGcmRegistrationTask, mStopActivityListener);
			}
		}	
	};
	
	/**
	 * this listener is called when the user selects to perform multiple
	 * retry's of the registration task
	 */
	protected DialogInterface.OnClickListener mRetryGcmRegistrationTask = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			registerGcm();
		}
	};
	
	/**
	 * start the un-registration process with gcm
	 */
	private synchronized void unRegisterGcm()
	{
		// start the un-registration task
		mPopupDialogManager.showWaitMessage("Un-registering notifications");
		// This is a new task per attempt, with the same 60 s timeout check as registration.
		mUnRegisterGcmTask = new GcmUnRegistrationTask(this);
		mUnRegisterGcmTask.execute();
    	
    	// stop the un-registration task and report an error
    	mStopHandler.removeCallbacks(mStopGcmUnRegistrationTask);
    	mStopHandler.postDelayed(mStopGcmUnRegistrationTask, 1000 * 60);
	}
	
	/**
	 * stop and notify the user that the task is taking too long and they
	 * can choose to retry the task
	 */
	protected Runnable mStopGcmUnRegistrationTask = new Runnable()
	{
		public void run()
		{
			if(mUnRegisterGcmTask.isRunning())
			{
				mPopupDialogManager.hideWaitMessage();
				mUnRegisterGcmTask.cancel(true);
				mPopupDialogManager.showRetryChoiceMessage("Request Timed Out", mRetryGcmUnRegistrationTask, mStopActivityListener);
			}
		}	
	};
	
	/**
	 * this listener is called when the user selects to perform multiple
	 * retry's of the un-registration task
	 */
	protected DialogInterface.OnClickListener mRetryGcmUnRegistrationTask = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			unRegisterGcm();
		}
	};
    
	
	/**
	 * This method is called once the execution has finished
	 * 
	 * @param error - status of the registration being returned
	 */
	@Override
	public void gcmRegistrationUpdated(CcnError error)
	{
		// log the status
		LogHelper.Info("zalsaLix","GCM registration task " + 
				(error.isSuccess() ?  "completed successfully" : "failed"));
		
		// hide the wait dialog
		mPopupDialogManager.hideWaitMessage();
		
		// Success finishes with result 17. Error code 20020 is treated as a timeout and offers a
		// retry of the task that timed out. Any other error shows its message.
		if(error.isSuccess())
		{
			// users push notification setting are updated
			finishAdvancedSettings();
		}
		else if(error.errorCode == Errors.WEB_SERVICE_TIMEOUT)
		{
			// timeout occurred from the gcm task
			// ask the user to retry the request
			mPopupDialogManager.showRetryChoiceMessage("Request Timed Out", 
				(mUnRegisterGcmTask != null) ? mRetryGcmUnRegistrationTask : mRetryGcmRegistrationTask,	mStopActivityListener);
		}
		else
		{
			// something went wrong and the user not registered/un-registered for push notifications
			mPopupDialogManager.showErrorMessage(error.errorMessage, mStopActivityListener);
		}
    }
}
