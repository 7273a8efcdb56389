/*
 * Base for list screens with the same setup as the plain base: feature permissions and active
 * region on create, the back button on start, and an optional options menu. It also paints the
 * mainLayout background on each start. It has no header title and no result field, so the back
 * button and the error listener just finish, and the caller gets a cancelled result unless a
 * subclass set one.
 */
package au.com.zalsalix.core;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import au.com.zalsalix.R;
import au.com.zalsalix.lib.CcnFeaturePermissions;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.PopupDialogManager;
import au.com.zalsalix.lib.Utilities;

public class TaxiListActivity extends ListActivity {
	
	protected ImageButton mForwardButton;
	protected ImageButton mBackButton;
	protected CcnRegion mActiveRegion;
    protected CcnFeaturePermissions mFeaturePermissions;
    /**
     * Created along with the activity, before onCreate, so errors in any lifecycle step can raise
     * a dialog.
     */
    protected PopupDialogManager mPopupDialogManager = new PopupDialogManager(this);
    protected TaxiActivityMenuManager mMenuManager = new TaxiActivityMenuManager(this);

    protected int mOptionsMenuResourceID = 0;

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
    
    @Override
    protected void onStart() {
    	super.onStart();
	    try {
            // A layout without mainLayout throws here. The catch then shows the error dialog, and
            // the buttons below stay unbound.
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.mainLayout);
            layout.setBackgroundResource(R.drawable.bg_dark_texture);

            mForwardButton = (ImageButton) this.findViewById(R.id.forwardButton);
            mBackButton = (ImageButton) this.findViewById(R.id.backButton);

            // Layouts without a back button skip the listener.
            if (mBackButton != null) {
                mBackButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        } catch (Exception ex) {
            LogHelper.Error("zalsaLix", ex);
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }

	protected void updateActiveRegion() {
		mActiveRegion = Utilities.getActiveRegion(TaxiListActivity.this);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Subclasses must set mOptionsMenuResourceID before the menu is first built; zero adds
        // nothing.
        if (mOptionsMenuResourceID > 0) {
            mMenuManager.createOptionsMenu(menu, mOptionsMenuResourceID);
        }
        return true;
    }

    protected final DialogInterface.OnClickListener mStopActivityListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

}
