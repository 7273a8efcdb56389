/*
 * Inflates a menu resource into a given options menu, using the MenuInflater of the stored
 * activity.
 */
package au.com.zalsalix.core;

import android.app.Activity;
import android.view.Menu;

/**
 * Fills the options menu of the base screens. The screens build it in field initialisers, before
 * they are attached, so the constructor only keeps the activity. Each screen handles the selected
 * items itself.
 */
public class TaxiActivityMenuManager {

	private Activity mActivity;

	public TaxiActivityMenuManager(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Inflates the menu resource into the menu
	 */
	public void createOptionsMenu(Menu menu, int menuResourceID) {
		// The inflater is fetched on each call, not in the constructor, since the activity is not
		// yet attached when screens build this object.
		mActivity.getMenuInflater().inflate(menuResourceID, menu);
	}
}
