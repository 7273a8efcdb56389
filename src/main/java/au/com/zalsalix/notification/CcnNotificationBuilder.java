package au.com.zalsalix.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.booking.BookingSummary;
import au.com.zalsalix.dao.BookingDAO;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

/**
 * Builds and posts push notifications with a custom layout. Its title, message and time text copy
 * the colour and size read from the device's standard notification layout.
 */
public class CcnNotificationBuilder {
	
	/**
	 * Placeholder texts are written into a throwaway standard notification so recurseGroup can
	 * find the matching TextViews by their text.
	 */
	private final static String SEARCH_TITLE_RECURSE_TIP = "TITLE_TEXT_TEXT";
	private final static String SEARCH_MESSAGE_RECURSE_TIP = "BODY_TEXT";
	/**
	 * A TextView whose text ends in AM or PM is taken as the time stamp. If none matches, the time
	 * colour stays null and its size stays 11.
	 */
	private final static String SEARCH_TIME_RECURSE_TIP_AM = "AM";
	private final static String SEARCH_TIME_RECURSE_TIP_PM = "PM";

	private final static String DEFAULT_ALERT_SOUND = "default";
	/**
	 * The method name that RemoteViews.setFloat invokes on the remote TextView to set its text
	 * size.
	 */
	private final static String NOTIFICATION_TEXT_SIZE = "setTextSize";

	private final static int NOTIFICATION_ICON = R.drawable.ic_push; 
	private NotificationManager mNotificationManager;
	private Context mContext;

	/**
	 * Colours start null and are set only when the matching view is found; a null colour leaves the
	 * layout's own colour. Sizes default to 11 and hold sp values once extraction succeeds.
	 */
	private Integer mNotificationTitleTextColor = null;
	private float mNotificationTitleTextSize = 11.0F;
	private Integer mNotificationMessageTextColor = null;
	private float mNotificationMessageTextSize = 11.0F;
	private Integer mNotificationTimeTextColor = null;
	private float mNotificationTimeTextSize = 11.0F;
	
	public static CcnNotificationBuilder mInstance = null;
	
	/**
	 * Created once. The first caller's context is kept for the life of the instance.
	 */
	public static CcnNotificationBuilder getInstance (Context context){
		if (null == mInstance){
			mInstance = new CcnNotificationBuilder(context);
		}
		return mInstance;
	}
	
