/*
 * Extends a booking with a fare estimate and a night-surcharge flag. estimateMessage turns the
 * estimate into text for the user. getBooking copies the time and some location parts into a new
 * plain CcnBooking. isValid checks the fields an estimate needs and collects every failure into
 * mError.
 */
package au.com.zalsalix.vo;

import android.content.Context;

import au.com.zalsalix.lib.Utilities;

public class FareEstimatorData extends CcnBooking {

	private static final long serialVersionUID = 8936109670764110647L;

	public boolean nightSurcharge = false;
	public double fareEstimate = 0;

	public FareEstimatorData(Context context) {
		super(context);
	}

	public String estimateMessage() {
		String result;
		// Only an estimate of exactly 0 counts as unavailable, so any other value, including a
		// negative one, produces the full message.
		if (0.0 != fareEstimate) {
			// Math.round gives whole dollars, so 23.5 shows as 24 and 23.49 as 23.
			result = "The fare estimate is $" + Math.round(fareEstimate);

			result += "\nfor  " + this.puLocation.getFullAddress();
			result += "\nto " + this.destLocation.getFullAddress();

			result += "\n\nDo you wish to make a booking?";
		} else {
			result = "Estimate not Available";
		}

		return result;
	}

	/**
	 * Copies only the timing, the pickup region, suburb, street and number, and the destination
	 * region and suburb; the destination street and number keep the new booking's defaults.
	 */
	public CcnBooking getBooking(Context context) {
		CcnBooking booking = new CcnBooking(context);

		booking.isAsap = this.isAsap;
		booking.timeRequired = this.timeRequired;

		booking.puLocation.region = this.puLocation.region;
		booking.puLocation.suburb = this.puLocation.suburb;
		booking.puLocation.street = this.puLocation.street;
		booking.puLocation.streetNumber = this.puLocation.streetNumber;

		booking.destLocation.region = this.destLocation.region;
		booking.destLocation.suburb = this.destLocation.suburb;

		return booking;
	}

	@Override
	public boolean isValid() {
		// Each check runs whatever the earlier results were, so all failures are reported together
		// rather than only the first.
		boolean valid = true;
		mError = "";

		if (!Utilities.stringNotEmpty(bookerName)) {
			valid = false;
			// Every message starts with a blank line; the trim at the end strips the leading one.
			// For example, a missing name and phone give "Contact Name Required\n\nContact Phone
			// Required".
			mError += "\n\nContact Name Required";
		}

		if (!Utilities.stringNotEmpty(bookerPhoneNumber)) {
			valid = false;
			mError += "\n\nContact Phone Required";
		}

		// Needs a non-empty street number plus non-zero street and suburb IDs; any one missing
		// fails the whole pickup check.
		if (!Utilities.stringNotEmpty(puLocation.streetNumber) || !(0 != puLocation.street.streetID) || !(0 != puLocation.suburb.suburbID)) {
			valid = false;
			mError += "\n\nPickup Street Number, Name and Suburb Must Be Provided";
		}

		if (!Utilities.stringNotEmpty(destLocation.streetNumber) || !(0 != destLocation.street.streetID) || !(0 != destLocation.suburb.suburbID)) {
			valid = false;
			mError += "\n\nDestination Street Number, Name and Suburb Must Be Provided";
		}

		// Allows 1 to 4 inclusive, so 0 or 5 fails; only the pickup location's passenger count is
		// checked.
		if (!((1 <= puLocation.numberOfPassengers) && (4 >= puLocation.numberOfPassengers))) {
			valid = false;
			mError += "\n\nNumber Of Passengers Must Be Between 1 and 4";
		}

		mError = mError.trim();
		return valid;
	}
}
