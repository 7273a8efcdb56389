package au.com.zalsalix.notification;

import android.content.Context;
import android.os.AsyncTask;

import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.service.MessagingService;
import au.com.zalsalix.vo.CcnError;

/**
 * This asynchronous task handles all updates to notification settings
 */
public class GcmUnRegistrationTask extends AsyncTask<Void, Void, CcnError> {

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
	 * Parameterised constructor
	 * @param listener - The listener is expected to be a Context object as well
	 */
	public GcmUnRegistrationTask(IGcmListener listener) {
		// As with registration, the listener must also be a Context or this cast throws.
		this.mContext = (Context) listener;
		this.mListener = listener;
		mNotificationSettings = CcnNotificationSettings.getInstance(mContext);
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected CcnError doInBackground(Void...params) {
		CcnError error;
		try {
			LogHelper.Info("CcnNotification", "About to un-register push notifications");

			MessagingService msgSvr = MessagingService.getInstance(this.mContext);

			error  = msgSvr.unRegisterPushNotification();
			
			LogHelper.Info("CcnNotification", "Update notificiation Setings");

			// The local token is cleared only after the server call returns; if the call throws,
			// the token stays and 20026 is returned.
			mNotificationSettings.updatePushToken(false, null);
		
		} catch (Exception ex) {
			LogHelper.Warn("CcnNotification", ex);
			error = new CcnError(Errors.GCM_UN_REGISTRATION_FAILED);
		}
		return error;
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	public void onPostExecute(CcnError error) {
		// Reports through the same callback as registration, so the listener cannot tell the two
		// apart by method.
		this.mListener.gcmRegistrationUpdated(error);
	}
	
	/**
	 * checks whether or not the GCM Un-Registration task is running
	 * @return - True if it is running, false otherwise
	 */
	public boolean isRunning() {
		return this.getStatus().equals(AsyncTask.Status.RUNNING);
	}
	
}
