/*
 * Asks for a street number and hands the typed text back to the caller. The forward button, found
 * by TaxiActivity.onStart, finishes the screen with the text under the streetNumber extra and
 * result code 3. An empty field returns an empty string.
 */
package au.com.zalsalix.core;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import au.com.zalsalix.R;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

public class StreetNumber extends TaxiActivity {

	private EditText mStreetNumberField;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.street_number);

            mStreetNumberField = (EditText) this.findViewById(R.id.street_number);

            // Older platforms get a numeric keyboard set in code
            if (15 > Build.VERSION.SDK_INT) {
                mStreetNumberField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }

        } catch (Exception ex) {
            LogHelper.Error("zalsaLix", ex);
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }

	@Override
    protected void onStart() {
        // Must run first because it looks up mForwardButton. A layout without that button makes
        // the listener line below throw, and the catch then shows the error dialog.
        super.onStart();
	    try {
		    mForwardButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
			        Utilities.hideSoftKeyboard(StreetNumber.this, view);
			        Intent returnIntent = new Intent();
			        returnIntent.putExtra("streetNumber", mStreetNumberField.getText().toString());
			        setResult(3, returnIntent);
			        finish();
				}			    	
		    });	

        } catch (Exception ex) {
            LogHelper.Error("zalsaLix", ex);
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }
}
