package au.com.zalsalix.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import au.com.zalsalix.lib.Utilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Static helpers for reading notification Intent extras and building notification resources.
 */
public class GcmUtilities {

	private final static String RESOURCES = "android.resource://";
	private final static String RESOURCES_RAW = "raw";
	
	/**
	 * Retrieves a string associated to the supplied key (if available)
	 * @param intent - The messaging intent to search
	 * @param dataKey - The data key
	 * @return - The string data if found, null otherwise
	 */
	public static String extractStringData(Intent intent, 
			                          String dataKey) {
	  return intent.getStringExtra(dataKey);
	}
	
	/**
	 * Retrieves an integer associated to the supplied key (if available)
	 * @param intent - The messaging intent to search
	 * @param dataKey - The data key
	 * @return - The integer data if found, 0 (zero) otherwise
	 */
	public static int extractIntData(Intent intent, String dataKey) {
	  int result = 0;
	  String strData = extractStringData(intent, dataKey);
	  if (Utilities.stringNotEmpty(strData)) {
	    // Non-numeric text throws NumberFormatException; only null or empty text gives 0.
	    result = Integer.parseInt(strData);
	  }
	  return result;
	}

	/**
	 * Retrieves a long associated to the supplied key (if available)
	 * @param intent - The messaging intent to search
	 * @param dataKey - The data key
	 * @return - The long data if found, 0 (zero) otherwise
	 */
	public static long extractLongData(Intent intent, String dataKey) {
	  long result = 0L;
	  String strData = extractStringData(intent, dataKey);
	  if (Utilities.stringNotEmpty(strData)) {
	    result = Long.parseLong(strData);
	  }
	  return result;
	}
	
		
	/**
	 * Gets the sound file aka a URI from an extension containing a filename
	 * e.g. omg_this_is_the_joke.mp3 -> omg_this_is_the_joke needs to match a file under the raw
	 * resources table
	 * @param filename - The name of the file
	 * @return - The URI of the file
	 */
	public static Uri getSoundFile(Context context, String filename) {
	  Uri soundFile;
	 
	  // A filename without a dot gives -1 here and substring throws. Only the part before the
	  // first dot is used, so "a.b.mp3" looks up "a".
	  int firstIndex = filename.indexOf(".");
	  
	  String strFile = RESOURCES_RAW + "/" + filename.substring(0, firstIndex);
	  
	  int resId = context.getResources().getIdentifier(strFile, RESOURCES_RAW, context.getPackageName());
     
	  // If no raw resource matches, getIdentifier returns 0 and the URI ends in "/0".
	  String soundFilePath = RESOURCES + context.getPackageName() + "/" + resId;

    soundFile = Uri.parse(soundFilePath);
    		  
	  return soundFile;
	}
	
	/**
	 * Gets the current time of the system, formatted for notifications
	 * @return - The formatted time string
	 */
	public static String notificationTimeString() {

		GregorianCalendar date = Utilities.getLocalDate();
		
		StringBuilder builder = new StringBuilder();
		// HOUR runs 0 to 11, so hour 0 is shown as 12, and minutes are padded: 12:05 PM gives
		// "12:05 PM".
		builder.append(date.get(Calendar.HOUR) == 0 ? 12 : date.get(Calendar.HOUR));
		builder.append(":");
		builder.append(String.format("%02d", date.get(Calendar.MINUTE)));
		
		int dayPart = date.get(Calendar.AM_PM);
	  if (dayPart == Calendar.AM) {
	  	builder.append(" AM");
	  } else if (Calendar.PM == dayPart) {
	  	builder.append(" PM");
	  }

	  return builder.toString();
	} 
	
}
