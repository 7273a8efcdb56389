/*
 * Reads one UUID string from a private preferences file, or makes a random one and stores it
 * there, so every later instance returns that same value. All the work happens in the constructor
 * under a class-wide lock, and getDeviceUuid only returns the result.
 */
package au.com.zalsalix.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives one random UUID per install. It is made on first use, kept in SharedPreferences and read
 * back from there on later calls and after a restart.
 */
public class DeviceUuidFactory
{
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	
	private UUID mDeviceUuid;
	
	public DeviceUuidFactory(Context context)
	{
		// Locked so that two threads starting on a new install keep the same value.
		synchronized (DeviceUuidFactory.class)
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			
			if (null != id)
			{
				// A stored value that is not a valid UUID makes fromString throw
				// IllegalArgumentException, which this constructor does not catch.
				mDeviceUuid = UUID.fromString(id);
			}
			else
			{
				mDeviceUuid = UUID.randomUUID();
				// commit writes before it returns, so a constructor that takes the lock next finds
				// the saved value instead of making its own.
				prefs.edit().putString(PREFS_DEVICE_ID, mDeviceUuid.toString()).commit();
			}
		}
	}
	
	public UUID getDeviceUuid()
	{
		return mDeviceUuid;
	}
}
