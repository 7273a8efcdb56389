// Stand-in for the Google Maps v1 MapActivity: a small working replacement written from this app's callers.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base activity for screens holding a MapView. Subclasses say whether they show a route.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
