/*
 * Base for the web service classes: builds SOAP 1.1 requests that carry an Authentication object,
 * sends them over HTTP to a URL held in a string resource, and wraps the outcome in a
 * RemoterResponse whose CcnError is set on success and on every caught failure. Callers construct
 * a RemoterRequest, add properties, call addEnvelope before any addMapping, and then pass the
 * request to sendRequest. mContext must be set before a request is constructed, because
 * authentication, resources, the connectivity check and the DAOs all read it. Requests that used
 * the authentication counter also increment a stored parameter, unless the reply carries one of
 * several rejection codes.
 */
package au.com.zalsalix.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Parameter;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnError;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Remoter {

    protected String mLogTag = "zalsaLix";
    /**
     * Each subclass's getInstance sets this before returning the instance.
     */
    protected Context mContext = null;

    /**
     * Declared as an inner class so it can read the outer mContext and mLogTag.
     */
    protected class RemoterRequest {

        public String soapAction;
        public SoapObject soapRequest;
        public SoapSerializationEnvelope soapEnvelope;
        /**
         * True only when the security token was computed with the counter; sendRequest checks it
         * to decide whether to increment the stored count.
         */
        public boolean usedAuthCounter;

        public RemoterRequest(String serviceName) {
            this(serviceName, true);
        }

        public RemoterRequest(String serviceName, boolean addCounter) {
            // The action is the service namespace, a slash and the service name, and the request
            // element takes that same name within the namespace.
            this.soapAction = "http://bookingservice.example" + "/" + serviceName;
            this.soapRequest = new SoapObject("http://bookingservice.example", serviceName);

            // Authentication is always the first property on the request, ahead of any that the
            // caller adds.
            addAuthentication(addCounter);
        }

        private void addAuthentication(boolean addCounter) {
            // Add authentication info
            CcnAuthentication auth = new CcnAuthentication(mContext);

            // An invalid authentication never uses the counter, whatever the caller asked for, so
            // such requests are never counted.
            if (!auth.isValid()) {
                addCounter = false;
            }

            auth.computeSecurityToken(addCounter);

            this.usedAuthCounter = addCounter;

            addProperty("Authentication", auth);
        }

        public void addEnvelope() {
            LogHelper.Debug(mLogTag, "Create envelope for web method [" + this.soapAction + "]");

            // Create the envelope
            this.soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            this.soapEnvelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
            // dotNet makes ksoap write elements in the style that .NET services expect, and
            // implicitTypes leaves out the xsi:type attributes on values.
            this.soapEnvelope.dotNet = true;
            this.soapEnvelope.implicitTypes = true;
            this.soapEnvelope.setOutputSoapObject(this.soapRequest);

            // Object authentication mapping
            addMapping("http://bookingservice.example", "Authentication", CcnAuthentication.class);
        }

        public void addProperty(String name, Object value) {
            this.soapRequest.addProperty(name, value);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public void addMapping(String xmlNamespace, String xmlClassName, Class javaClass) {
            this.soapEnvelope.addMapping(xmlNamespace, xmlClassName, javaClass);
        }

        public RemoterResponse getResponse(Context c) throws SoapFault {
            RemoterResponse response = new RemoterResponse();
            // getResponse throws SoapFault when the server answers with a fault, and a reply that
            // is not an object fails this cast with ClassCastException; sendRequest maps both to
            // WEB_SERVICE_CONNECTION_ERROR.
            response.soapResponse = (SoapObject) this.soapEnvelope.getResponse();
            response.error = new CcnError(c, response.soapResponse);

            return response;
        }
    }

    protected class RemoterResponse {

        public SoapObject soapResponse = null;
        public CcnError error = null;

        public RemoterResponse() {
        }

        public boolean hasProperty(String propertyName) {
            return this.soapResponse.hasProperty(propertyName);
        }

        /**
         * Casts the named property, so it suits only properties that are nested objects.
         */
        public SoapObject getProperty(String propertyName) {
            return (SoapObject) this.soapResponse.getProperty(propertyName);
        }

        public String getPropertySafelyAsString(String propertyName, String defaultValue) {
            return this.soapResponse.getPropertySafelyAsString(propertyName, defaultValue);
        }
    }

    protected RemoterResponse sendRequest(RemoterRequest webRequest) {
        RemoterResponse responseObj = null;

        // set up the connection, environment etc.
        String serviceUrl = mContext.getString(R.string.ccn_booking_service);
        HttpTransportSE transportSE = new HttpTransportSE(serviceUrl);

        ArrayList<HeaderProperty> requestProperties = new ArrayList<HeaderProperty>();
        String userAgentStr = Utilities.createUserAgent();
        requestProperties.add(new HeaderProperty("User-Agent", userAgentStr));
        requestProperties.add(new HeaderProperty("Connection", "keep-alive"));

        transportSE.debug = false;

        // Ensure that there is internet connectivity
        boolean isConnected = checkInternetConnection();
        // Without a network the request is never sent, and the finally block belongs to the try
        // below, so this path neither logs the call nor touches the counter.
        if (!isConnected) {
            responseObj = new RemoterResponse();
            responseObj.error = new CcnError(Errors.INTERNET_CONNECTION_NOT_FOUND);
        } else {
            try {
                // Send the request off and get the response back
                LogHelper.Info(this.mLogTag, "About to send web request ["
                        + webRequest.soapAction + "] to [" + serviceUrl + "]");

                // Unknown hosts and refused connections map to the same error as having no
                // network, timeouts map to WEB_SERVICE_TIMEOUT, and any other Exception maps to
                // WEB_SERVICE_CONNECTION_ERROR.
                transportSE.call(webRequest.soapAction, webRequest.soapEnvelope, requestProperties);
                responseObj = webRequest.getResponse(mContext);
            } catch (UnknownHostException uhe) {
                // No internet connection error
                responseObj = new RemoterResponse();
                responseObj.error = new CcnError(Errors.INTERNET_CONNECTION_NOT_FOUND);
                LogHelper.Error(this.mLogTag, uhe);
            } catch (ConnectException cex) {
                // No internet connection error
                responseObj = new RemoterResponse();
                responseObj.error = new CcnError(Errors.INTERNET_CONNECTION_NOT_FOUND);
                LogHelper.Error(this.mLogTag, cex);
            } catch (SocketTimeoutException ste) {
                // Timeout error
                responseObj = new RemoterResponse();
                responseObj.error = new CcnError(Errors.WEB_SERVICE_TIMEOUT);
                LogHelper.Error(this.mLogTag, ste);
            } catch (Exception ex) {
                // Something wrong that wasn't covered by above catch()
                responseObj = new RemoterResponse();
                responseObj.error = new CcnError(Errors.WEB_SERVICE_CONNECTION_ERROR);
                LogHelper.Error(this.mLogTag, ex);
            } finally {
                // responseObj is set on the success path and in every catch, so it stays null only
                // when a Throwable that is not an Exception escapes; the call is then only logged,
                // and the throwable propagates.
                if (null != responseObj) {
                    if (responseObj.error.isSuccess()) {
                        LogHelper.Info(this.mLogTag, "Called web method [" + webRequest.soapAction + "]" +
                                " and got message [" + responseObj.error.errorMessage + "]");
                    } else {
                        LogHelper.Warn(this.mLogTag, "Called web method [" + webRequest.soapAction + "]" +
                                " and got message [" + responseObj.error.errorMessage + "]");
                    }

                    // Requests rejected for these error codes don't count towards the usage counter
                    if ( (Errors.AUTHENTICATION_FALIED != responseObj.error.errorCode) &&
                            (Errors.ACCOUNT_NOT_FOUND != responseObj.error.errorCode) &&
                            (Errors.INCORRECT_USER_PASSWORD != responseObj.error.errorCode) &&
                            (Errors.NO_USER_PASSWORD != responseObj.error.errorCode) &&
                            (Errors.INVALID_USER_ID != responseObj.error.errorCode) &&
                            (Errors.INVALID_PHONE_NUMBER != responseObj.error.errorCode) &&
                            (webRequest.usedAuthCounter)) {
                        // Failures outside the list still count: a timeout on a request that used
                        // the counter increments it, as does any other error code not listed.
                        incrementNumWebCount();
                    }

                } else {
                    LogHelper.Info(this.mLogTag, "Called web method [" + webRequest.soapAction + "]");
                }
            }
        }

        return responseObj;
    }

    /**
     * Reads the stored count, adds one and saves it back as text, so a stored 4 becomes "5".
     */
    private void incrementNumWebCount() {

        ParameterDAO dao = ParameterDAO.getInstance(mContext);

        Integer counterIncrement = dao.getParameterValueInteger("previous_location_count_limit") + 1;

        Parameter paramCounter = new Parameter("previous_location_count_limit", Integer.toString(counterIncrement));
        dao.saveParameter(paramCounter);
    }

    /**
     * Returns true only when an active network exists and reports itself connected; either kind of
     * miss is logged as a warning.
     */
    protected boolean checkInternetConnection() {
        boolean isConnected = false;

        ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the check below
        // treats that as offline.
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        if (null != netInfo) {
            isConnected = netInfo.isConnected();

            if (isConnected) {
                LogHelper.Debug(mLogTag, "This device has an active " + netInfo.getTypeName() + " connection");
            } else {
                LogHelper.Warn(mLogTag, "This device does not have an active network connection");
            }

        } else {
            LogHelper.Warn(mLogTag, "This device does not have an active network connection");
        }

        return isConnected;
    }

}
