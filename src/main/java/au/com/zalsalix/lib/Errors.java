/*
 * Holds input-validation messages as String constants and numeric result codes as int constants.
 * The codes are grouped into general codes, application errors, push-registration errors and CCN
 * push-notification errors. The class has no state or methods; callers compare an int against
 * these values or show a message string. Every int value here is distinct, so a new code must use
 * a number not already taken.
 */
package au.com.zalsalix.lib;

public class Errors
{
   //-------------------------------------------------------------
   // error messages for input validation
   //-------------------------------------------------------------
   public static final String MSG_CONTACT_NAME_BLANK = "Name Cannot Be Blank";
   public static final String MSG_PASSWORD_BLANK = "Password Cannot Be Blank";
   public static final String MSG_REQUIRED_FAVOURITE_NAME = "Favourite Name Required";
   public static final String MSG_REQUIRED_PICKUP_LOCATION = "Pickup Street Number, Name and Suburb Must Be Provided";
   public static final String MSG_REQUIRED_DEST_LOCATION = "Destination Street Number, Name and Suburb Must Be Provided";
   public static final String MSG_REQUIRED_PHONE_NUMBER = "Contact Phone Required";
   public static final String MSG_INVALID_PHONE_NUMBER = "Invalid Phone Number";
   public static final String MSG_INVALID_EMAIL_ADDRESS = "Invalid Email Address";
   public static final String MSG_REQUIRED_NAME = "Contact Name Required";
   /**
    * The limits 1 and 4 are literals inside this text, so the message does not change with any
    * numeric passenger limit.
    */
   public static final String MSG_REQUIRED_NUM_PAX = "Number Of Passengers Must Be Between 1 and 4";
   public static final String MSG_CITY_BLANK = "You must select a city";
   
   //-------------------------------------------------------------
   // general error codes
   //-------------------------------------------------------------
   public final static int SUCCESS = 0;
   /**
    * SUCCESS is 0, and SYSTEM_ERROR and AUTHENTICATION_FALIED are the only negative codes. The
    * next six codes take 12 to 17 once each, though they are not declared in numeric order.
    */
   public final static int SYSTEM_ERROR = -1;
   public final static int AUTHENTICATION_FALIED = -11;
   public final static int INCORRECT_USER_PASSWORD = 12;
   public final static int INVALID_USER_ID = 13;
   public final static int ACCOUNT_NOT_FOUND = 17;
   public final static int NO_USER_PASSWORD = 16;
   public final static int BOOKING_ALREADY_CANCELLED = 15;
   public final static int INVALID_PHONE_NUMBER = 14;
   /**
    * The two web-service codes share the 20000 range with the application errors and take 20019
    * and 20020, between DATABASE_CREATION_INCOMPLETE at 20018 and GCM_TIMEOUT at 20021.
    */
   public final static int WEB_SERVICE_CONNECTION_ERROR = 20019;
   public final static int WEB_SERVICE_TIMEOUT = 20020;
   
   
   //-------------------------------------------------------------
   // application errors
   //-------------------------------------------------------------
   public final static int APPLICATION_ERROR = 20001;
   /**
    * Application errors count up from APPLICATION_ERROR at 20001 to DATABASE_CREATION_INCOMPLETE
    * at 20018.
    */
   public final static int INTERNET_CONNECTION_NOT_FOUND = 20002;
   public final static int SYNC_FAILED = 20003;
   public final static int SAVE_DETAILS_FAILED = 20004;
   public final static int FAVOURITE_SYNC_FAILED = 20005;
   public final static int FAVOURITE_SAVE_FAILED = 20006;
   public final static int FAVOURITE_DELETE_FAILED = 20007;
   public final static int BOOKING_DETAILS_INVALID = 20008;
   public final static int BOOKING_FAILED = 20009;
   public final static int BOOKING_REBOOK_FAILED = 20010;
   public final static int BOOKING_STATUS_CHECK_FAILED = 20011;
   public final static int BOOKING_SYNC_FAILED = 20012;
   public final static int BOOKING_CANCEL_FAILED = 20014;
   public final static int ESTIMATE_FAILED = 20015;
   public final static int POI_SEARCH_FAILED = 20016;
   public final static int DATABASE_CREATION_FAILED = 20017;
   public final static int DATABASE_CREATION_INCOMPLETE = 20018;
   
   // GCM Errors
   public final static int GCM_TIMEOUT = 20021;
   /**
    * The GCM codes continue the sequence from 20021 to 20026, and the CCN codes follow at 20027
    * and 20028, so the next value above every existing code is 20029.
    */
   public final static int GCM_REGISTRATION_FAILED = 20022;
   public final static int GCM_SERVICE_NOT_FOUND = 20023;
   public final static int GCM_ACCOUNT_NOT_FOUND = 20024;
   public final static int GCM_NO_NOTIFICATION_TOKEN = 20025;
   public final static int GCM_UN_REGISTRATION_FAILED = 20026;
   
   // CCN Errors
   public final static int CCN_REGISTER_PUSH_NOTIFICATION_FAILED = 20027;
   public final static int CCN_UN_REGISTER_PUSH_NOTIFICATION_FAILED = 20028;
   
}
