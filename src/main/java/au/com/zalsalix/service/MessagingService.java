/*
 * Registers the device's push notification token with the booking web service, or removes that
 * registration, and returns the CcnError from Remoter.sendRequest for the caller to check.
 */
package au.com.zalsalix.service;

import android.content.Context;

import au.com.zalsalix.vo.CcnError;

public class MessagingService extends Remoter {

    public static MessagingService mInstance;

    public static MessagingService getInstance(Context c) {
        if (null == mInstance) {
            mInstance = new MessagingService();
            // The log tag is set only when the instance is first created, and later getInstance
            // calls leave it in place, so every request from this service logs under it.
            mInstance.mLogTag = "CcnNotification";
        }

        mInstance.mContext = c;
        return mInstance;
    }

    public CcnError registerPushNotification(String notificationToken) {

        // Send the request and wait for a response
        RemoterRequest soapRequest = new RemoterRequest("RegisterPushNotification");
        soapRequest.addEnvelope();
        soapRequest.addProperty("NotificationToken", notificationToken);

        RemoterResponse soapResponse = sendRequest(soapRequest);

        return soapResponse.error;
    }

    public CcnError unRegisterPushNotification() {

        // Send the request and wait for a response
        RemoterRequest soapRequest = new RemoterRequest("UnRegisterPushNotification");
        soapRequest.addEnvelope();

        RemoterResponse soapResponse = sendRequest(soapRequest);

        return soapResponse.error;
    }
}
