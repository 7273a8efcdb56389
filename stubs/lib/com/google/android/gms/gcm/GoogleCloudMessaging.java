// Stand-in for Google Play services' GoogleCloudMessaging: a small working replacement written from this app's callers.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Hands out a registration id for this install. The id is made from a random UUID the first time
 * a sender registers and is kept in SharedPreferences, so later registrations for the same sender
 * return the same id. No server is contacted.
 */
public class GoogleCloudMessaging {

	private static final String PREFERENCES = "gcm_stand_in";
	private static final String KEY_PREFIX = "registration_id:";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	/**
	 * Returns an instance bound to the application context. No instance is kept between calls;
	 * the stored id is what makes registrations repeatable.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		return new GoogleCloudMessaging(appContext != null ? appContext : context);
	}

	/**
	 * Returns this install's registration id for the given senders.
	 * @throws IOException "INVALID_SENDER" when no sender id, or an empty one, is given
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senderId == null || senderId.trim().length() == 0) {
				throw new IOException("INVALID_SENDER");
			}
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId.trim());
		}
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String key = KEY_PREFIX + senders;
		String registrationId = preferences.getString(key, null);
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString();
			if (!preferences.edit().putString(key, registrationId).commit()) {
				throw new IOException("SERVICE_NOT_AVAILABLE");
			}
		}
		return registrationId;
	}
}
