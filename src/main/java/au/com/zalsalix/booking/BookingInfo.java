/*
 * Booking options screen that lets the user choose the vehicle category with two radio buttons, on
 * top of the setup in BookingInfoBase. onCreate sets the booking_info layout before initView, so
 * the view lookups find their buttons. Each button is checked from mBooking.vehicleCategoryID and
 * writes its category back when clicked.
 */
package au.com.zalsalix.booking;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import au.com.zalsalix.R;

public class BookingInfo extends BookingInfoBase {
    
    private RadioButton mCarTypeAnyButton;
    private RadioButton mCarTypeWagonButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_info);
        initView();
    }
    
    @Override
    protected void initView(){
        // Base setup runs first; mBooking is read below, so it must be non-null here.
        super.initView();

        
        // Set car type for booking
        mCarTypeAnyButton = (RadioButton)findViewById(R.id.radioAny);
        // A layout without this button skips it instead of throwing.
        if (mCarTypeAnyButton != null){
            // With vehicleCategoryID 1 only Wagon is checked; a value other than 0 or 1 leaves
            // both unchecked.
            mCarTypeAnyButton.setChecked(mBooking.vehicleCategoryID == 0);
            mCarTypeAnyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setCarType(0);
                }
            });
        }

        mCarTypeWagonButton = (RadioButton)findViewById(R.id.radioWagon);
        if (mCarTypeWagonButton != null){
            mCarTypeWagonButton.setChecked(mBooking.vehicleCategoryID == 1);
            mCarTypeWagonButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setCarType(1);
                }
            });
        }
    }
    
    // Set the selected car type
    private void setCarType(int carType){
        // Writes straight into mBooking; nothing is saved here.
        mBooking.vehicleCategoryID = carType;
    }
}
