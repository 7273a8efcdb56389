/*
 * Shows a trip's pickup and destination on a map with the driving route between them and an
 * estimated fare. onCreate starts two lookups at the same time: ParamLookupTask fetches the fare
 * rates, and the geocoding task resolves pickup first and then destination through
 * setLocationPoint. Two completion flags gate setLocations, so whichever lookup finishes last
 * downloads the route, redraws the overlays and prices the trip. A 30-second timeout posted at
 * start cancels both lookups and shows an error if either is still unfinished; onDestroy removes
 * it.
 */
package au.com.zalsalix.fareestimator;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.core.TaxiMapActivity;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.map.GeocodeLookupTask;
import au.com.zalsalix.map.IMapGeocoderListener;
import au.com.zalsalix.map.MapGestureDetectorOverlay;
import au.com.zalsalix.map.TaxiItemizedOverlay;
import au.com.zalsalix.map.kml.PathOverlay;
import au.com.zalsalix.map.kml.Road;
import au.com.zalsalix.map.kml.RoadProvider;
import au.com.zalsalix.service.FareEstimatorService;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.FareEstimatorData;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class FareEstimatorMap extends TaxiMapActivity implements IMapGeocoderListener {

	/**
	 * Delay in milliseconds for the lookup timeout, that is 30 seconds.
	 */
	private static final int STOP_GEOCODER = 30000;

	private List<Overlay> mMapOverlays;
	private MapView mMapView;
	private TaxiItemizedOverlay mPuItemizedOverlay;
	private TaxiItemizedOverlay mDestItemizedOverlay;
	private PathOverlay mPathOverlay;
	private Drawable mPuPin, mDestPin;
	private FareEstimatorData mFareEstimatorData;
	private MapController mMapController;
	private GeoPoint mPuPoint, mDestPoint;
	private GestureDetector.OnGestureListener mMapListener;
	private GeocodeLookupTask mGeocoderTask;
	private ParamLookupTask mParamLookupTask;
	/**
	 * Both must be true before setLocations goes on; stopAllTasks also sets both to stop the
	 * timeout from firing.
	 */
	private boolean mGeocodingComplete = false, mLookupParamsComplete = false;
	private Road mRoad;
	private TextView mDistanceView, mPriceView;
	/**
	 * True while the pickup address is being geocoded; setLocationPoint clears it once the pickup
	 * point is stored.
	 */
	private boolean mIsPickupLocation = true;
	private FareEstimatorParams mParams;
	private Handler mStopHandler = new Handler();

	/**
	 * Returning true consumes every touch on the destination balloon's disclosure button, so the
	 * button does nothing.
	 */
	private View.OnTouchListener balloonDisclosureButtonListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}

	};

	/**
	 * Created during construction on the UI thread, so addOverlays runs there when the route
	 * thread sends any message.
	 */
	Handler mapRouteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			addOverlays();
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
	        setContentView(R.layout.fare_estimator_map);
	        mOptionsMenuResourceID = R.menu.fare_estimator_menu;
	        
	        Bundle extras = getIntent().getExtras();
	        // The launching intent must carry FareEstimatorData; if the extras are missing, the
	        // exception is caught below.
	        mFareEstimatorData = (FareEstimatorData) extras.getSerializable(getString(R.string.serializable_fareestimator_data));
	        
	        mDistanceView = (TextView) findViewById(R.id.distanceView);
	        mPriceView = (TextView) findViewById(R.id.priceView);
	        
	        // set up map
	        mMapView = (MapView) findViewById(R.id.mapView);
	        mPuPin = this.getResources().getDrawable(R.drawable.marker);
	        mDestPin = this.getResources().getDrawable(R.drawable.marker2);
	        
	        mMapView.setBuiltInZoomControls(true);
	        mMapView.displayZoomControls(true);
	        

	        mMapOverlays = mMapView.getOverlays();
	
	        mMapController = mMapView.getController();
	        
	        // Every gesture on the map closes open balloons; returning false leaves the gesture to
	        // the map.
	        mMapListener = new GestureDetector.OnGestureListener() {

				public boolean onDown(MotionEvent e) {
					return false;
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {

					hideBalloons();
					
					return false;
				}

				public void onLongPress(MotionEvent e) {
					
					hideBalloons();
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {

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
	        
	        // The lookups start only after the views, pins and gesture listener exist, since their
	        // callbacks use them.
	        getCoordinates();
	        
        } catch (Exception ex) {
        	// Any setup failure is logged and ends in an application error dialog.
        	LogHelper.Error("zalsaLix", ex);
        	mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
	}
	
	/**
	 * Runs on the UI thread from onPostExecute; on a service error everything is stopped rather
	 * than waiting for the timeout.
	 */
	private void lookupParamsComplete(FareEstimatorParams fareEstimatorParams) {
		CcnError lookUpError = mParamLookupTask.getError();
		if (!lookUpError.isSuccess()) {
			stopAllTasks();
			mPopupDialogManager.showErrorMessage(lookUpError.errorMessage, mStopActivityListener);
			return;
		}
		
		mParams = fareEstimatorParams;
		
		mLookupParamsComplete = true;
		setLocations();
	}
	
	private void hideBalloons() {

		if (mPuItemizedOverlay != null) {
			mPuItemizedOverlay.hideBalloon();
		}
		
		if (mDestItemizedOverlay != null) {
			mDestItemizedOverlay.hideBalloon();
		}
		
	}
	
	private void getCoordinates() {
		mParamLookupTask = new ParamLookupTask();
		mPopupDialogManager.showWaitMessage("Requesting Coordinates");
		// The parameter lookup and the geocoding run in parallel; the timeout is posted only after
		// both have started.
		mParamLookupTask.execute(new Void[0]);
		geocode();
		mStopHandler.postDelayed(mStopGeocoderTask, STOP_GEOCODER);
	}
	
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.back_item:
	        	finish(); 
	        	return true;
	        default:
	        	return super.onMenuItemSelected(featureId, item);
        }
	}
    
	/**
	 * Rebuilds all overlays from scratch, because clear() also drops the previous gesture overlay
	 * and path.
	 */
	private void addOverlays() {

		if (mPuItemizedOverlay != null) {
			mPuItemizedOverlay.hideBalloon();
			mMapOverlays.remove(mPuItemizedOverlay);
		}
		
		if (mDestItemizedOverlay != null) {
			mDestItemizedOverlay.hideBalloon();
			mMapOverlays.remove(mDestItemizedOverlay);
		}
		
		mMapOverlays.clear();
		
		//add listener to see if balloon should be removed
		mMapOverlays.add(new MapGestureDetectorOverlay(mMapListener));
		
		mPathOverlay = new PathOverlay(mRoad, mMapView);
		mMapOverlays.add(mPathOverlay);
		
        mPuItemizedOverlay = new TaxiItemizedOverlay(mPuPin, mMapView);
        mMapOverlays.add(mPuItemizedOverlay);
        
        OverlayItem puOverlayItem = new OverlayItem(mPuPoint, mFareEstimatorData.puLocation.getStreetAddress(), 
                		mFareEstimatorData.puLocation.suburb.suburbName);
        mPuItemizedOverlay.addOverlay(puOverlayItem);
        
        mDestItemizedOverlay = new TaxiItemizedOverlay(mDestPin, mMapView);
        mDestItemizedOverlay.setDisclosureButtonEventListener(balloonDisclosureButtonListener);
        mMapOverlays.add(mDestItemizedOverlay);
        
        OverlayItem carOverlayItem = new OverlayItem(mDestPoint, mFareEstimatorData.destLocation.getStreetAddress(), 
        		mFareEstimatorData.destLocation.suburb.suburbName);
        mDestItemizedOverlay.addOverlay(carOverlayItem);
        
		// Centre is the midpoint in microdegrees and the span is the difference; e.g. latitudes
		// -33870000 and -33880000 give a centre of -33875000 and a span of 10000.
		GeoPoint avgPoint = new GeoPoint((mPuPoint.getLatitudeE6() + mDestPoint.getLatitudeE6()) / 2, (mPuPoint.getLongitudeE6() + mDestPoint.getLongitudeE6()) / 2);
		int latSpan = Math.abs(mPuPoint.getLatitudeE6() - mDestPoint.getLatitudeE6());
		int lngSpan = Math.abs(mPuPoint.getLongitudeE6() - mDestPoint.getLongitudeE6());
		
        mMapController.animateTo(avgPoint);
        mMapController.zoomToSpan(latSpan, lngSpan);
        mMapView.invalidate();
        
	}
	
	/**
	 * Returns null when the URL is malformed or the connection fails, after printing the stack
	 * trace.
	 */
	private InputStream getConnection(String url) {
		InputStream is = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			is = conn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
	
	/**
	 * Does nothing if both lookups have completed; otherwise cancels them and offers to go back.
	 */
	protected Runnable mStopGeocoderTask = new Runnable() {
		public void run() {
			if (!mGeocodingComplete || !mLookupParamsComplete) {
				stopAllTasks();
				mPopupDialogManager.showGeocoderErrorMessage("Tap OK To Go Back", mStopActivityListener);
			}
		}
	};
	
	/**
	 * Only tasks still running are cancelled, with interruption.
	 */
	private void stopAllTasks() {
		
		mGeocodingComplete = true;
		mLookupParamsComplete = true;
		mPopupDialogManager.hideWaitMessage();
		
		if (mParamLookupTask != null && mParamLookupTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			mParamLookupTask.cancel(true);
		}
		if (mGeocoderTask != null && mGeocoderTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			mGeocoderTask.cancel(true);
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// A timeout still posted goes with the screen.
		mStopHandler.removeCallbacks(mStopGeocoderTask);
		super.onDestroy();
	}
	
	/**
	 * Chooses the address for the current geocoding step, pickup first and then destination.
	 */
	public String getLocationName() {
		String result;
		if (mIsPickupLocation) {
			result = mFareEstimatorData.puLocation.getFullAddress();
		} else {
			result = mFareEstimatorData.destLocation.getFullAddress();
		}
		return result;
	}

	public void geocode() {
		// A new task is made each time because an AsyncTask can be executed only once; geocode
		// runs twice per screen.
		mGeocoderTask = new GeocodeLookupTask(this);
		mGeocoderTask.mContext = this;
		mGeocoderTask.execute(new Void[0]);
		
	}

	public void setLocationPoint(GeoPoint point) {
		
		// A null point means the address could not be located; the dialog then closes the screen.
		if (point == null) {			
			stopAllTasks();
			String errorTitle;
			if (mIsPickupLocation) {
				errorTitle = "Unable to Locate Pickup Point";
			} else {
				errorTitle = "Unable to Locate Dropoff Point";
			}
			mPopupDialogManager.showErrorMessage(errorTitle, "Please Try Nearby Street", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}});
			return;
		}
		
		// After the pickup point is stored the flag flips, so the next geocode resolves the
		// destination.
		if (mIsPickupLocation) {
			mPuPoint = point;
			mIsPickupLocation = false;
			geocode();
			return;
		}
		
		mDestPoint = point;
		mIsPickupLocation = false;
		mGeocodingComplete = true;
		setLocations();
	}	

	/**
	 * Proceeds only when both lookups are done, so whichever finishes last triggers the route. The
	 * route download runs on its own thread; the map and the fare are shown on the UI thread.
	 */
	private void setLocations() {
		
		if (!mGeocodingComplete || !mLookupParamsComplete) {
			return;
		}
		
		mPopupDialogManager.hideWaitMessage();
		final String url = RoadProvider.getUrl(mPuPoint, mDestPoint, false);
		// The route is downloaded off the UI thread; network access is not allowed on the main
		// thread.
		new Thread() {
			public void run() {
				InputStream is = getConnection(url);
				mRoad = RoadProvider.getRoute(is);
				// The message and the runnable go to the same UI queue, so the overlays are
				// redrawn before the fare is shown.
				mapRouteHandler.sendEmptyMessage(0);
				runOnUiThread(new Runnable() {
					public void run() {
						// display calculated fare
						int fare = (int) calculateFare();
						// calculateFare returns 0 when the route description has no distance
						// token.
						if (fare > 0) {
							mPriceView.setText("$" + fare);
							mDistanceView.setText(mRoad.description);
						} else {
							mPriceView.setText("-");
							mDistanceView.setText("Estimate Not Available");
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Takes the second space-separated word of the route description as the distance, e.g.
	 * "1,234m" becomes 1.234 km; with a km rate of 2.0, a 20% night surcharge, a booking fee of
	 * 1.5 and a flagfall of 3.5, this gives ceil(2.9616 + 5.0) = 8.
	 */
	private double calculateFare() {
		
		double result = 0.0;
		
		String[] descriptionString = mRoad.description.split(" ");
		if (descriptionString.length > 1) {
			
			String distString = descriptionString[1];
			String units;
			// indexOf must be above 0, so a "km" suffix needs digits in front of it.
			if (distString.indexOf("km") > 0) {
				units = "km";
				distString = distString.replace("km", "");
			} else {
				units = "m";
				distString = distString.replace("m", "");
			}
			distString = distString.replace(",", "");
			
			double kms = Double.parseDouble(distString);
			
			if (units.equals("m")) {
				kms = kms / 1000;
			}

			result = kms * mParams.mKmRate;
    		if (mFareEstimatorData.nightSurcharge) {
    			// The surcharge rate is a percentage; 20 multiplies the distance charge by 1.2.
    			result = result * (1 + mParams.mNightSurchargeRate / 100);
    		}
    		
			// The fixed fees are added after the surcharge, so they are never surcharged, and the
			// total is rounded up to whole dollars.
			result = Math.ceil(result + (mParams.mBookingFee + mParams.mFlagfallFee));
		}
		
		return result;
	}
	
	/**
	 * doInBackground runs on a worker thread; onPostExecute hands the result back on the UI
	 * thread.
	 */
	private class ParamLookupTask extends AsyncTask<Void, Void, FareEstimatorParams> {

		private FareEstimatorParams fareEstimatorParams;
		private CcnError _error = null;		
		
		@Override
		protected FareEstimatorParams doInBackground(Void... params) {
			FareEstimatorService service = new FareEstimatorService();
			fareEstimatorParams = service.getFareEstimatorParams();
			// The service's error is kept beside the result so lookupParamsComplete can check it
			// before using the rates.
			_error = service.getError();
			return fareEstimatorParams;
		}

		@Override
		protected void onPostExecute(FareEstimatorParams result) {
            lookupParamsComplete(result);
		}

		public CcnError getError() {
			return _error;
		}
		
	}
	
}
