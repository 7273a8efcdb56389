/*
 * Holds one contact for a location (name, phone number, priority and a boolean flag) and exposes
 * it to ksoap2 as four indexed properties. A contact is built either from locally stored
 * parameters through ParameterDAO or from a SoapObject returned by the service, and both paths log
 * the result. getPropertyInfo, getProperty and setProperty share the index order 0 to 3, so a
 * change to one must be mirrored in the others. isValid fills the error list that getErrorMessage
 * joins, so isValid must run first for the message to match the current values.
 */
package au.com.zalsalix.vo;

import android.content.Context;

import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class CcnContact implements Serializable, KvmSerializable {
	
	
	public String contactName; public String contactPhoneNumber; public short contactPriority; public boolean coaRequired;
	private ArrayList<String> mErrors = new ArrayList<String>();

	private static final long serialVersionUID = 1L;
	
	/**
	 * Builds the user's own contact from stored parameters. The priority is fixed at 1, and the
	 * flag comes from the push notification setting with false as its default.
	 */
	public CcnContact(Context c) {
		ParameterDAO parameterDAO = ParameterDAO.getInstance(c);		
		contactName = parameterDAO.getParameterValue("contact_name");
		contactPhoneNumber = parameterDAO.getParameterValue("phone");
		contactPriority = 1;		
		coaRequired = parameterDAO.getParameterValueBoolean("push_notification_enabled", false);
		LogHelper.Info("zalsaLix", "Got contact [" + contactName + "] with PhoneNumber [" + contactPhoneNumber + "], contactPriority [" + contactPriority + "] and coaRequired [" + coaRequired + "]");
	}
	
	/**
	 * Reads each field by its SOAP property name, passing empty strings, priority 1 and false as
	 * the defaults.
	 */
	public CcnContact(SoapObject contactObj) {
		
		contactName = Utilities.parsePropertyString("ContactName", contactObj, "");
		contactPhoneNumber = Utilities.parsePropertyString("ContactPhoneNumber", contactObj, "");
		contactPriority = Utilities.parsePropertyShort("ContactPriority", contactObj, (short)1);
		coaRequired = Utilities.parsePropertyBoolean("CoaRequired", contactObj,false);
		
		LogHelper.Info("zalsaLix", "Got contact [" + contactName + "] with PhoneNumber [" + contactPhoneNumber + "], contactPriority [" + contactPriority + "] and coaRequired [" + coaRequired + "]");
		
	}

	@Override
	public int getPropertyCount() {
		return 4;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
		switch (index) {
		case 0:
			info.name = "ContactName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 1:
			info.name = "ContactPhoneNumber";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "ContactPriority";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 3:
			info.name = "CoaRequired";
			info.type = PropertyInfo.BOOLEAN_CLASS;
			break;
		default:
			break;
		}
	}

	@Override
	public Object getProperty(int index) {
		Object returnObj = null;
		switch (index) {
		case 0:
			returnObj = contactName;
			break;
		case 1:
			returnObj = contactPhoneNumber;
			break;
		case 2:
			// The short is widened to int because getPropertyInfo declares this slot as
			// INTEGER_CLASS.
			returnObj = (int)contactPriority;
			break;
		case 3:
			returnObj = coaRequired;
			break;
		}
		return returnObj;
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			contactName = value.toString();
			break;
		case 1:
			contactPhoneNumber = value.toString();
			break;
		case 2:
			// Parsed from the value's text, so non-numeric text or a number outside the short
			// range throws NumberFormatException.
			contactPriority = Short.valueOf(value.toString());
			break;
		case 3:
			coaRequired = Boolean.parseBoolean(value.toString());
			break;
		}
	}
	
public boolean isValid() {
		
		// Clears errors left by any earlier call, then applies both checks independently, so a bad
		// phone number and a blank name yield two messages.
		mErrors.clear();
		
		if (!Utilities.validatePhoneNumber(contactPhoneNumber)) {
			mErrors.add(Errors.MSG_INVALID_PHONE_NUMBER);
		}
		if (!Utilities.stringNotEmpty(contactName)) {
			mErrors.add(Errors.MSG_CONTACT_NAME_BLANK);
		}
		
		return mErrors.size() == 0;
		
	}
	
	public String getErrorMessage() {
		
		String error = "";
		for (String e : mErrors) {
			// Adds a newline only between messages: errors A and B give "A\nB", and an empty list
			// gives an empty string.
			error += (error.length() > 0 ? "\n" : "") + e;
		}
		
		return error;
	}

}
