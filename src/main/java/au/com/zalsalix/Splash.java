package au.com.zalsalix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import au.com.zalsalix.lib.CcnFeaturePermissions;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.PopupDialogManager;
import au.com.zalsalix.listener.ICreateDatabaseListener;
import au.com.zalsalix.listener.IFavouriteSyncListener;
import au.com.zalsalix.listener.ISynchroniseStaticDataListener;
import au.com.zalsalix.notification.CcnNotificationSettings;
import au.com.zalsalix.notification.GcmRegistrationTask;
import au.com.zalsalix.notification.IGcmListener;
import au.com.zalsalix.tasks.CheckCreateDatabaseTask;
import au.com.zalsalix.tasks.FavouritesSyncTask;
import au.com.zalsalix.tasks.StaticDataSyncTask;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnError;

/**
 * Loading screen that runs start-up as a chain of background tasks: database check, static data
 * sync, then push registration or offer, then favourites sync, then a redirect to MainMenu or
 * MyDetails. Each step is started only from the previous step's completion callback.
 */
public class Splash extends Activity
				    implements ICreateDatabaseListener,
				    		   ISynchroniseStaticDataListener,
				    		   IFavouriteSyncListener, IGcmListener
{ 
	private PopupDialogManager mPopupDialogManager = new PopupDialogManager(this);
	/**
	 * Stays RESULT_CANCELED unless changed, in which case mStopActivityListener skips setResult
	 * when closing.
	 */
	private int mResult = RESULT_CANCELED;
	private CcnAuthentication mCustAuth = null;
	private StaticDataSyncTask mSyncStaticDataTask;
	private GcmRegistrationTask mGcmRegisterTask;
	private FavouritesSyncTask mFavouriteSyncTask;
	private CheckCreateDatabaseTask mCheckCreateDBTask;
	public CcnError mSyncError = null;
	private ImageView mSpinner;
	private CcnNotificationSettings mNotificationSettings;
	private CcnFeaturePermissions mPermissions;
	/**
	 * Created with the activity, so the timeout runnables posted here run on the UI thread and can
	 * show dialogs.
	 */
	private Handler mStopHandler = new Handler();
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// Show the loading screen
			setContentView(R.layout.splash);
			
			// Start the spinner animation
			mSpinner = (ImageView)findViewById(R.id.activityIndicator);
			// mSpinner must be found before this call, since startAnimation dereferences it.
			startAnimation();
			
			// Set the log level
			LogHelper.CURRENT_LOG_LEVEL = getResources().getInteger(R.integer.log_level);

			Intent intent = getIntent();
            Uri data = intent.getData();
            
            // Are we been called by a browser?
            if (data != null)
            {
            	// A browser link with path "/resync.do" skips the database check and goes straight
            	// to the static data sync; any other link only shows a message and closes.
            	String scheme = data.getScheme();
            	String host = data.getHost();
            	String path = data.getPath();
            	String queryString = data.getQuery();
             
                LogHelper.Info("zalsaLix", "Got url referal with scheme [" + scheme
                                                                                   + "], host [" + host + "], path [" + path
                                                                                   + "] and Query string [" + queryString +"]");
                 
                // We need to resync the static data
                if(path.equalsIgnoreCase("/resync.do"))
                {
                	// Load the authentication and notification settings as databaseCreationComplete does
                	mCustAuth = new CcnAuthentication(this);
                	mNotificationSettings = CcnNotificationSettings.getInstance(this);
                	// Resync the data
                	syncroniseStaticData();
                }
                else
                {
                	// Build the message
                	String message = "This feature is not supported in this version of " + getResources().getString(R.string.app_name) + ", please download the latest version from Google Play or Samsung Apps";
                	
                	// We are being requested to open another app, this app does not support this call
                	mPopupDialogManager.showInfoMessage(message, mStopActivityListener);
                }
            }
            else
            {
            	// Perform the database check (in background)
            	// If that completes we will do static data sync (in background)
            	// If that completes then we will register for push notifications and sync favourites (in background)
            	// If that completes then we will redirect to the next activity (foreground)
            	
            	// Create the checkdb task
            	LogHelper.Info("zalsaLix", "Staring check DB Task");
            	// On this path authentication and notification settings are created in
            	// databaseCreationComplete, so this task must finish first.
            	mCheckCreateDBTask = new CheckCreateDatabaseTask(this);
                mCheckCreateDBTask.execute();
            }
		}
		catch(Exception ex)
		{
			LogHelper.Fatal("zalsaLix", ex);

			// An error occurred
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}
	
	/**
	 * Starts the spinning animation in the middle of the screen
	 */
	public void startAnimation() 
	{
		// Create the animation object
		RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f); 
		
		// Make the animation take place over 1.2s and interpolate linearly
		anim.setDuration(1200); 
		anim.setInterpolator(new LinearInterpolator());
		
		// Set the repeat type to RESTART and repeat count to Infinite
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(Animation.INFINITE);
		
		// From a valid ImageView instance, call startAnimation()
		mSpinner.startAnimation(anim);
	}

	/**
	 * Called when the create DB task completes. On success the
	 * authentication and notification settings are loaded and
	 * the static data sync is started.
	 * @param error
	 * 					The error/success object from the Create DB task
	 */
	@Override
	public void databaseCreationComplete(final CcnError error)
	{
		try
		{
			// The error object doubles as the success result, so it must not be null; a null
			// throws here and falls into the catch below.
			LogHelper.Info("zalsaLix", "Check DB Task " + (!error.isSuccess()?"failed":"completed successfully"));
			
			// Did the DB check fail
			if(!error.isSuccess())
			{
				// Show the error message
				mPopupDialogManager.showErrorMessage(error.errorMessage, mStopActivityListener);
			}
			else
			{
				// Load our authentication object
				mCustAuth = new CcnAuthentication(this);
				
				// Load the notification settings
				mNotificationSettings = CcnNotificationSettings.getInstance(this);
									
				// Syncronise the static data
				syncroniseStaticData();
			}
		}
		catch(Exception ex)
		{
			LogHelper.Fatal("zalsaLix", ex);
			
			// Any exception in this callback is reported as error 20003 and closes the activity.
			CcnError myError =  new CcnError(Errors.SYNC_FAILED);
			// Update the UI
			mPopupDialogManager.showErrorMessage(myError.errorMessage, mStopActivityListener);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Timeouts still posted go with the screen.
		mStopHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Every posted timeout fires after 60 s (1000 * 60 = 60000 ms), even if the task has already
	 * finished; the runnable does nothing unless the task is still running.
	 */
	protected synchronized void syncroniseStaticData()
	{
		LogHelper.Info("zalsaLix", "Starting sync task");
		
		// Start the StaticDataSyncTask to get static data from the server
        mSyncStaticDataTask = new StaticDataSyncTask(Splash.this);
        mSyncStaticDataTask.execute();
        
        // Prepare a runnable object to cancel the sync
        mStopHandler.postDelayed(mStopDataSync, 1000 * 60);	
	}
	
	protected final DialogInterface.OnClickListener mStopActivityListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dlg, int sumthin) 
	    {
			LogHelper.Info("zalsaLix", "Stop activity listener, closing TaxiActivity");

			// Do we have a result?
			if(mResult != RESULT_CANCELED)
			{
				// Return our result to calling the main activity
				setResult(mResult);	
			}
			
			// OK, Close the activity
	        finish();
	    }
	};
	
	/**
	 * The timeout error is stored in mSyncError so mSyncErrorHandler can read it. Code 20003 is
	 * not one of the reset codes, so that handler closes the activity.
	 */
	protected Runnable mStopDataSync = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Have we a task to cancel?
			if(mSyncStaticDataTask.isRunning())
			{
				// Cancel the task
				mSyncStaticDataTask.cancel(true);
				
				// Update the message
				mSyncError = new CcnError(Errors.SYNC_FAILED);
        		
				// Pass the error message to the user
				mPopupDialogManager.showErrorMessage(mSyncError.errorMessage, mSyncErrorHandler);				
			}
		}
	};
	
	/**
	 * Performs the action triggered when the popup dialog
	 * is selected on an error during the static data sync
	 * This action should invoke the relevant function based
	 * on the error returned.
	 */
	
	private final DialogInterface.OnClickListener mSyncErrorHandler = new DialogInterface.OnClickListener()  
	{
		// Codes 12, 13, 14, 16 and 17 clear the stored customer details and send the user to
		// MyDetails. Any other code just closes the activity.
		public void onClick(DialogInterface dialog, int whichButton)  
	    {
			// Errors that require the customer details to be entered again
			if (mSyncError.errorCode == Errors.INCORRECT_USER_PASSWORD ||
					mSyncError.errorCode == Errors.NO_USER_PASSWORD ||
					mSyncError.errorCode == Errors.ACCOUNT_NOT_FOUND ||
					mSyncError.errorCode == Errors.INVALID_USER_ID ||
					mSyncError.errorCode == Errors.INVALID_PHONE_NUMBER)
			{
				// Reset the authentication (Customer Details)
				LogHelper.Info("zalsaLix", "Resetting account details");
				mCustAuth.resetAuthentication();
				
				// Redirect the activity
				redirectMyDetails();
			}
			else
			{
				// Log an error
				LogHelper.Info("zalsaLix", "Closing splash activity because of error");
				
				// Just close the activity
				finish();
			}
	    }
	};
	
	/**
	 * A timeout is fed into gcmRegistrationUpdated as error 20021, so it follows the same path as
	 * a failed registration.
	 */
	protected Runnable mStopRegistration = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Have we a task to cancel?
			if(mGcmRegisterTask.isRunning() == true)
			{
				// Cancel the task
				mGcmRegisterTask.cancel(true);
				
				CcnError errorTimeout = new CcnError(Errors.GCM_TIMEOUT);
				
				// Update the UI
				gcmRegistrationUpdated(errorTimeout);
			}
		}
	};
	
	/**
	 * Branch order matters: registration when the feature is allowed and notifications are
	 * enabled, an offer when allowed but never offered, otherwise favourites sync with valid
	 * details, otherwise MyDetails.
	 */
	public void staticDataSynchronised(CcnError error)
	{
		try
		{
			LogHelper.Info("zalsaLix", "Sync task " + (!error.isSuccess()?"failed":"completed successfully"));
			
			// Did the sync succeed
			if(error.isSuccess())
			{
				// Load our authentication again once the sync is completed
				mCustAuth.loadAuthentication();
				
				// Load the new set of permissions
				mPermissions = CcnFeaturePermissions.getInstance(this);
				
				if(mPermissions.canRequestPushNotifications == true && mNotificationSettings.notificationsEnabled == true)
				{
					// Request the push notification id
					registerPushNotifications();
				}
				else if(mPermissions.canRequestPushNotifications == true && mNotificationSettings.notificationOffered == false)
				{
					// Offer Push notifications
					offerPushNotifications();
				}
				else if(mCustAuth.isValid())
				{
					// Syncronise favourites
					syncFavourites();
				}
				else
				{
					// Redirect not authenticated
					redirectMyDetails();
				}
			}
			else
			{
				// Store the error message
				mSyncError = error;
				
				// Update the UI 
				mPopupDialogManager.showErrorMessage(error.errorMessage, mSyncErrorHandler);
			}
		}
		catch(Exception ex)
		{
			LogHelper.Fatal("zalsaLix", ex);
			
			CcnError myError =  new CcnError(Errors.SYNC_FAILED);
			// Update the UI
			mPopupDialogManager.showErrorMessage(myError.errorMessage, mStopActivityListener);
		}
	}
	
	protected synchronized void registerPushNotifications()
	{
		LogHelper.Info("zalsaLix", "Starting GCM registration task");	

		mGcmRegisterTask = new GcmRegistrationTask(Splash.this);
        
        // Updates the GCM Register ID
		mGcmRegisterTask.execute(mCustAuth);
        
        // Prepare a runnable object to cancel the registration task if takes too long
        mStopHandler.postDelayed(mStopRegistration, 1000 * 60);	
	}
	
	/**
	 * A registration failure is not fatal: after the error dialog the chain continues through
	 * mPushErrorHandler.
	 */
	public void gcmRegistrationUpdated(CcnError error)
	{
		LogHelper.Info("zalsaLix", "GCM registration task " + (!error.isSuccess()?"failed":"completed successfully"));
		if(!error.isSuccess())
		{
			// Update the UI 
			mPopupDialogManager.showErrorMessage(error.errorMessage, mPushErrorHandler);
		}
		else
		{
			if(mCustAuth.isValid())
			{
				// Syncronise favourites
				syncFavourites();
			}
			else
			{
				// Redirect not authenticated
				redirectMyDetails();
			}
		}
	}
	
	/**
	 * On timeout the user is redirected without waiting for the favourites.
	 */
	protected Runnable mStopFavouriteSync = new Runnable() {
		@Override
		public void run() {
			// Have we a task to cancel?
			if(mFavouriteSyncTask.isRunning() == true){
				// Cancel the task
				mFavouriteSyncTask.cancel(true);
				
				redirectActivity();
			}
		}
	};
	
	protected synchronized void syncFavourites(){
		
		LogHelper.Info("zalsaLix", "Starting Sync Favourites task");
		
		mFavouriteSyncTask = new FavouritesSyncTask(Splash.this);
        mFavouriteSyncTask.execute();
        
        // Prepare a runnable object to cancel the sync
        mStopHandler.postDelayed(mStopFavouriteSync, 1000 * 60);	
	}
	
	/**
	 * Favourites errors are only logged. The redirect always runs, even if logging throws.
	 */
	public void favouriteSyncComplete(CcnError error){
		
		try
		{
			LogHelper.Info("zalsaLix", "Sync favourites task " + (!error.isSuccess()?"failed":"completed successfully"));
			
			if(!error.isSuccess())
			{
				// Log the error
				LogHelper.Warn("zalsaLix", error.errorMessage);
			}
		}catch(Exception ex)
		{
			LogHelper.Warn("zalsaLix", ex);
		}
		
		redirectActivity();
	}
	
	private void redirectActivity()
	{
		// Do we have an authentication? If so redirect to Main Menu
		if(mCustAuth.isValid() == true)
		{
			// Customer Information has been entered, redirect to main menu
			redirectMainMenu();
		}
		else
		{
			// Authentication has failed, redirect to confirm details
			redirectMyDetails();
		}
	}
	
	/**
	 * Accepting the offer goes straight into registration, which carries its own 60 s timeout.
	 */
	protected DialogInterface.OnClickListener mAcceptPushListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int sumthin) {
			
			// Perform the attempt to request an GCM registration
			registerPushNotifications();
	    }
	};
	
	protected DialogInterface.OnClickListener mRejectPushListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int sumthin) {
			if(mCustAuth.isValid())
			{
				// Sync favourites
				syncFavourites();
			}
			else
			{
				// Redirect to my details
				redirectMyDetails();
			}
	    }
	};
	
	/**
	 * After a push error, start-up continues exactly as if notifications had been declined.
	 */
	protected DialogInterface.OnClickListener mPushErrorHandler = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int sumthin) {
			
	    	// Hide the message
			mPopupDialogManager.hideErrorMessage();
			   	
			if(mCustAuth.isValid())
			{
				syncFavourites();
			}
			else
			{
				// Redirect to my details
				redirectMyDetails();
			}
	    }
	};
	
	/**
	 * The offered flag is set as soon as the dialog is shown, so the question is never asked
	 * again, whether or not the user answers.
	 */
	public void offerPushNotifications() 
	{
		LogHelper.Info("zalsaLix", "Offering push notifications");	
		String message = "Would you like Push Notifications for approaching taxis?";		
		
		// Display the message with context menu
        mPopupDialogManager.showConfirmChoiceMessage(message, mAcceptPushListener, mRejectPushListener);
		
        // Set the notificationOffer flag to true
		mNotificationSettings.setNotificationOffered(true);
	}
	
	private void redirectMainMenu()
	{
		LogHelper.Info("zalsaLix", "Redirecting to MainMenu");
		
		Intent i = new Intent(this, MainMenu.class);
		startActivity(i);
		// Finishing removes the splash from the back stack, so Back does not return to it.
		finish();
	}
	
	private void redirectMyDetails()
	{
		LogHelper.Info("zalsaLix", "Redirecting to MyDetails");
		
		Intent i = new Intent(this, MyDetails.class);
		startActivity(i);
		finish();
	}	
}
