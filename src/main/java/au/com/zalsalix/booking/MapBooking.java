/*
 * Shows a map on which the GPS position from GpsPlotter, or a long-pressed point, is reverse
 * geocoded and marked with a balloon that leads to booking entry. startUpdatingLocation starts a
 * fix and a 30-second watchdog. positionPlotted feeds setCurrentLocationPoint, which zooms once
 * and runs a ReverseGeocodeLookupTask. setCurrentAddress then receives the address, rebuilds the
 * overlays and shows the forward button. The mGeocoding flag marks a pending fix or lookup, blocks
 * new long-press lookups and tells the watchdog whether to act. showBookingInfo prefills a
 * CcnBooking and opens BookingInfo.
 */
package au.com.zalsalix.booking;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import au.com.zalsalix.R;
import au.com.zalsalix.core.GpsPlotter;
import au.com.zalsalix.core.IGpsPlotter;
import au.com.zalsalix.core.TaxiMapActivity;
import au.com.zalsalix.lib.GoogleStandardAddress;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.map.BookingItemizedOverlay;
import au.com.zalsalix.map.IMapEventListener;
import au.com.zalsalix.map.MapGestureDetectorOverlay;
import au.com.zalsalix.map.ReverseGeocodeLookupTask;
import au.com.zalsalix.vo.CcnBooking;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class MapBooking extends TaxiMapActivity implements IMapEventListener, IGpsPlotter
{
	/* Declare the properties */
	private MapView mMapView;
	/**
	 * Marker drawable given to each new BookingItemizedOverlay.
	 */
	private Drawable mPin;
	private MapController mMapController;
	private GeoPoint mGeoPoint;
	private ReverseGeocodeLookupTask mGeocoderTask;
	private BookingItemizedOverlay mItemizedOverlay;
	private GoogleStandardAddress mCurrentAddress;
	private List<Overlay> mMapOverlays;
	private GestureDetector.OnGestureListener mMapListener;
	/**
	 * Makes the zoom apply only to the first point, so later points keep whatever zoom the user
	 * chose.
	 */
	private boolean mScaled = false;
	private Handler mHandler = new Handler();
	private GpsPlotter mPlotter;
	/**
	 * True from the start of a fix or lookup until an address, a failure or the watchdog clears
	 * it.
	 */
	private boolean mGeocoding = false;
	/**
	 * Cleared by showBookingInfo, so a later onStart does not begin a new location search.
	 */
	private boolean mUpdateLocation = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    try
	    {
	    	mOptionsMenuResourceID = R.menu.map_booking_menu;
	    	
	        setContentView(R.layout.map_booking);
		
	        mMapView = (MapView)findViewById(R.id.mapView);
			mPin = getResources().getDrawable(R.drawable.marker);
			mPlotter = new GpsPlotter(this);
			
			// Receives gestures only through the MapGestureDetectorOverlay that setCurrentAddress
			// adds, so long presses work only after the first address has arrived.
			mMapListener = new GestureDetector.OnGestureListener()
			{ 
				public void onLongPress(MotionEvent e)
				{
			    	// A long press moves the point and starts a new lookup only when none is already
			    	// running.
			    	if (!mGeocoding)
			    	{
			    		// Converts the touch position in pixels to a map point using the map's
			    		// current projection.
			    		mGeoPoint = mMapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
			    		setCurrentLocationPoint(mGeoPoint);
			    	}
			    	return;
			    }
				
				public boolean onDown(MotionEvent e)
				{
					return false;
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
				{
					return false;
				}

				public void onShowPress(MotionEvent e)
				{
					//Intentionally left blank.					
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
				{
					return false;
				}

				public boolean onSingleTapUp(MotionEvent e)
				{
					// A single tap closes any open balloon but returns false, leaving the event
					// unconsumed.
					if (mItemizedOverlay != null)
					{
						mItemizedOverlay.hideBalloon();
					}
					return false;
				}	
			};
			
			mMapView.setBuiltInZoomControls(true);
			mMapView.displayZoomControls(true);
			
			/* Get the map overlays and map controller */
			mMapOverlays = mMapView.getOverlays();
			// getOverlays returns the map's own overlay list, so clearing or adding to
			// mMapOverlays changes what the map draws.
			mMapController = mMapView.getController();
		}
		catch (Exception ex)
		{
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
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
						showBookingInfo();
					}
				}
			);
		    // Location is searched for on each start until showBookingInfo has cleared the flag.
		    if (mUpdateLocation)
		    {
		    	startUpdatingLocation();
		    }
	    }
	    catch (Exception ex)
		{
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}
	
	private void startUpdatingLocation()
	{
		// The forward button stays hidden until setCurrentAddress has an address to book from.
		mForwardButton.setVisibility(View.INVISIBLE);
		mPopupDialogManager.showWaitMessage("Finding location.");
		mPlotter.startGeoCoding();
		mGeocoding = true;
		// Watchdog after 30,000 ms (30 s). It checks mGeocoding, and does nothing once a result or
		// a failure has cleared that flag. An earlier attempt's watchdog is removed first.
		mHandler.removeCallbacks(mStopGeocoderTask);
		mHandler.postDelayed(mStopGeocoderTask, 30000);
	}
	
	public void positionPlotted(GeoPoint userLocation)
	{
		// Each GPS result goes through the same path as a long press.
		setCurrentLocationPoint(userLocation);
		return;
	}
	
	public void positionNotPloted(String msg)
	{
		// Clearing the flag first keeps the watchdog from showing a second dialog over the retry
		// choice.
		mGeocoding = false;
		mPopupDialogManager.showLocationRetryChoiceMessage("Unable To Locate", msg, mUpdateLocationListener, mShowBookingListener);
		return;
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean handled = true;
		int itemID = item.getItemId();
	    
	    if (itemID == R.id.back_item)
		{
	    	finish();
		}
	    else if (itemID == R.id.book_item)
	    {
	    	showBookingInfo();
	    }
	    else
	    {
	    	handled = super.onMenuItemSelected(featureId, item);
	    }
		return handled;
	}
	
	public void reverseGeocode()
	{
		mGeocoding = true;
		if (mGeoPoint != null)
		{
			// The lookup task gets the active region's ID and this activity.
			mGeocoderTask = new ReverseGeocodeLookupTask(mActiveRegion.regionID, this);
			mPopupDialogManager.showWaitMessage("Requesting Address From Google");
			mGeocoderTask.execute();
		}
		else
		{
			Toast.makeText(this, "Please Wait For GPS Response", Toast.LENGTH_LONG).show();
		}
	}
	
	public GeoPoint getCurrentLocationPoint()
	{
		return mGeoPoint;
	}
	
	public void setCurrentLocationPoint(GeoPoint point)
	{
		// Hides the forward button and marks work pending before anything else. A null point only
		// shows a toast, while a real point zooms once and starts a lookup.
		mForwardButton.setVisibility(View.INVISIBLE);
		mGeocoding = true;
		mGeoPoint = point;
		if (mGeoPoint != null)
	    {
			if (!mScaled)
			{
				mScaled = true;
				// Zoom 17 is applied only to the first point that arrives.
				mMapController.setZoom(17); //Zoom 1 is world view
			}
			
			reverseGeocode();			
		}
		else
		{
			Toast.makeText(this, "Waiting For A Location Fix From GPS", Toast.LENGTH_LONG).show();
		}
	}
	
	public void setCurrentAddress(GoogleStandardAddress address)
	{
		try
		{
			mPopupDialogManager.hideWaitMessage();
			mGeocoding = false;
			// All overlays are dropped and the gesture overlay is added back first, so the new
			// marker overlay sits above it.
			mMapOverlays.clear();
			mMapOverlays.add(new MapGestureDetectorOverlay(mMapListener));	// So we get a map listener
		
			mCurrentAddress = address;
		
			if (mItemizedOverlay != null)
			{
				mItemizedOverlay.hideBalloon();
				// The old marker overlay is closed and detached before a fresh one replaces it,
				// leaving a single marker on the map.
				mMapOverlays.remove(mItemizedOverlay);
				mItemizedOverlay = null;
			}
			mItemizedOverlay = new BookingItemizedOverlay(mPin, mMapView, this);
			mItemizedOverlay.setDisclosureButtonEventListener(balloonDisclosureButtonListener);
			LogHelper.Info("zalsaLix", "Attached listener to itemized overlay");
			mMapOverlays.add(mItemizedOverlay);
			
			String googleStreetAddress = mCurrentAddress.googleStreetAddress;
			String googleSuburbName = mCurrentAddress.googleSuburbName;
			
			// When both the street and the suburb are empty, the balloon shows placeholder text
			// inviting manual entry, and the header reads "ADDRESS NOT FOUND".
			if (Utilities.getStringLength(googleStreetAddress) == 0 && Utilities.getStringLength(googleSuburbName) == 0)
			{
				googleStreetAddress = "Address Not Found";
				googleSuburbName = "Tap To Enter Address";
				mHeaderTitle.setText("ADDRESS NOT FOUND");
				
			}
			else
			{
				mHeaderTitle.setText(googleStreetAddress + " " + googleSuburbName.toUpperCase());
			}
			mForwardButton.setVisibility(View.VISIBLE);
			
			// The marker uses mGeoPoint, the point that was looked up, with the street as its
			// title and the suburb as its snippet.
			OverlayItem overlayItem = new OverlayItem(mGeoPoint, googleStreetAddress, googleSuburbName);

			mItemizedOverlay.addOverlay(overlayItem);
			mMapController.animateTo(mGeoPoint);
		
			Toast.makeText(this, "Tap The Marker To Book A Taxi\nOr press and hold on another location on the map to move the marker", Toast.LENGTH_LONG).show();
		}
		catch (Exception ex)
		{
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(null);
		}
	}
	
	protected Runnable mStopGeocoderTask = new Runnable()
    {
		public void run()
		{
			// Acts only while work is still pending. It stops the plotter, hides the wait message
			// and cancels a running lookup before offering a retry or manual entry.
			if (mGeocoding)
			{
				mGeocoding = false;
				mPlotter.abortPlot();
				mPopupDialogManager.hideWaitMessage();
				if (mGeocoderTask != null && mGeocoderTask.getStatus().equals(AsyncTask.Status.RUNNING))
				{
					mGeocoderTask.cancel(true);
				}
				mPopupDialogManager.showLocationRetryChoiceMessage("GPS Locator Timed Out", "Retry Or Enter Address Manually?", mUpdateLocationListener, mShowBookingListener);
			}
		}
    };
    
    /**
     * Retry choice: starts a fresh fix, which also replaces the watchdog.
     */
    DialogInterface.OnClickListener mUpdateLocationListener = new DialogInterface.OnClickListener()
    {
    	public void onClick(DialogInterface dialog, int which)
		{
    		startUpdatingLocation();	    	
			return;
		} 
    };
    
    /**
     * Manual-entry choice: goes straight to BookingInfo with whatever address is known.
     */
    DialogInterface.OnClickListener mShowBookingListener = new DialogInterface.OnClickListener()
    {
    	public void onClick(DialogInterface dialog, int which)
		{
    		showBookingInfo();
			return;
		} 
    };
    
    private View.OnTouchListener balloonDisclosureButtonListener = new View.OnTouchListener()
    {
       	// Returns true to consume the touch after opening booking entry.
       	public boolean onTouch(View v, MotionEvent event)
    	{
    		LogHelper.Info("zalsaLix", "Executing action listener for itemized overlay");
    		showBookingInfo();
			return true;
    	}
    };
       
    public void showBookingInfo()
	{
    	mUpdateLocation = false;
    	CcnBooking booking = new CcnBooking(this);
    	// The suburb is always copied from the current address. The street number and street are
    	// copied only when exactly one standardised street matched; otherwise the full StdStreets
    	// list goes along in the extras.
    	if (mCurrentAddress != null)
    	{
    		booking.puLocation.suburb = mCurrentAddress.suburb;
    		if (mCurrentAddress.stdStreets.size() == 1)
    		{
    			booking.puLocation.streetNumber = mCurrentAddress.streetNumber;
    			booking.puLocation.street = mCurrentAddress.street;
    		}
    	}

    	Bundle extras = new Bundle();
		extras.putSerializable(this.getString(R.string.serializable_booking), booking);
		extras.putSerializable("OnLoad", "getStreet");
		if (mCurrentAddress != null)
    	{
			extras.putSerializable("StdStreets", mCurrentAddress.stdStreets);
    	}
		
	    Intent i = new Intent(this, BookingInfo.class);
	    i.putExtras(extras);
	    // Started with request code 7, and this screen finishes right after.
	    startActivityForResult(i, 7);
	    finish();
    }
	
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	@Override
	protected void onDestroy()
	{
		// Location updates and the watchdog stop with the screen.
		mPlotter.abortPlot();
		mHandler.removeCallbacks(mStopGeocoderTask);
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Dispatches on resultCode rather than requestCode. Code 7 carries the returned booking on
		// to BookingSummary and closes this screen.
		switch (resultCode)
		{
			case 7:
			{
				CcnBooking booking = (CcnBooking)data.getSerializableExtra(this.getString(R.string.serializable_booking));
		        Intent i = new Intent(this, BookingSummary.class);
		        // Add the booking to the intent
				i.putExtra(this.getString(R.string.serializable_booking), booking);
				startActivity(i);
				finish();
            }
            break;
		}
    }
}
