/*
 * Lets the user pick a pickup date and time. It opens either on a value passed as the "datetime"
 * string extra or on the current time rounded to the next ten-minute step. setDateTimeDisplay
 * pushes a calendar into the pickers, and getDateTime reads them back; both copy the values into
 * the m* fields and into returnDate. The forward button accepts a choice from now up to seven days
 * ahead and returns it through setPUTime with result code 4. Back returns a null datetime only
 * when no value was passed in.
 */
package au.com.zalsalix.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import au.com.zalsalix.R;
import au.com.zalsalix.core.TaxiActivity;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePicker extends TaxiActivity
{
    static final int TIME_DIALOG_ID = 0;
    static final int DATE_DIALOG_ID = 1;
    
	private DatePicker mDatePickerCell;
	private TimePicker mTimePickerCell;
	
	private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * Minute step used twice by getCurrentDateTime: once as the rounding unit and once as the lead
     * time added after rounding.
     */
    private int increment = 10;
    
    /**
     * One calendar reused for every selection; setDateTimeDisplay and getDateTime overwrite its
     * date and minute fields, and setPUTime sends it back.
     */
    private GregorianCalendar returnDate = new GregorianCalendar();
    /**
     * Stays true unless a non-empty datetime extra was loaded; it decides whether backing out
     * returns a null datetime or just finishes.
     */
    private boolean clearDate = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 	
	{
        super.onCreate(savedInstanceState);
        try
		{    	
            setContentView(R.layout.date_time_picker);
        
            mDatePickerCell = (DatePicker)findViewById(R.id.datePickerCell);
            mTimePickerCell = (TimePicker)findViewById(R.id.timePickerCell);
                
            Bundle extras = getIntent().getExtras();
            // Starts empty, so a missing extras bundle leads to the default time below.
            String currentDate = "";
            if (extras != null)
			{
				currentDate = extras.getString("datetime");
			}
            // A non-empty value is parsed with Utilities.dateFromDBDateTime; anything else shows
            // the rounded current time.
            if (Utilities.getStringLength(currentDate) != 0)
            {
            	GregorianCalendar gc = Utilities.dateFromDBDateTime(currentDate);
            	setDateTimeDisplay(gc);
            	// An existing value was supplied, so back finishes without calling setResult
            	// instead of returning null.
            	clearDate = false;
            }
            else
            {
            	defaultDateTime();
            }
        }
        catch (Exception ex)
		{
			// Any failure while building the layout or parsing the extra is logged and shown as an
			// application error that stops the activity.
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
    }
	
	/**
	 * Rounds the minute down to a multiple of increment, then adds increment. For example, 14:37
	 * has remainder 7, giving 14:30 and then 14:40. At 14:50, Calendar.add carries into the hour
	 * and gives 15:00.
	 */
	private GregorianCalendar getCurrentDateTime()
	{
		GregorianCalendar result = (GregorianCalendar)Calendar.getInstance();
		int minute = result.get(Calendar.MINUTE);
		int reminder = minute%increment;
		minute -= reminder;
		result.set(Calendar.MINUTE, minute);
		result.add(Calendar.MINUTE, increment);
		return result;
	}
	
	private void defaultDateTime()
	{
		GregorianCalendar gc = getCurrentDateTime();
    	setDateTimeDisplay(gc);
	}
	
	private void setDateTimeDisplay(GregorianCalendar gc)
	{
		mYear = gc.get(Calendar.YEAR);
        mMonth = gc.get(Calendar.MONTH);
    	mDay = gc.get(Calendar.DAY_OF_MONTH);
    	mHour = gc.get(Calendar.HOUR_OF_DAY);
    	mMinute = gc.get(Calendar.MINUTE);
    	
    	// returnDate matches what the pickers show, even before the user touches them.
    	returnDate.set(mYear, mMonth, mDay, mHour, mMinute);
    	
    	// The month is zero-based, as in Calendar, for both the pickers and returnDate.
    	mDatePickerCell.updateDate(mYear, mMonth, mDay);
	    mTimePickerCell.setCurrentHour(mHour);
	    mTimePickerCell.setCurrentMinute(mMinute);
    }
	
	@Override
    protected void onStart()
	{
	    super.onStart();
	    try
	    {	
			mForwardButton.setOnClickListener
			(
				new View.OnClickListener()
				{
					public void onClick(View view)
					{
						Calendar now = Utilities.getLocalDate();
						Calendar seven_days = Utilities.getLocalDate();
						// The upper limit is the local date from Utilities.getLocalDate plus seven
						// days, added via DAY_OF_YEAR so it rolls over month ends.
						seven_days.add(Calendar.DAY_OF_YEAR, 7);
						
						// Reads the pickers into returnDate first, because both checks below
						// compare that value.
						getDateTime();
						
						// Both comparisons are strict, so a value equal to now or exactly seven
						// days ahead is accepted. A rejected value shows an error and resets the
						// pickers to the default rounded time instead of returning.
						if (returnDate.before(now))
						{
							mPopupDialogManager.showErrorMessage("Invalid Date and Time", "Bookings Cannot Be Made In The Past", null);
							defaultDateTime();
						}
						else if (returnDate.after(seven_days))
						{
							mPopupDialogManager.showErrorMessage("Invalid Date", "Bookings Cannot Be Made More Than 7 Days In Advance", null);
							defaultDateTime();
						}
						else
						{
							setPUTime(returnDate);
						}
					}
				}
			);
			
			mBackButton.setOnClickListener
			(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Same choice as onBackPressed, so the on-screen back button and the
						// hardware key behave alike.
						if (clearDate)
						{
							setPUTime(null);
						}
						else
						{
							finish();
						}
					}
				}
			);
	    }
		catch (Exception ex)
		{
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}
	
	private void getDateTime()
	{
    	mYear = mDatePickerCell.getYear();
    	mMonth = mDatePickerCell.getMonth();
    	mDay = mDatePickerCell.getDayOfMonth();
    	mHour = mTimePickerCell.getCurrentHour();
    	mMinute = mTimePickerCell.getCurrentMinute();
    	
    	returnDate.set(mYear, mMonth, mDay, mHour, mMinute);
    }
	
	/**
	 * Replaces the default back handling, so a screen opened without a date still reports result
	 * code 4 with a null datetime.
	 */
	@Override
    public void onBackPressed()
    {
        if (clearDate)
        {
        	setPUTime(null);
        }
        else
        {
        	finish();
        }
        return;
    }
	
	/**
	 * Returns the calendar, or null, as the "datetime" extra under result code 4, then closes the
	 * screen.
	 */
	private void setPUTime(GregorianCalendar selectedDateTime)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("datetime", selectedDateTime);
        
        setResult(4, returnIntent);
        finish();    	
    }
}
