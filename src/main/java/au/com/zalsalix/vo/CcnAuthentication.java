/*
 * Holds the device, application and user details sent with web service calls, and serializes them
 * for ksoap2 as ten string properties. The constructor fills application details from the package
 * manager and user details from ParameterDAO; saveLocally and setWebCallCounter write values back
 * through the same DAO. computeSecurityToken must run before the object is serialized, because
 * property 0 returns mSecurityToken, which stays null until then. isValid fills an error list that
 * getErrorMessage later joins.
 */
package au.com.zalsalix.vo;

import android.content.Context;
import android.content.pm.PackageManager;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Parameter;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.service.AuthenticationService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class CcnAuthentication implements Serializable, KvmSerializable
{
    /**
	 * Magic number to identify this object across the JVM
	 */
	private static final long serialVersionUID = -1053678338426579338L;
	private String mSecurityToken;  // Derived from the device ID and the web call counter
	public String applicationID;    // {Application Name} {Application Version}
	public String applicationName;
	public String applicationVersion;   // {versionName}.{versionCode}
	public String deviceID;
    public String emailAddress;
    public String userPassword;
    public String contactName;
    public String phoneNumber;
    public String pushNotificationToken;
    /**
     * Used for resources, the package manager and each ParameterDAO lookup, so loading, saving and
     * the counter methods need it.
     */
    private Context mContext;
    /**
     * Filled by isValid and read by getErrorMessage; it starts empty, so getErrorMessage returns
     * an empty string if isValid has not run.
     */
    private ArrayList<String> mErrors = new ArrayList<String>();
    
    public CcnAuthentication(Context ctx)
    {
    	this.mContext = ctx;
    	this.loadApplicationDetails();
    	this.loadAuthentication();
    }

	public void loadApplicationDetails()
	{
		try
		{
			this.deviceID = Utilities.getDeviceID(this.mContext);
			this.applicationName = mContext.getString(R.string.app_name) + " " + "Android";

			// Get the version of the application itself
			this.applicationVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			// Appends versionCode to versionName: versionName 2.1 and versionCode 15 give 2.1.15,
			// and applicationID then becomes the app name, Android and 2.1.15 joined by spaces.
			this.applicationVersion += "." + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

			this.applicationID = applicationName + " " + applicationVersion;
		}
		catch(PackageManager.NameNotFoundException ex)
		{
			// The first package lookup throws here, so applicationVersion and applicationID stay
			// unset while deviceID and applicationName are already filled.
			LogHelper.Warn("zalsaLix", ex);
		}
	}

	public void loadAuthentication()
	{
		ParameterDAO db = ParameterDAO.getInstance(mContext);
		this.emailAddress = db.getParameterValue("user");
		this.userPassword = db.getParameterValue("pwd");
		this.contactName = db.getParameterValue("contact_name");
		this.phoneNumber = db.getParameterValue("phone");
		this.pushNotificationToken = db.getParameterValue("push_notification_token");
	}
	
	/**
	 * Persists only the phone, contact name, email and password; the push notification token is
	 * not written here, and the counter is stored by setWebCallCounter.
	 */
	public void saveLocally()
	{
		LogHelper.Info("zalsaLix", "Write the authentication object back to the database");
		ParameterDAO db = ParameterDAO.getInstance(mContext);
		Parameter parameter1 = new Parameter("phone", phoneNumber);
		Parameter parameter2 = new Parameter("contact_name", contactName);
		Parameter parameter3 = new Parameter("user", emailAddress);
		Parameter parameter4 = new Parameter("pwd", userPassword);
		db.saveParameter(parameter1);
		db.saveParameter(parameter2);
		db.saveParameter(parameter3);
		db.saveParameter(parameter4);
	}

	public void encryptPassword(String pwd)
	{
		String msg = "<PASSWORD_SALT_PLACEHOLDER> " + pwd;
		// Replaces userPassword with the scrambled form of a fixed prefix, a space and the plain
		// password; nothing is persisted until saveLocally runs.
		this.userPassword = AuthenticationService.scramblePhrase(msg);
	}

	public void computeSecurityToken(boolean useCounter)
	{
		// Without the counter the token depends only on the device ID, with 0 in the counter's
		// place; a counter of 7 makes the scrambled text end in the device ID, a space and 7.
		int counter = 0;
		if(useCounter)
		{
			counter = this.getWebCallCounter();
		}
		String msg = "<TOKEN_SALT_PLACEHOLDER> " + this.deviceID + " " + Integer.toString(counter);
		this.mSecurityToken = AuthenticationService.scramblePhrase(msg);
	}

	public int getWebCallCounter()
	{
		// Reads the counter from previous_location_count_limit, the same key setWebCallCounter
		// writes.
		return ParameterDAO.getInstance(mContext).getParameterValueInteger("previous_location_count_limit");
	}

	public int setWebCallCounter(int counter)
	{
		ParameterDAO db = ParameterDAO.getInstance(mContext);
		Parameter paramCounter = new Parameter("previous_location_count_limit", Integer.toString(counter));
		db.saveParameter(paramCounter);
		return counter;
	}

	public void resetAuthentication()
	{
		// Clears the four user fields and persists them, then zeroes the stored counter; deviceID,
		// the application details and the push notification token are kept.
		this.phoneNumber = "";
		this.contactName = "";
		this.emailAddress = "";
		this.userPassword = "";
		this.saveLocally();
		this.setWebCallCounter(0);
	}

	// KvmSerializable Methods
	@Override
	public int getPropertyCount()
	{
		// Must match the indices handled by the three methods below, 0 to 9; ksoap2 writes the
		// properties in index order.
		return 10;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) 
	{
		switch(index)
		{
		case 0:
			info.name = "SecurityToken";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 1:
			info.name = "ApplicationID";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "ApplicationName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 3:
			info.name = "ApplicationVersion";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 4:
			info.name = "DeviceID";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 5:
			info.name = "ContactName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 6:
			info.name = "PhoneNumber";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 7:
			info.name = "EmailAddress";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 8:
			info.name = "UserPassword";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 9:
			info.name = "NotificationToken";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		default:
			break;
		}
	}

	@Override
	public Object getProperty(int index)
	{
		Object returnObj = null;
		switch(index)
		{
		case 0:
			returnObj = this.mSecurityToken;
			break;
		case 1:
			returnObj = this.applicationID;
			break;
		case 2:
			returnObj = this.applicationName;
			break;
		case 3:
			returnObj = this.applicationVersion;
			break;
		case 4:
			returnObj = this.deviceID;
			break;
		case 5:
			returnObj = this.contactName;
			break;
		case 6:
			returnObj = this.phoneNumber;
			break;
		case 7:
			returnObj = this.emailAddress;
			break;
		case 8:
			returnObj = this.userPassword;
			break;
		case 9:
			returnObj = this.pushNotificationToken;
			break;
		default:
			break;
		}
		return returnObj;
	}

	@Override
	public void setProperty(int index, Object value)
	{
		// The value must not be null, because toString is called on it; unknown indices are
		// ignored.
		switch(index)
		{
		case 0:
			this.mSecurityToken = value.toString();
			break;
		case 1:
			this.applicationID = value.toString();
			break;
		case 2:
			this.applicationName = value.toString();
			break;
		case 3:
			this.applicationVersion = value.toString();
			break;
		case 4:
			this.deviceID = value.toString();
			break;
		case 5:
			this.contactName = value.toString();
			break;
		case 6:
			this.phoneNumber = value.toString();
			break;
		case 7:
			this.emailAddress = value.toString();
			break;
		case 8:
			this.userPassword = value.toString();
			break;
		case 9:
			this.pushNotificationToken = value.toString();
			break;
		}
	}
	// KvmSerializable Methods

	public boolean isValid()
	{
		// Clears earlier results first, so each call reports only the current field values; all
		// four checks run, so several errors can be listed at once.
		mErrors.clear();
		if(!Utilities.validatePhoneNumber(this.phoneNumber))
		{
			mErrors.add(Errors.MSG_INVALID_PHONE_NUMBER);
		}
		if(!Utilities.stringNotEmpty(this.contactName))
		{
			mErrors.add(Errors.MSG_CONTACT_NAME_BLANK);
		}
		if(!Utilities.validateEmailAddress(this.emailAddress))
		{
			mErrors.add(Errors.MSG_INVALID_EMAIL_ADDRESS);
		}
		if(!Utilities.stringNotEmpty(this.userPassword))
		{
			mErrors.add(Errors.MSG_PASSWORD_BLANK);
		}
		return (mErrors.size() == 0);
	}
	
	public String getErrorMessage()
	{
		String error = "";
		for(String e : mErrors)
		{
			// Puts a newline between messages but not before the first: two errors give the first
			// message, a newline, then the second.
			error += (error.length() > 0 ? "\n" : "") + e;
		}
		return error;
	}
}
