package au.com.zalsalix.notification;

import android.content.Intent;

/**
 * This class is used to encapsulate the information that is transmitted to the users
 * phone though GCM.  It parses the intent that the phone used to receive the information
 * from GCM. 
 *
 */
public class CcnPushNotification {
	
	/**
	 * These keys must match the extra names in the GCM payload sent by the server.
	 */
	private final static String EXTRA_MESSAGE_TYPE 			= "MessageTypeID";
	private final static String EXTRA_MESSAGE_TYPE_ACTION 	= "MessageTypeAction";
	private final static String EXTRA_BOOKING_ID 			= "BookingID";
	private final static String EXTRA_TITLE 				= "NotificationTitle";
	private final static String EXTRA_MESSSAGE 				= "NotificationMessage";
	private final static String EXTRA_ALERT_SOUND 			= "AlertSound";
	private final static String EXTRA_ALERT_BADGE			= "AlertBadge";

	public int messageTypeID;
	public String messageTypeAction;
	public long bookingID;
	public String notificationTitle;	
	public String notificationMessage;
	public String notificationAlertSound;
	public int notificationAlertBadge;
	
	/**
	 * Create the push notification object based on the Intent sent by GCM to the
	 * phopne, will throw an exception if it cannot read the mandatory fields
	 * 
	 * @param intent - Intent sent from GCM to application 
	 * @throws Exception - will throw an exception if it cannot load the mandatory fields from the intent
	 */
	public CcnPushNotification (Intent intent) throws Exception{

		messageTypeID = GcmUtilities.extractIntData(intent, EXTRA_MESSAGE_TYPE);
		messageTypeAction = GcmUtilities.extractStringData(intent, EXTRA_MESSAGE_TYPE_ACTION);
		notificationTitle = GcmUtilities.extractStringData(intent, EXTRA_TITLE);
		notificationMessage = GcmUtilities.extractStringData(intent, EXTRA_MESSSAGE);
		notificationAlertSound = GcmUtilities.extractStringData(intent, EXTRA_ALERT_SOUND);
		// The badge later becomes the notification ID in CcnNotificationBuilder.
		notificationAlertBadge = GcmUtilities.extractIntData(intent, EXTRA_ALERT_BADGE);
			
		// 2 = information message, 3 = booking message
		if (messageTypeID == 2 || messageTypeID == 3){
			// these are valid
		}else{
			// Only types 2 and 3 are accepted. Anything else throws, so callers never receive any
			// other type.
			String errorMessage = "Got invalid message type [" + messageTypeID + "]";
			throw new Exception (errorMessage);
		}
			
		// bookingID is read only for booking messages and stays 0 for information messages.
		if (messageTypeID == 3){
			// required extra parameters if the message is of booking type
			bookingID = GcmUtilities.extractLongData(intent, EXTRA_BOOKING_ID);
		}

	}
}
