/*
 * Collects a pickup address, a destination address and an ASAP-or-later time, asks for a fare
 * estimate in the background, and offers to turn the result into a booking. Address entry is a
 * chain of child screens: suburb list, then street list, then street number. Each result arrives
 * in onActivityResult and is written to the pickup or the destination location, depending on
 * mIsPickupLocation, which the tapped row sets. All choices land in one shared FareEstimatorData.
 * estimateFare starts an EstimateFareTask and arms mStopTask on mStopHandler as a timeout;
 * displayFareEstimate receives the result and, on confirmation, opens BookingInfo.
 */
package au.com.zalsalix.fareestimator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.booking.BookingInfo;
import au.com.zalsalix.booking.DateTimePicker;
import au.com.zalsalix.core.StreetList;
import au.com.zalsalix.core.StreetNumber;
import au.com.zalsalix.core.SuburbList;
import au.com.zalsalix.core.TaxiActivity;
import au.com.zalsalix.lib.CcnStreet;
import au.com.zalsalix.lib.CcnSuburb;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.listener.IEstimateFareListener;
import au.com.zalsalix.tasks.EstimateFareTask;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnContact;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.FareEstimatorData;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * The activity is the IEstimateFareListener of its own EstimateFareTask, so the task calls
 * displayFareEstimate on it when the estimate is done.
 */
