/*
 * Base for plain screens. onCreate loads the feature permissions and the active region, onStart
 * binds the shared header views and the back button, and the options menu is built from
 * mOptionsMenuResourceID when a subclass sets it. The back button and the error dialog's listener
 * both close the screen and pass mResult only when a subclass has changed it from cancelled. Setup
 * errors are logged and shown in a dialog whose dismissal closes the screen.
 */
package au.com.zalsalix.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.lib.CcnFeaturePermissions;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.PopupDialogManager;
import au.com.zalsalix.lib.Utilities;

import java.util.ArrayList;

public class TaxiActivity extends Activity {

	protected TextView mHeaderTitle;
	protected ImageButton mForwardButton;
	protected ImageButton mBackButton;
	protected CcnRegion mActiveRegion;
	protected int mOptionsMenuResourceID = 0;
    protected ArrayList<String> mErrors = new ArrayList<String>();
    /**
     * Created along with the activity, before onCreate, so a dialog can be raised from any
     * lifecycle step.
     */
    protected PopupDialogManager mPopupDialogManager = new PopupDialogManager(this);
	protected TaxiActivityMenuManager mMenuManager = new TaxiActivityMenuManager(this);
	protected CcnFeaturePermissions mFeaturePermissions = null;
    /**
     * While this stays RESULT_CANCELED no result is set, so the caller sees the platform's default
     * cancelled result.
     */
    protected int mResult = Activity.RESULT_CANCELED;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mFeaturePermissions = CcnFeaturePermissions.getInstance(this);

            updateActiveRegion();
        } catch (Exception ex) {
            LogHelper.Error("zalsaLix", ex);
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }

	protected void updateActiveRegion() {
		// Called from onCreate; subclasses can call it again to reload mActiveRegion.
		mActiveRegion = Utilities.getActiveRegion(TaxiActivity.this);
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
	    try {
            // Looked up on every start. Each is null if the subclass layout lacks it, and only the
            // back button is checked.
            mForwardButton = (ImageButton) this.findViewById(R.id.forwardButton);
            mBackButton = (ImageButton) this.findViewById(R.id.backButton);
            mHeaderTitle = (TextView) this.findViewById(R.id.headerTitle);

            if (mBackButton != null) {
                mBackButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LogHelper.Info("zalsaLix", "Back button, closing TaxiActivity");
                        if (mResult != Activity.RESULT_CANCELED) {
                            setResult(mResult);
                        }
                        finish();
                    }
                });
            }
        } catch (Exception ex) {
            LogHelper.Error("zalsaLix", ex);
            mPopupDialogManager.showApplicationError(mStopActivityListener);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Zero means no menu resource; the method returns true either way.
        if (mOptionsMenuResourceID > 0) {
            mMenuManager.createOptionsMenu(menu, mOptionsMenuResourceID);
        }
        return true;
    }

    protected final DialogInterface.OnClickListener mStopActivityListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            LogHelper.Info("zalsaLix", "Stop activity listener, closing TaxiActivity");
            if (mResult != Activity.RESULT_CANCELED) {
                setResult(mResult);
            }
            TaxiActivity.this.finish();
        }
    };

}