	public CcnNotificationBuilder (Context context){
		mContext = context;
		// Font extraction runs only here, so the values are read once per instance.
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);			
		extractFonts();
	}

	private void extractFonts(){
		/**
		 * Load the font colour from the system
		 */
		
		//Workout what the standard notification title and message colour is
		//should take away the need for manual coding
		LogHelper.Info("CcnNotification", "Extracting fonts and colours");
		try {
			Notification ntf = new Notification();
			// The placeholders become the title and body, so the inflated views can be identified
			// by their text.
			ntf.setLatestEventInfo(mContext, SEARCH_TITLE_RECURSE_TIP, SEARCH_MESSAGE_RECURSE_TIP, null);
			LinearLayout group = new LinearLayout(mContext);
			// Inflating the notification's own contentView gives the platform's standard views
			// with their theme colours and sizes.
			ViewGroup event = (ViewGroup) ntf.contentView.apply(mContext, group);
			recurseGroup(event);
			// The temporary parent is emptied once the values have been read.
			group.removeAllViews();
		} catch (Exception e) {
			mNotificationTitleTextColor = mContext.getResources().getColor(android.R.color.black);
		}	
	}
	
    /**
     * Recursively extract the font information
     * 
     * is called internally only 
     * 
     * @param gp - the view group to iterate over and recurse into
     */
	private void recurseGroup(ViewGroup gp) {
		int count = gp.getChildCount();
		// Depth first: TextViews are matched by their text, and other ViewGroups are searched in
		// turn.
		for (int i = 0; i < count; ++i) 
		{
			if (gp.getChildAt(i) instanceof TextView) 
			{
				TextView text = (TextView) gp.getChildAt(i);
				String szText = text.getText().toString();
				// Matching ignores case. The title is tested before the body, so each view sets at
				// most one set of values.
				if (szText.equalsIgnoreCase(SEARCH_TITLE_RECURSE_TIP)) {
					this.mNotificationTitleTextColor = text.getTextColors().getDefaultColor();
					this.mNotificationTitleTextSize = text.getTextSize();

					/* 
					 * have to do the following for consistent sizing across terminal types
					 * or else the text will come out different sizes on differet displays
					 * also means have to have this bit in here as cannot re-use this code
					 * for the custom notifications
					 */
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager systemWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					systemWM.getDefaultDisplay().getMetrics(metrics);
					// getTextSize is in pixels, and dividing by scaledDensity gives sp for
					// setTextSize. E.g. 27 px at scaledDensity 1.5 gives 18 sp.
					mNotificationTitleTextSize /= metrics.scaledDensity;
					LogHelper.Debug("CcnNotification", "Got title font and colour");
				} else if (szText.equalsIgnoreCase(SEARCH_MESSAGE_RECURSE_TIP)) {
					this.mNotificationMessageTextColor = text.getTextColors().getDefaultColor();
					this.mNotificationMessageTextSize = text.getTextSize();

					/* 
					 * have to do the following for consistent sizing across terminal types
					 * or else the text will come out different sizes on differet displays
					 * also means have to have this bit in here as cannot re-use this code
					 * for the custom notifications
					 */
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager systemWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					systemWM.getDefaultDisplay().getMetrics(metrics);
					mNotificationMessageTextSize /= metrics.scaledDensity;
					LogHelper.Debug("CcnNotification", "Got message font and colour");
				}else if (szText.endsWith(SEARCH_TIME_RECURSE_TIP_AM) || szText.endsWith(SEARCH_TIME_RECURSE_TIP_PM)){
					this.mNotificationTimeTextColor = text.getTextColors().getDefaultColor();
					this.mNotificationTimeTextSize = text.getTextSize();

					/* 
					 * have to do the following for consistent sizing across terminal types
					 * or else the text will come out different sizes on differet displays
					 * also means have to have this bit in here as cannot re-use this code
					 * for the custom notifications
					 */
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager systemWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					systemWM.getDefaultDisplay().getMetrics(metrics);
					mNotificationTimeTextSize /= metrics.scaledDensity;
					LogHelper.Debug("CcnNotification", "Got time stamp font and colour");
				}
			} else if (gp.getChildAt(i) instanceof ViewGroup) 
			{
				recurseGroup((ViewGroup) gp.getChildAt(i));
			}
		}
	}	
	
	private Notification buildNotification(CcnPushNotification pushNotification, PendingIntent contentIntent){
		
		LogHelper.Debug("CcnNotification", "Got time stamp font and colour");
		
		// The title doubles as ticker text, and the time is the moment the notification is built.
		Notification notifyObj = new Notification(NOTIFICATION_ICON, pushNotification.notificationTitle, System.currentTimeMillis());
		// The standard content filled here is replaced by the custom layout below. The intent
		// still applies to the whole notification.
		notifyObj.setLatestEventInfo(mContext, pushNotification.notificationTitle, pushNotification.notificationMessage, contentIntent);
		notifyObj.contentIntent = contentIntent;
		// Vibration and lights are always on. Sound is added only when the message names one.
		notifyObj.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		
		if (Utilities.stringNotEmpty(pushNotification.notificationAlertSound)){
			// The literal "default", in any case, selects the system sound. Any other name is
			// resolved as a file by GcmUtilities.
			if (pushNotification.notificationAlertSound.equalsIgnoreCase(DEFAULT_ALERT_SOUND)){
				LogHelper.Debug("CcnNotification", "Using default alert sound");
				
				notifyObj.defaults |= Notification.DEFAULT_SOUND;
			}else{
				LogHelper.Debug("CcnNotification", "Using custom alert file");
				notifyObj.sound = GcmUtilities.getSoundFile(mContext, pushNotification.notificationAlertSound);
			}
		}else{
			LogHelper.Debug("CcnNotification", "No sound file was specified");
		}
		
		// The notification is dismissed when the user taps it.
		notifyObj.flags |= Notification.FLAG_AUTO_CANCEL;
				
		LogHelper.Debug("CcnNotification", "Populating the custom notification layout");
		
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.ccn_notification);
		
		contentView.setImageViewResource(R.id.notification_image, NOTIFICATION_ICON); 	// set the icon
		contentView.setTextViewText(R.id.notification_title, pushNotification.notificationTitle); 	// set the title
		if (this.mNotificationTitleTextColor != null) contentView.setTextColor(R.id.notification_title, this.mNotificationTitleTextColor);
		// setFloat calls TextView.setTextSize(float), which reads its value as sp, matching the
		// conversion done in recurseGroup.
		contentView.setFloat(R.id.notification_title, NOTIFICATION_TEXT_SIZE, this.mNotificationTitleTextSize);
	
		contentView.setTextViewText(R.id.notification_text, pushNotification.notificationMessage); 	// set the text
		if (this.mNotificationMessageTextColor != null) contentView.setTextColor(R.id.notification_text, this.mNotificationMessageTextColor);
		contentView.setFloat(R.id.notification_text, NOTIFICATION_TEXT_SIZE, this.mNotificationMessageTextSize);
	
		// The time shown is produced when the notification is built, not taken from the message.
		String timeStamp = GcmUtilities.notificationTimeString();
		contentView.setTextViewText(R.id.notification_time, timeStamp);  // set the time
		if (this.mNotificationTimeTextColor != null) contentView.setTextColor(R.id.notification_time, this.mNotificationTimeTextColor);
		contentView.setFloat(R.id.notification_time, NOTIFICATION_TEXT_SIZE, this.mNotificationTimeTextSize);
	
		notifyObj.contentView = contentView;
	
		return notifyObj;
	}
	
	/**
	 * Create an intent that does not do anything, this is typically returned i the server sends
	 * and information notification
	 * 
	 * @return PendingIntent which does nothing
	 */
	private PendingIntent getBasicIntent(){
		LogHelper.Debug("CcnNotification", "Creating NOP intent");
		PendingIntent openAppIntent = null;
		Intent notificationIntent = new Intent();				
		// Request code 0 with FLAG_UPDATE_CURRENT means every information message reuses the same
		// PendingIntent.
		openAppIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);			
		
		return openAppIntent;

	}
	
	/**
	 * Create a pending intent which opens the booking with the corresponding bookingID, will load the booking from the
	 * SQLlite database or from the server if it cannot be found.
	 * 
	 * @param bookingID - the unique ID of the booking on the database
	 * @return pending intent which opens the booking details
	 * @throws Exception - if the booking cannot be found on the server or on the device 
	 */
	private PendingIntent getBookingIntent(long bookingID) throws Exception{
		BookingDAO bkDao = BookingDAO.getInstance(mContext);

		// first try and see if we can load the booking in from the database
		CcnBooking booking = bkDao.getBooking(bookingID);
		// A bookingID of 0 in the returned object means the local lookup found nothing. The same
		// object is then filled in from the server.
		if (0 == booking.bookingID){
			LogHelper.Warn("CcnNotification", "Booking [" + bookingID + "] not found, retriving from server");
			
			// we can't find it in the database so try and getch it from the server
			BookingService bkSvr = BookingService.getInstance(mContext);
			CcnError error = bkSvr.getBooking(bookingID, booking);
			if (!error.isSuccess()){
				// Propagates to raiseNotification, which logs it and raises no notification.
				throw new Exception (error.errorMessage);
			}
		}else{
			LogHelper.Debug("CcnNotification", "Found Booking [" + bookingID + "]");
		}

		// we have a booking now, so act on it
		LogHelper.Debug("CcnNotification", "Creating intent for Booking [" + booking.bookingID + "]");
		Intent bkSummary = new Intent(mContext, BookingSummary.class);	
		bkSummary.putExtra(mContext.getString(R.string.serializable_booking), booking);
		bkSummary.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The booking ID is the request code, so each booking keeps its own PendingIntent.
		return PendingIntent.getActivity(mContext, (int) booking.bookingID, bkSummary, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Creates the notification and raise to the user 
	 * 
	 * @param pushNotification
	 */
	public void raiseNotification (CcnPushNotification pushNotification){

		try{
			PendingIntent contentIntent = null;
			// 2 = information message, 3 = booking message
			if (pushNotification.messageTypeID == 2){
				contentIntent = getBasicIntent();
			}else if (pushNotification.messageTypeID == 3){
				contentIntent = getBookingIntent(pushNotification.bookingID);
			}else{
				LogHelper.Warn("CcnNotification", "Message Type [" + pushNotification.messageTypeID + "] is not recognised");
			}
		
			// Unknown message types leave the intent null, so nothing is shown.
			if (contentIntent != null){
				LogHelper.Info("CcnNotification", "Raising notification of type ["  + pushNotification.messageTypeID + "] with title [" + pushNotification.notificationTitle + "] and message [" + pushNotification.notificationMessage + "]");
				Notification notifyObj = buildNotification(pushNotification, contentIntent);
		        // The alert badge is used as the notification ID, so messages carrying the same
		        // badge replace one another.
		        mNotificationManager.notify(pushNotification.notificationAlertBadge, notifyObj);
			}
		}catch (Exception ex){
			// not much we can do
			LogHelper.Warn("CcnNotification", ex);
		}
        
        return;
	}
}
