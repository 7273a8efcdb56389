package au.com.zalsalix.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.Parameter;
import au.com.zalsalix.lib.Utilities;

/**
 * Push notification state kept in the parameter table. The public fields mirror the stored values
 * and are updated together with them.
 */
public class CcnNotificationSettings {
	
	private static CcnNotificationSettings mInstance = null;
		
	public boolean notificationOffered;
	public boolean notificationsEnabled;
	public String pushNotificationToken;
	public String gcmSenderID;
	
	private Context mContext;


	/**
	 * Singlton pattern, return the singlton class
	 * 
	 * @param context - context of the caller
	 * @return single instance
	 */
	public static CcnNotificationSettings getInstance (Context context){
		// Settings are loaded only when the instance is first created. Call
		// loadNotificationSetting to read them again.
		if (mInstance == null){
			mInstance = new CcnNotificationSettings(context);	
		}
		return mInstance;
	}

	/**
	 * Constructor, load settings from DB
	 * 
	 * @param context - context of the caller
	 */
	public CcnNotificationSettings (Context context){
		
		mContext = context;
		loadNotificationSetting();
	}
		
	/**
	 * load the notification settings from the database
	 * 
	 */
	public void loadNotificationSetting(){		
		ParameterDAO parameterDAO = ParameterDAO.getInstance(mContext);	
		// The DAO instance is shared, so its log tag is switched for these calls and set back to
		// "zalsaLix" at the end.
		parameterDAO.mLogTag = "CcnNotification";	

		// Both flags read as false when they have never been stored.
		notificationOffered = parameterDAO.getParameterValueBoolean("push_notification_offered", false);
		notificationsEnabled = parameterDAO.getParameterValueBoolean("push_notification_enabled", false);
		pushNotificationToken = parameterDAO.getParameterValue("push_notification_token");
		
		// The sender ID comes from resources, not from the database.
		gcmSenderID = mContext.getString(R.string.gcm_sender_id);
		
		parameterDAO.mLogTag = "zalsaLix";
	}
	
	/**
	 * Is the phone registered with GCM, returns true if the phone has a registration token
	 * otherwise false
	 * 
	 * @return boolean - true if phone is registered with GCM, otherwise false
	 */
	public boolean isGcmRegistered(){
		// Registered here only means a non-empty token is held locally.
		return Utilities.stringNotEmpty(pushNotificationToken);
	}
	
	/**
	 * Does the authenticating user have a google account on the device
	 * 
	 * @return boolean - true if the device has a google acount
	 */
	public boolean deviceHasGoogleAcount(){
		boolean hasAccount = false;

		AccountManager acctManager = AccountManager.get(mContext);
		// Any account of type com.google counts, and only the count is checked.
		Account[] accArray = acctManager.getAccountsByType("com.google");
		if (accArray.length >= 1){
			hasAccount = true;
		}
		
		return hasAccount;
	}
	
	/**
	 * Update the phone registration token, the indicator that the device
	 * has been registered with GCM.  This method will update the local database
	 * 
	 * @param isEnabled - indicates is the device has successfully registered with GCM
	 * @param token - the GCM registration token for this device.
	 */
	public void updatePushToken(boolean isEnabled, String token){
		ParameterDAO parameterDAO = ParameterDAO.getInstance(mContext);
		parameterDAO.mLogTag = "CcnNotification";	
		
		notificationsEnabled = isEnabled;
		pushNotificationToken = token;
		// The enabled flag is always saved. The token is kept only when enabled and non-empty and
		// is otherwise deleted, so a disabled device holds no token.
		Parameter notifyParam = new Parameter("push_notification_enabled", Boolean.toString(notificationsEnabled));
		parameterDAO.saveParameter(notifyParam);

		if (isEnabled && Utilities.stringNotEmpty(pushNotificationToken)){
			Parameter notifyKeyParam = new Parameter("push_notification_token", pushNotificationToken);
			parameterDAO.saveParameter(notifyKeyParam);
		}else{
			parameterDAO.deleteParameter("push_notification_token");
		}
		parameterDAO.mLogTag = "zalsaLix";

	}
	
	/**
	 * Record whether push notifications have been offered to the user
	 * 
	 * @param hasOffered
	 */	
	public void setNotificationOffered(boolean hasOffered){
		notificationOffered = hasOffered;
		ParameterDAO parameterDAO = ParameterDAO.getInstance(mContext);	
		parameterDAO.mLogTag = "CcnNotification";	
		// Stored as the text "true" or "false".
		Parameter notifyOfferedParam = new Parameter("push_notification_offered", Boolean.toString(notificationOffered));
		parameterDAO.saveParameter(notifyOfferedParam);
		parameterDAO.mLogTag = "zalsaLix";

	}
}