public class FareEstimatorForm extends TaxiActivity implements IEstimateFareListener {
    private EstimateFareTask mEstimateFareTask;
    /**
     * Holds all form state shared by the click listeners, the child-screen results and the
     * estimate request; it is created once in onCreate.
     */
    private FareEstimatorData mFareEstimatorData;
    private TextView mPuAddressLabel;
    private TextView mDestAddressLabel;
    private TextView mPuDateTimeLabel;
    private TableRow mPuAddressCell;
    private TableRow mDestAddressCell;
    private TableRow mPuDateTimeCell;
    private RadioButton mRequestTypeNowButton;
    private RadioButton mRequestTypeLaterButton;
    /**
     * A Handler built without a looper uses the looper of the creating thread, which for an
     * activity is the main thread, so mStopTask runs where it may touch dialogs.
     */
    private Handler mStopHandler = new Handler();
    /**
     * Decides which location the suburb, street and street number results are written to; it keeps
     * the value set by the last tapped address row.
     */
    private boolean mIsPickupLocation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.fare_estimator_form);

            mOptionsMenuResourceID = R.menu.fare_estimator_menu;
            mFareEstimatorData = new FareEstimatorData(this);
            mPuAddressLabel = (TextView) findViewById(R.id.puAddressLabel);
            mDestAddressLabel = (TextView) findViewById(R.id.destAddressLabel);
            // An empty location text makes the label show "Required" in red, through setLabelText.
            setLabelText(mPuAddressLabel, mFareEstimatorData.puLocation.toString(), true);
            setLabelText(mDestAddressLabel, mFareEstimatorData.destLocation.toString(), true);

            mPuAddressCell = (TableRow) findViewById(R.id.puAddressCell);
            mDestAddressCell = (TableRow) findViewById(R.id.destAddressCell);
            mPuDateTimeCell = (TableRow) findViewById(R.id.puDateTimeCell);

            mRequestTypeNowButton = (RadioButton) findViewById(R.id.radioNow);
            mRequestTypeLaterButton = (RadioButton) findViewById(R.id.radioLater);
            mPuDateTimeLabel = (TextView) findViewById(R.id.puDateTimeLabel);

            mRequestTypeNowButton.setChecked(true);
            // setDateTime reads isAsap rather than its argument, so this null is formatted only if
            // a fresh FareEstimatorData has isAsap false.
            setDateTime(null);

            // A regionID of 0 counts as no region chosen, so the pickup falls back to the
            // activity's active region.
            if (mFareEstimatorData.puLocation.region.regionID == 0 ) {
                mFareEstimatorData.puLocation.region = mActiveRegion;
            }

            // Request type listener
            mRequestTypeNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before setDateTime, which reads it to choose the checked
                    // button and to hide the time row.
                    mFareEstimatorData.isAsap = true;
                    setDateTime(null);
                }
            });

            mPuAddressCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsPickupLocation = true;
                    showSuburbList();
                }
            });

            mDestAddressCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsPickupLocation = false;
                    showSuburbList();
                }
            });

            // Choosing "later" does not change isAsap here; the flag changes only when the picker
            // returns, in onActivityResult.
            View.OnClickListener requestTypeListener = new View.OnClickListener()
            {
                public void onClick(View v) {
                    showDateTimePicker();
                }
            };

            // Request time listener
            mRequestTypeLaterButton.setOnClickListener(requestTypeListener);
            // The same listener lets the visible time row reopen the picker to change the time.
            mPuDateTimeCell.setOnClickListener(requestTypeListener);
        }

        catch (Exception ex) {
            LogHelper.Error("zalsaLix", ex);
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }

    @Override
    protected void onDestroy() {
        // A timeout still posted goes with the screen.
        mStopHandler.removeCallbacks(mStopTask);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Set in onStart, so it is set again each time the screen becomes visible;
            // mForwardButton is inherited from TaxiActivity.
            mForwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    estimateFare();
                }
            });
        }

        catch (Exception ex) {
            LogHelper.Error("zalsaLix", ex);
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }

    // Handle select option menu event
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Back finishes the screen, and the estimate item runs the same estimateFare as the
        // forward button; other items go to the superclass, whose answer is returned.
        boolean result = true;
        int itemID = item.getItemId();

        if (itemID == R.id.back_item)
            finish();
        else if (itemID == R.id.estimate_item)
            estimateFare();
        else
            result = super.onMenuItemSelected(featureId, item);

        return result;
    }

    private void showDateTimePicker() {
        Intent intent =  new Intent(this, DateTimePicker.class);
        // The picked calendar comes back under case 4 in onActivityResult, in the "datetime"
        // extra.
        startActivityForResult(intent, 4);
    }

    /**
     * Stores the time twice: in web-service format in timeRequired for the request, and in short
     * display format on the label. For ASAP, timeRequired becomes null and the label shows the
     * ASAP text.
     */
    private void setDateTime(GregorianCalendar puDateTime)
    {
        mRequestTypeNowButton.setChecked(mFareEstimatorData.isAsap);
        mRequestTypeLaterButton.setChecked(!mFareEstimatorData.isAsap);

        if (!mFareEstimatorData.isAsap) {

            mPuDateTimeCell.setEnabled(true);
            mPuDateTimeCell.setVisibility(View.VISIBLE);
            mFareEstimatorData.timeRequired = Utilities.dateFormat(puDateTime, Utilities.DATETIME_WEBSERVICE_FORMAT);
            mPuDateTimeLabel.setText(Utilities.dateFormat(puDateTime, Utilities.DATETIME_DISPLAY_FORMAT_SHORT));
        }
        else {
            mFareEstimatorData.timeRequired = null;
            mPuDateTimeLabel.setText(Utilities.DATE_TIME_ASAP);
            mPuDateTimeCell.setEnabled(false);
            // Only the last call of each pair decides the state, so the row ends enabled and GONE.
            mPuDateTimeCell.setEnabled(true);
            mPuDateTimeCell.setVisibility(View.VISIBLE);
            mPuDateTimeCell.setVisibility(View.GONE);
        }
     }

    private void estimateFare() {
        // The booker's name and phone are read afresh on every call, so a retry uses the current
        // contact details.
        CcnContact contact = new CcnContact(this);
        mFareEstimatorData.bookerName = contact.contactName;
        mFareEstimatorData.bookerPhoneNumber = contact.contactPhoneNumber;

        mFareEstimatorData.puLocation.addContact(contact);

        // A passenger count of 0 becomes 1 before validation.
        if (mFareEstimatorData.puLocation.numberOfPassengers == 0)
            mFareEstimatorData.puLocation.numberOfPassengers = 1;

        // When validation fails, only the error is shown; no task is started and no timeout is
        // posted.
        if (!mFareEstimatorData.isValid())
            mPopupDialogManager.showValidateErrorMessage(mFareEstimatorData.getError());
        else
        {
            // A new task is built on every call because an AsyncTask can be executed only once;
            // mStopTask checks whichever task this field holds last.
            mEstimateFareTask = new EstimateFareTask(this);
            mPopupDialogManager.showWaitMessage("Calculating estmate");
            mEstimateFareTask.execute(mFareEstimatorData);
            // 300000 / 5 = 60000 ms, so the request gets one minute before mStopTask may cancel
            // it. Every call posts a new check, including retries, and removes the earlier one.
            mStopHandler.removeCallbacks(mStopTask);
            mStopHandler.postDelayed(mStopTask, 300000 / 5);
        }
    }

    /**
     * The retry choice of the timeout dialog; it reruns the whole estimate, validation included.
     */
    protected DialogInterface.OnClickListener mRetryEstimate = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            estimateFare();
        }
    };

    // Cancels the estimate request if it is still running after the timeout
    protected Runnable mStopTask = new Runnable ()
    {
        public void run()
        {
            // A task that is still PENDING or already FINISHED is left alone, so a late timeout
            // shows no dialog.
            if (mEstimateFareTask != null && mEstimateFareTask.getStatus().equals(AsyncTask.Status.RUNNING))
            {
                // Passing true lets the background work be interrupted while it runs.
                mEstimateFareTask.cancel(true);

                mPopupDialogManager.hideWaitMessage();
                mPopupDialogManager.showRetryChoiceMessage("Request Timed Out", mRetryEstimate, mStopActivityListener);
            }
        }
    };

    @Override
    public void displayFareEstimate(CcnError error, double fareEstimate)
    {
        // The wait message is hidden first, so either result dialog can show.
        mPopupDialogManager.hideWaitMessage();
        // Stored before the success check, so a failed request still overwrites the previous
        // estimate.
        mFareEstimatorData.fareEstimate = fareEstimate;

        if (!error.isSuccess())
            mPopupDialogManager.showValidateErrorMessage(error.errorMessage);
        else
                mPopupDialogManager.showConfirmMessage("Fare Estimate", mFareEstimatorData.estimateMessage(),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                mPopupDialogManager.hideConfirmMessage();
                                createBooking();
                            }});
    }

    private void createBooking()
    {
        // The booking goes to BookingInfo as a serializable extra keyed by a string resource; this
        // screen then finishes, so BookingInfo does not return to it.
        Intent intent =  new Intent(this, BookingInfo.class);
        CcnBooking booking = mFareEstimatorData.getBooking(this);
        intent.putExtra(getString(R.string.serializable_booking), booking);
        startActivityForResult(intent, 7);
        finish();
    }

    private void showSuburbList()
    {
        Intent intent =  new Intent(this, SuburbList.class);
        // "SuburbIsPickup" tells the suburb list which end of the trip it is for.
        intent.putExtra("searchable", true);
        intent.putExtra("SuburbIsPickup", mIsPickupLocation);
        startActivityForResult(intent, 1);
    }

    private void showStreetList(ArrayList<Object> MTDataStreets)
    {
        Intent intent =  new Intent(this, StreetList.class);
        // The street list is limited to the suburb that setSuburb stored for the active end.
        if (mIsPickupLocation)
            intent.putExtra("suburbID", mFareEstimatorData.puLocation.suburb.suburbID);
        else
            intent.putExtra("suburbID", mFareEstimatorData.destLocation.suburb.suburbID);

        intent.putExtra("searchable", true);
        startActivityForResult(intent, 2);
    }

    private void showStreetNumber()
    {
        Intent intent =  new Intent(this, StreetNumber.class);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each case starts the next step. Case 1 stores the suburb and opens the street list, case
        // 2 stores the street and opens the number screen, and case 3 stores the number, which
        // ends the chain. Any other result code changes nothing.
        switch (resultCode) {
            case 1:
                setSuburb((CcnSuburb) data.getSerializableExtra(getString(R.string.serializable_suburb)));
                break;

            case 2:
                setStreet((CcnStreet) data.getSerializableExtra(getString(R.string.serializable_street)));
                break;

            case 3:
                setStreetNumber(data.getStringExtra("streetNumber"));
                break;

            case 4:
                GregorianCalendar puDateTime = (GregorianCalendar)(data.getSerializableExtra("datetime"));
                // isAsap must be set before setDateTime, because setDateTime reads it to choose the
                // radio button and the visible branch. A null time from the picker means ASAP.
                mFareEstimatorData.isAsap = (puDateTime == null);
                setDateTime(puDateTime);
                break;
        }
    }

    protected void setLabelText(TextView label, String labelText, boolean isRequired)
    {
        // labelText must not be null, since its length is read. Empty optional text clears the
        // label but keeps its current colour.
        if (labelText.length() > 0) {
            label.setTextColor(getResources().getColor(R.color.text_color));
            label.setText(labelText);
        } else if (isRequired) {
            label.setTextColor(getResources().getColor(R.color.red));
            label.setText("Required");
        }
        else {
            label.setText("");
        }
    }

    private void setSuburb(CcnSuburb suburb)
    {
        // A new suburb resets the street to an empty CcnStreet, so a street from the old suburb is
        // not kept; the label is not refreshed until a street is chosen.
        if (mIsPickupLocation) {
            mFareEstimatorData.puLocation.street = new CcnStreet();
            mFareEstimatorData.puLocation.suburb = suburb;
        }
        else
        {
            mFareEstimatorData.destLocation.street = new CcnStreet();
            mFareEstimatorData.destLocation.suburb = suburb;
        }

        showStreetList(null);
    }

    private void setStreet(CcnStreet street)
    {
        if (mIsPickupLocation) {
            mFareEstimatorData.puLocation.street = street;
            setLabelText(mPuAddressLabel, mFareEstimatorData.puLocation.toString(), true);
        }
        else
        {
            mFareEstimatorData.destLocation.street  = street;
            setLabelText(mDestAddressLabel, mFareEstimatorData.destLocation.toString(), true);
        }

        showStreetNumber();
    }

    private void setStreetNumber(String streetNumber)
    {
        if (mIsPickupLocation) {
            // A null number is stored as an empty string.
            mFareEstimatorData.puLocation.streetNumber = Utilities.replaceNullWithEmptyString(streetNumber);
            setLabelText(mPuAddressLabel, mFareEstimatorData.puLocation.toString(), true);
        }
        else
        {
            mFareEstimatorData.destLocation.streetNumber = Utilities.replaceNullWithEmptyString(streetNumber);
            setLabelText(mDestAddressLabel, mFareEstimatorData.destLocation.toString(), true);
        }
    }
}
