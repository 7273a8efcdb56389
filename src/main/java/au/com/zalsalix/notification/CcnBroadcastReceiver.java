package au.com.zalsalix.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

/**
 * This class handles broadcasts from the Google Cloud Messaging service, it is responsible for handling
 * the registration response and push messages once the device is registered for push notification.
 *
 */
public class CcnBroadcastReceiver extends BroadcastReceiver {
	
	/** Intent broadcast to the application by the GCM service for registration response */
	public static final String INTENT_GCM_REGISTRATION  = "com.google.android.c2dm.intent.REGISTRATION";
	/** Intent Broadcast to the application by the GCM service for push messages */
	public static final String INTENT_GCM_RECEIVE  		= "com.google.android.c2dm.intent.RECEIVE";

	/** The Intent extra value containing any error message */
	private static final String EXTRA_ERROR 		= "error";
	/** The Intent extra value containing the registration ID */
	private static final String EXTRA_REGISTRATION 	= "registration_id";
	/** The Intent extra value containing the unregister indicator */
	private static final String EXTRA_UNREGISTERED 	= "unregistered";

	/**
	 * Handles both GCM registration responses and push messages. Any exception is logged and not
	 * rethrown, and the result code is always RESULT_OK.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
				
		try{
			String action = intent.getAction();		
			String errorMsg = GcmUtilities.extractStringData(intent, EXTRA_ERROR);
			LogHelper.Debug("CcnNotification", "Received action [" + action + "]");
		
			// An error extra takes priority, and the action is not looked at when one is present.
			if (Utilities.stringNotEmpty(errorMsg)){
				LogHelper.Warn("CcnNotification", errorMsg);
			}else if (action.equalsIgnoreCase(INTENT_GCM_REGISTRATION)){
				// registration response: either a registration ID or an unregister indicator
				String registrationID = GcmUtilities.extractStringData(intent, EXTRA_REGISTRATION);
				String unRegistered = GcmUtilities.extractStringData(intent, EXTRA_UNREGISTERED);
			
				// A registration ID wins over the unregister flag if both are present. The ID is
				// only logged here, not stored.
				if (Utilities.stringNotEmpty(registrationID)){
					LogHelper.Info("CcnNotification", "Application registered for GCM");
				}else if(Utilities.stringNotEmpty(unRegistered)){
					LogHelper.Warn("CcnNotification", "Application has been unregistered for GCM");
				}
			}else if (action.equalsIgnoreCase(INTENT_GCM_RECEIVE)){
				LogHelper.Debug("CcnNotification", "Received message from server");
				
				CcnNotificationBuilder notificationBuilder = CcnNotificationBuilder.getInstance(context);
				
				// Throws for message types other than 2 or 3. The catch below absorbs this, so no
				// notification is raised.
				CcnPushNotification pushNotification = new CcnPushNotification(intent);
				notificationBuilder.raiseNotification(pushNotification);
			}
		}catch (Exception ex){
			LogHelper.Error("CcnNotification", ex);
		}
       
		setResultCode(Activity.RESULT_OK);
		return;
	}

}
