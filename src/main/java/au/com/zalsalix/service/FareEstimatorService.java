/*
 * Asks the booking web service for a fare estimate on a booking, or for the fee and rate values
 * used to estimate fares, through Remoter.sendRequest on one shared instance. Both calls store
 * their CcnError in a static field, so getError reports the outcome of whichever call ran last. A
 * failed estimate comes back as 0.0, and failed parameters come back as null.
 */
package au.com.zalsalix.service;

import android.content.Context;

import au.com.zalsalix.fareestimator.FareEstimatorParams;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

public class FareEstimatorService extends Remoter {

    public static FareEstimatorService mInstance;

    public static FareEstimatorService getInstance(Context c) {
        if (null == mInstance) {
            mInstance = new FareEstimatorService();
        }

        // The context is replaced on every call, so later requests use the latest caller's context
        // for authentication, resources and the connectivity check.
        mInstance.mContext = c;
        return mInstance;
    }

    public static CcnError mError = null;

    public CcnError getError() {
        return mError;
    }

    public double getFareEstimate(CcnBooking theBooking) {
        // set up the request
        RemoterRequest bookingReq = new RemoterRequest("EstimateFare");
        bookingReq.addProperty("Booking", theBooking);
        // The envelope must exist before addMapping, which writes into it; the mapping ties the
        // Booking element in the service namespace to CcnBooking.
        bookingReq.addEnvelope();
        bookingReq.addMapping("http://bookingservice.example", "Booking", CcnBooking.class);

        // Send the request and wait for a response
        RemoterResponse soapResponse = sendRequest(bookingReq);
        mError = soapResponse.error;

        LogHelper.Info(mLogTag, "Called webmethod [" + bookingReq.soapAction + "]" +
                " and got error message [" + mError.errorMessage + "]");

        double estimatedFare = 0.0;
        // A failed call returns 0.0, and 0.0 is also the fallback passed in for a missing
        // EstimatedFare, so only getError shows whether the call itself failed.
        if (mError.isSuccess()) {
            estimatedFare = Utilities.parsePropertyDouble("EstimatedFare", soapResponse.soapResponse, 0.0);
        }

        return estimatedFare;
    }

    public FareEstimatorParams getFareEstimatorParams() {
        // set up the request
        RemoterRequest bookingReq = new RemoterRequest("GetFareEstimatorParams");
        bookingReq.addEnvelope();

        // Send the request and wait for a response
        RemoterResponse soapResponse = sendRequest(bookingReq);
        mError = soapResponse.error;
        // A failed request gives no parameters; getError() tells why.
        if (!mError.isSuccess()) return null;

        // The six values are read as text and parsed in the order the FareEstimatorParams
        // constructor takes them; non-numeric text makes Double.parseDouble throw
        // NumberFormatException, which is not caught here.
        FareEstimatorParams fareParams = new FareEstimatorParams(
                Double.parseDouble(soapResponse.getProperty("BookingFee").toString()),
                Double.parseDouble(soapResponse.getProperty("FlagfallFee").toString()),
                Double.parseDouble(soapResponse.getProperty("SilverServiceFee").toString()),
                Double.parseDouble(soapResponse.getProperty("KmRate").toString()),
                Double.parseDouble(soapResponse.getProperty("MaxiSurchargeRate").toString()),
                Double.parseDouble(soapResponse.getProperty("NightSurchargeRate").toString()));

        return fareParams;
    }
}
