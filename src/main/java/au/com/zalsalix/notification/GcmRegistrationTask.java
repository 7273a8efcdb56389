package au.com.zalsalix.notification;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.service.MessagingService;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnError;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * This asynchronous task handles the complex task of registering the application with GCM
 * servers and managing the results accordingly
 */
public class GcmRegistrationTask extends AsyncTask<CcnAuthentication, Void, CcnError> {

	/**
	 * A reference to the GCM listener
	 */
	private IGcmListener mListener;
	
	
	/**
	 * The application level context object
	 */
	private Context mContext;
	
	private CcnNotificationSettings mNotificationSettings;

	/**
	 * The ID returned from GCM servers
	 */
	private String registrationID = null;

	/**
	 * Parameterised constructor
	 * @param listener - The listener is expected to be a Context object as well
	 */
	public GcmRegistrationTask(IGcmListener listener) {
		// The listener must also be a Context, or this cast throws ClassCastException before the
		// task is created.
		this.mContext = (Context) listener;
		this.mListener = listener;
		mNotificationSettings = CcnNotificationSettings.getInstance(mContext);
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected CcnError doInBackground(CcnAuthentication... params) {
		CcnError error;
		try {
			boolean deviceHasAccount = mNotificationSettings.deviceHasGoogleAcount();
			// Callers must pass at least one argument; an empty array throws here and is reported
			// as error 20022.
			CcnAuthentication custAuth = params[0];
			if (deviceHasAccount) {

				LogHelper.Debug("CcnNotification", "About to register with GCM");

				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.mContext);

				this.registrationID = gcm.register(mNotificationSettings.gcmSenderID);

				LogHelper.Debug("CcnNotification", "Saving RegistrationID locally");

				// The ID is stored before the emptiness check below, so an empty ID is saved
				// locally as well.
				mNotificationSettings.updatePushToken(true, this.registrationID);

				if(Utilities.stringNotEmpty(registrationID)) {
					// With invalid credentials the ID is kept only locally and error code 0 is
					// returned.
					if (custAuth.isValid()) {

						LogHelper.Debug("CcnNotification", "Sending registrationID to server");

						MessagingService msgSvr = MessagingService.getInstance(this.mContext);

						error  = msgSvr.registerPushNotification(this.registrationID);
					} else {
						error = new CcnError(Errors.SUCCESS);
					} 
				} else {
					error = new CcnError(Errors.GCM_NO_NOTIFICATION_TOKEN);
				}
				LogHelper.Info("CcnNotification", "GCM is registered with ID [" + this.registrationID + "]");
			} else {
				LogHelper.Warn("CcnNotification", "Device does not have a Google account, GCM can't register");
				error = new CcnError(Errors.GCM_ACCOUNT_NOT_FOUND);
				mNotificationSettings.updatePushToken(false, null);
			}
		} catch (IOException iex) {
			LogHelper.Warn("CcnNotification", iex);
			error = new CcnError(Errors.GCM_SERVICE_NOT_FOUND);
			// Only an I/O failure clears the stored token and turns notifications off; any other
			// exception leaves them unchanged.
			mNotificationSettings.updatePushToken(false, null);
		} catch (Exception ex) {
			LogHelper.Warn("CcnNotification", ex);
			error = new CcnError(Errors.GCM_REGISTRATION_FAILED);
		}
		return error;
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	public void onPostExecute(CcnError error) {
		// Runs on the UI thread, so the listener may update views directly.
		this.mListener.gcmRegistrationUpdated(error);
	}
	
	/**
	 * checks whether or not the GCM Registration task is running
	 * @return - True if it is running, false otherwise
	 */
	public boolean isRunning() {
		// A task that is still PENDING or already FINISHED returns false.
		return this.getStatus().equals(AsyncTask.Status.RUNNING);
	}
	
}
