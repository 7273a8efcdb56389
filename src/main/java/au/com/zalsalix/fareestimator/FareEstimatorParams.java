/*
 * Holds the fees and rates for a fare estimate; the map screen uses the booking fee, flagfall, km
 * rate and night surcharge percentage.
 */
package au.com.zalsalix.fareestimator;

public class FareEstimatorParams {
	
	public double mBookingFee = 0.00, 
		mFlagfallFee = 0.00, 
		mSilverServiceFee = 0.00,
		mKmRate = 0.00,
		mMaxiSurchargeRate = 0.00,
		mNightSurchargeRate = 0.00; 

	public FareEstimatorParams(double bookingFee, double flagfallFee, double silverServiceFee, double kmRate, double maxiSurchargeRate, double nightSurchargeRate) {
		super();
		mBookingFee = bookingFee;
		mFlagfallFee = flagfallFee;
		mSilverServiceFee = silverServiceFee;
		mKmRate = kmRate;
		mMaxiSurchargeRate = maxiSurchargeRate;
		mNightSurchargeRate = nightSurchargeRate;
	}

}
