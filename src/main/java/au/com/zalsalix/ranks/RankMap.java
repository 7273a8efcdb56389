/*
 * Finds the user's location, looks up its address, picks the nearest taxi rank and shows both on a
 * map. GPS starts in onCreate through GpsPlotter; positionPlotted stores the point and starts a
 * reverse geocode, and the address reply in setCurrentAddress calls setLocations. setLocations and
 * addOverlays are left to subclasses, which draw by posting to mapRouteHandler. mGeocoding marks a
 * lookup in progress, and a 30-second Handler callback stops the work and offers a retry if the
 * flag is still set when it runs.
 */
package au.com.zalsalix.ranks;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalsalix.R;
import au.com.zalsalix.core.GpsPlotter;
import au.com.zalsalix.core.IGpsPlotter;
import au.com.zalsalix.core.TaxiMapActivity;
import au.com.zalsalix.dao.RankDAO;
import au.com.zalsalix.lib.GoogleStandardAddress;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.map.IMapEventListener;
import au.com.zalsalix.map.IMapGeocoderListener;
import au.com.zalsalix.map.ReverseGeocodeLookupTask;
import au.com.zalsalix.map.TaxiItemizedOverlay;
import au.com.zalsalix.vo.CcnRank;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public abstract class RankMap extends TaxiMapActivity implements IMapGeocoderListener, IMapEventListener, IGpsPlotter {

	// Attributes
	protected CcnRank mClosestRank;
	/**
	 * Map point of mClosestRank; it stays null until getmClosestRank finds at least one rank.
	 */
	protected GeoPoint mRankPoint;

	// Location and google relevant attributes
	protected GeoPoint mPuPoint;
	/**
	 * Last address from the reverse geocoder; the subclass reads its street and suburb for the
	 * pickup balloon.
	 */
	protected GoogleStandardAddress mCurrentAddress;

	// Map and gps
	protected GpsPlotter mPlotter;
	protected MapController mMapController;
	protected MapView mMapView;
	protected GestureDetector.OnGestureListener mMapListener;
	protected List<Overlay> mMapOverlays;

	protected LocationManager mLocationManager;
	protected LocationListener mLocationListener;

	// Map overlay items
	protected TaxiItemizedOverlay mPuItemizedOverlay;
	protected TaxiItemizedOverlay mRankItemizedOverlay;

	protected Drawable mPuPin;
	protected Drawable mRankPin;

	// State flags
	protected boolean mScaled = false;
	/**
	 * True while a GPS fix or address lookup is pending; mStopGeocoderTask acts only while it is
	 * set.
	 */
	protected boolean mGeocoding = false;

	protected ReverseGeocodeLookupTask mGeocoderTask;
	/**
	 * Runs the 30-second geocoding timeout on the thread that created the activity.
	 */
	protected Handler mStopHandler = new Handler();

	protected TextView mRankNameView;
	protected TextView mDistanceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.ranks_map);
			mOptionsMenuResourceID = R.menu.back_button_menu;
			mRankNameView = (TextView) findViewById(R.id.rankNameView);
			mDistanceView = (TextView) findViewById(R.id.distanceView);
			mMapView = (MapView) findViewById(R.id.mapView);

			mPuPin = getResources().getDrawable(R.drawable.marker);
			mRankPin = getResources().getDrawable(R.drawable.marker2);

			// Map routines
			mMapView.setBuiltInZoomControls(true);
			mMapView.displayZoomControls(true);
			// Live overlay list of the map view; adding or removing items here changes what is
			// drawn.
			mMapOverlays = mMapView.getOverlays();
			mPlotter = new GpsPlotter(this);

			mMapController = mMapView.getController();

			// Every gesture except a touch down hides any open balloon; each method that returns a
			// value returns false, so no gesture is consumed.
			mMapListener = new GestureDetector.OnGestureListener() {
				public boolean onDown(MotionEvent e) {
					return false;
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					hideBalloons();
					return false;
				}

				public void onLongPress(MotionEvent e) {
					hideBalloons();
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					hideBalloons();
					return false;
				}

				public void onShowPress(MotionEvent e) {
					hideBalloons();
				}

				public boolean onSingleTapUp(MotionEvent e) {
					hideBalloons();
					return false;
				}
			};
			// Location search starts as soon as the screen is built.
			startUpdatingLocation();
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}

	protected void hideBalloons() {
		if (mPuItemizedOverlay != null) {
			mPuItemizedOverlay.hideBalloon();
		}
		if (mRankItemizedOverlay != null) {
			mRankItemizedOverlay.hideBalloon();
		}

	}

	protected abstract void addOverlays();

	/**
	 * Consumes every touch on a balloon's disclosure button, so tapping it does nothing further.
	 */
	protected View.OnTouchListener mBalloonDisclosureButtonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * Subclasses post here to draw. The message clears the geocoding flag, hides the wait message
	 * and calls addOverlays on this Handler's thread.
	 */
	protected Handler mapRouteHandler = new Handler() {
		public void handleMessage(Message msg) {
			mGeocoding = false;
			mPopupDialogManager.hideWaitMessage();
			addOverlays();
		}
	};

	/**
	 * Retry choice in the timeout and failure dialogs; it restarts location search from the start.
	 */
	protected DialogInterface.OnClickListener mRetryLocateTask = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			startUpdatingLocation();
		}
	};

	/**
	 * Shows a wait message, starts GPS through the plotter, sets the flag and arms a 30 s timeout.
	 */
	@SuppressLint("HandlerLeak")
	protected void startUpdatingLocation() {
		mPopupDialogManager.showWaitMessage("Finding location.");
		LogHelper.Info("zalsaLix", "Finding location");
		mPlotter.startGeoCoding();
		mGeocoding = true;
		// An earlier attempt's timeout is removed first, so only this attempt's 30 s count.
		mStopHandler.removeCallbacks(mStopGeocoderTask);
		mStopHandler.postDelayed(mStopGeocoderTask, 30000);
	}

	/**
	 * GPS fix callback from the plotter; the point goes to setCurrentLocationPoint, which starts
	 * the address lookup.
	 */
	public void positionPlotted(GeoPoint userLocation) {
		setCurrentLocationPoint(userLocation);
	}

	/**
	 * GPS failure callback: clears the flag and wait message, then offers a retry or leaving the
	 * screen, with the given message.
	 */
	public void positionNotPloted(String msg) {
		mGeocoding = false;
		mPopupDialogManager.hideWaitMessage();
		mPopupDialogManager.showRetryChoiceMessage("Unable To Locate", msg, mRetryLocateTask, mStopActivityListener);
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = false;
		int itemID = item.getItemId();
		if (itemID == R.id.back_item) {
			finish();
			handled = true;
		} else {
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	/**
	 * Clears the flag and wait message, stops location updates when both manager and listener are
	 * set, and cancels a running geocoder task with interrupt. Any exception here is logged and
	 * shown as a locate failure.
	 */
	protected void stopAllTasks() {
		try {
			mGeocoding = false;
			mPopupDialogManager.hideWaitMessage();
			if ((mLocationManager != null) && (mLocationListener != null)) {
				mLocationManager.removeUpdates(mLocationListener);
			}
			if ((mGeocoderTask != null) && (mGeocoderTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
				mGeocoderTask.cancel(true);
			}
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showGeocoderErrorMessage("Unable to Locate", mStopActivityListener);
		}
	}

	/**
	 * Timeout shared by the GPS and address steps; it does nothing if mGeocoding was cleared
	 * before it runs.
	 */
	protected Runnable mStopGeocoderTask = new Runnable() {
		public void run() {
			if (mGeocoding) {
				stopAllTasks();
				mPopupDialogManager.showRetryChoiceMessage("GPS Locator Timed Out", mRetryLocateTask, mStopActivityListener);
			}
		}
	};

	/**
	 * Starts the address lookup for mPuPoint and replaces the pending timeout with a fresh 30 s
	 * one for this step. With no point yet, only a toast is shown; the flag stays set and the
	 * earlier timeout is left in place.
	 */
	public void reverseGeocode() {
		try {
			LogHelper.Info("zalsaLix", "Reverse Geocoding");
			mGeocoding = true;
			if (mPuPoint != null) {
				LogHelper.Info("zalsaLix", "Reverse Geocoding null point");
				mStopHandler.removeCallbacks(mStopGeocoderTask);

				mGeocoderTask = new ReverseGeocodeLookupTask(mActiveRegion.regionID, this);
				mPopupDialogManager.showWaitMessage("Requesting Address From Google");
				mGeocoderTask.execute();
				mStopHandler.postDelayed(mStopGeocoderTask, 30000);
			} else {
				LogHelper.Info("zalsaLix", "Reverse Geocoding null point");
				Toast.makeText(this, "Please Wait For GPS Response", Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(null);
		}
	}

	public GeoPoint getCurrentLocationPoint() {
		return mPuPoint;
	}

	/**
	 * Stores the fix. The first non-null fix zooms the map to level 17, and mScaled then stays
	 * true so later fixes keep the user's zoom; every non-null fix starts a reverse geocode.
	 */
	public void setCurrentLocationPoint(GeoPoint point) {
		try {
			LogHelper.Info("zalsaLix", "Setting location point");
			mGeocoding = true;
			mPuPoint = point;

			if (mPuPoint != null) {
				if (!mScaled) {
					mScaled = true;
					mMapController.setZoom(17);
				}
				reverseGeocode();
			} else {
				LogHelper.Info("zalsaLix", "Point is null");
				Toast.makeText(this, "Waiting For A Location Fix From GPS", Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(null);
		}
	}

	/**
	 * Address reply: stores it, stops location updates when both manager and listener are set, and
	 * hands on to setLocations. The address must not be null, since its fields are read at once.
	 */
	public void setCurrentAddress(GoogleStandardAddress address) {
		LogHelper.Info("zalsaLix", "Setting current address");
		mCurrentAddress = address;
		String googleStreetAddress = mCurrentAddress.googleStreetAddress;
		String googleSuburbName = mCurrentAddress.googleSuburbName;
		if ((Utilities.getStringLength(googleStreetAddress) == 0) && (Utilities.getStringLength(googleSuburbName) == 0)) {
		} 
		if ((mLocationManager != null) && (mLocationListener != null)) {
			mLocationManager.removeUpdates(mLocationListener);
		} 
		setLocations();
	}

	/**
	 * Point reply: null stops all work and shows a locate error; otherwise the point replaces
	 * mPuPoint and setLocations runs without a new address.
	 */
	public void setLocationPoint(GeoPoint point) {
		LogHelper.Info("zalsaLix", "Set location point");
		if (point == null) {
			stopAllTasks();
			mPopupDialogManager.showGeocoderErrorMessage("Unable to Locate", mStopActivityListener);
		} else {
			mPuPoint = point;
			setLocations();
		}
	}

	/**
	 * Builds a query from the closest rank's coordinates, for example latlng=-33.87,151.21;
	 * getmClosestRank must have found a rank first.
	 */
	public String getLocationName() {
		return "latlng=" + mClosestRank.latitude + "," + mClosestRank.longitude;
	}

	protected abstract void setLocations();

	/**
	 * Picks the rank nearest mPuPoint by straight-line distance in degrees, weighing latitude and
	 * longitude equally. For a pickup at (-33.0, 151.0) and a rank at (-33.3, 151.4), the distance
	 * is sqrt(0.09 + 0.16) = 0.5.
	 */
	protected void getmClosestRank() {
		LogHelper.Info("zalsaLix", "Getting closest rank");
		RankDAO dao = RankDAO.getInstance(this);
		ArrayList<CcnRank> ranks = dao.getRanks(mActiveRegion.regionID);
		// The start value is far above any real distance in degrees, which is at most about 402,
		// so the first rank is taken. Ties keep the earlier rank.
		double distance = 1000000;
		double puLat = Utilities.getGeoPointLatitude(mPuPoint);
		double puLng = Utilities.getGeoPointLongitude(mPuPoint);
		int index = -1;
		for (int i = 0; i < ranks.size(); i++) {
			double thisDistance = Math.sqrt(Math.pow((puLat - ranks.get(i).latitude), 2) + Math.pow((puLng - ranks.get(i).longitude), 2));
			LogHelper.Debug(
					"zalsaLix",
					new StringBuilder().append("Rank [").append(ranks.get(i).rankName).append("(").append(i).append(")").append("] at [")
							.append(ranks.get(i).latitude).append(",").append(ranks.get(i).longitude).append("] is [").append(thisDistance)
							.append("] from current possition").toString());
			if (thisDistance < distance) {
				index = i;
				distance = thisDistance;
			}
		}

		// With no ranks, index stays -1, and mClosestRank and mRankPoint keep their earlier
		// values.
		if (index > -1) {
			mClosestRank = ranks.get(index);
			mRankPoint = Utilities.parseGeoPoint(mClosestRank.latitude, mClosestRank.longitude);
			LogHelper.Info(
					"zalsaLix",
					"Seleced rank [" + mClosestRank.rankName + "] at [" + mClosestRank.latitude + "," + mClosestRank.longitude
							+ "] which is [" + distance + "] from current possition");
		}
	}

	/**
	 * Tells the MapActivity framework that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
}
