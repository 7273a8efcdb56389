/*
 * Carries an error code and a user-facing message. The message is mapped from a known code, given
 * directly by the caller, or read from a nested CcnError element of a SOAP result. Every
 * constructor leaves the message ending in a newline and the code in parentheses, even for
 * success. isSuccess looks only at the code. The four KvmSerializable methods expose the code and
 * the message as properties 0 and 1.
 */
package au.com.zalsalix.vo;

import android.content.Context;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.Utilities;

import java.io.Serializable;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class CcnError implements Serializable, KvmSerializable {
	
	public int errorCode; public String errorMessage;
	
	private static final long serialVersionUID = -5666140975155235998L;
	
	/**
	 * Defaults to the success code, whose message is empty apart from the code suffix.
	 */
	public CcnError() {
		this(Errors.SUCCESS);
		
		
	}
	
	public CcnError(int code) {
		
		errorCode = code;	
		
		// Maps known codes to fixed text. The five GCM codes fall through to one shared message,
		// and any unlisted code gets the generic message.
		switch (errorCode) {
		case Errors.SUCCESS:
			errorMessage = "";
			break;
		case Errors.INTERNET_CONNECTION_NOT_FOUND:
			errorMessage = "Sorry, this App requires an active Internet or WI-FI connection";
			break;
		case Errors.SYNC_FAILED:
			errorMessage = "Sorry, an error occured while attempting to synchronsie";
			break;
		case Errors.SAVE_DETAILS_FAILED:
			errorMessage = "Sorry, an error occured while saving your details";
			break;
		case Errors.FAVOURITE_SYNC_FAILED:
			errorMessage = "Sorry, an error occured while attempting to synchronsie your favourites";
			break;
		case Errors.FAVOURITE_SAVE_FAILED:
			errorMessage = "Sorry, an error occured while saving your favourite";
			break;
		case Errors.FAVOURITE_DELETE_FAILED:
			errorMessage = "Sorry, an error occured while deleting your favourite";
			break;
		case Errors.BOOKING_DETAILS_INVALID:
			errorMessage = "Sorry, some of the Booking details provided are not valid";
			break;
		case Errors.BOOKING_FAILED:
			errorMessage = "Sorry, an error occured while placing your booking, please call us to verify your booking";			
			break;
		case Errors.BOOKING_REBOOK_FAILED:
			errorMessage = "Sorry, an error occured while rebooking, please call us to verify your booking";
			break;
		case Errors.BOOKING_STATUS_CHECK_FAILED:
			errorMessage = "Sorry, the booking status could not be retrieved";
			break;
		case Errors.BOOKING_SYNC_FAILED:
			errorMessage = "Sorry, an error occured while attempting to synchronsie yout bookings";
			break;
		case Errors.BOOKING_CANCEL_FAILED:
			errorMessage = "Sorry, an error occured while attempting to cancel your booking";
			break;
		case Errors.ESTIMATE_FAILED:
			errorMessage = "Sorry, an error occured while calculating you estimate";
			break;
		case Errors.POI_SEARCH_FAILED:
			errorMessage = "Sorry, an error occured while search Points of Interest";
			break;
		case Errors.DATABASE_CREATION_FAILED:
			errorMessage = "Sorry, unable to create database";
			break;
		case Errors.DATABASE_CREATION_INCOMPLETE:
			errorMessage = "Sorry, database creation Was Incomplete";
			break;
		case Errors.GCM_TIMEOUT:
		case Errors.GCM_REGISTRATION_FAILED:
		case Errors.GCM_SERVICE_NOT_FOUND:
		case Errors.GCM_ACCOUNT_NOT_FOUND:
		case Errors.GCM_NO_NOTIFICATION_TOKEN:
			errorMessage = "Sorry, Push notifications failed to activate, SMS will be used instead";
			break;
		default:
			errorMessage = "Sorry, an application error has occured";
			break;			
		}		
		// Appended after the switch so every mapped message carries its code: a code of 42 gives
		// "...\n (42)".
		errorMessage += "\n (" + errorCode + ")";
	}
	
	/**
	 * Uses the caller's text instead of the mapping but still appends the code suffix.
	 */
	public CcnError(int code, String msg) {
		errorCode = code;
		errorMessage = msg;
		errorMessage += "\n (" + errorCode + ")";
	}
	
	public CcnError(Context c, SoapObject resultObj) {
		// Starts as success and overwrites code and message only when the result holds a CcnError
		// child; otherwise the object reports success.
		this(Errors.SUCCESS);
		SoapObject ccnError = (SoapObject)resultObj.getPropertySafely("CcnError");
		if (ccnError != null) {
			// 0 is passed as the default when the child has no ErrorCode.
			errorCode = Utilities.parsePropertyInt("ErrorCode", ccnError, 0);			
			errorMessage = Utilities.parsePropertyString("ErrorMessage", ccnError) + "\n (" + errorCode + ")";
		}
	}
	
	public boolean isSuccess() {
		// The message plays no part in deciding success.
		return this.errorCode == Errors.SUCCESS;
	}
	

	@Override
	public Object getProperty(int index) {
		// Indexes outside 0 and 1 return an empty string rather than null.
		Object o = "";
		
		switch (index) {
		case 0:
			o = errorCode;
			break;
		case 1:
			o = errorMessage;
			break;
		default:
			o = "";
			break;
		}
					
		return o;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}



	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch(index) {
		case 0:
			info.name = "ErrorCode";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 1:
			info.name = "ErrorMessage";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		default:
			break;
		}

	}

	@Override
	public void setProperty(int index, Object value) {
		switch(index) {
		
		case 0:
			// Parsed from the value's text, so non-numeric text throws NumberFormatException. A
			// message set at index 1 is stored as given, without the code suffix.
			errorCode = Integer.parseInt(value.toString());
			break;
		case 1:
			errorMessage = value.toString();
			break;		
		}

	}

}
