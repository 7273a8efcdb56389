/*
 * Draws the route variant of the car map. Once the pickup point is known, setCarLocation takes the
 * car point from the booking, checks the range, and fetches directions between the two points on a
 * background thread. That thread stores the route and signals mapRouteHandler, which rebuilds
 * every overlay on the activity's thread and shows the route's description.
 */
package au.com.zalsalix.booking;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.map.CarLocationItemizedOverlay;
import au.com.zalsalix.map.MapGestureDetectorOverlay;
import au.com.zalsalix.map.TaxiItemizedOverlay;
import au.com.zalsalix.map.gson.Route;
import au.com.zalsalix.map.gson.RouteOverlay;
import au.com.zalsalix.map.gson.RouteProvider;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CarLocationMapGson extends CarLocationMap
{	
	private Route mRoute;	
	private RouteOverlay mRouteOverlay;
	
    /**
     * Declared again here, hiding the base field, so the thread in setCarLocation posts to this
     * handler. It is created during construction and therefore runs on the main thread, and any
     * message triggers a full redraw.
     */
    protected Handler mapRouteHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				addOverlays();
				if (mRoute != null)
				{
					// The distance view becomes visible only when a route came back; a null route
					// still draws both markers, just without a line.
					if (mDistanceView != null)
					{
						mDistanceView.setText(mRoute.getDiscription());
						mDistanceView.setVisibility(View.VISIBLE);
					}
				}
				mPopupDialogManager.hideWaitMessage();
		    }
		    catch (Exception ex)
		    {
		    	LogHelper.Error("zalsaLix", ex);
		    	mPopupDialogManager.showGeocoderErrorMessage("Unable to show pickup point", mStopActivityListener);
		    }
		}
	};
	
	protected void setCarLocation()
	{
	    LogHelper.Info("zalsaLix", "Setting car location");	    
	    mCarView.setText("Taxi " + mBooking.carNumber);	    
	    
		// The route lookup runs on its own thread, and the redraw is posted to the UI thread.
		mCarPoint = mBooking.getCarGeoPoint();
		checkRange();
		LogHelper.Info("zalsaLix", "Getting route");	    
		// mRoute is written on this thread and read in handleMessage, and sending the message
		// after the write orders the two. A null result still sends the message, so the markers
		// are drawn anyway.
		new Thread() {
			public void run() {
				mRoute = RouteProvider.getDirections(mPuPoint, mCarPoint, false);
				LogHelper.Info("zalsaLix", "Sending empty message");
				mapRouteHandler.sendEmptyMessage(0);
			}
		}.start();
    };
	
	protected void addOverlays()
	{
		if (mPuItemizedOverlay != null)
    	{
    		mPuItemizedOverlay.hideBalloon();
    		mMapOverlays.remove(mPuItemizedOverlay);        		        		
    	}        	        
        if (mCarItemizedOverlay != null)
    	{
        	mCarItemizedOverlay.hideBalloon();
    		mMapOverlays.remove(mCarItemizedOverlay);        			        		
		}
     	// Clearing the whole list also drops overlays not held in these fields, such as the
     	// previous gesture and route overlays.
     	mMapOverlays.clear();
        
        // Add the tap receiver first
     	mMapOverlays.add(new MapGestureDetectorOverlay(mMapListener));
     	
     	if (mRoute != null)
        {
        	mRouteOverlay = new RouteOverlay(mRoute, Color.GRAY);
        	mMapOverlays.add(mRouteOverlay);
        }
   	 	
   	 	mPuItemizedOverlay = new TaxiItemizedOverlay(mPuPin, mMapView);            
        mMapOverlays.add(mPuItemizedOverlay);            		        	    
   	 	OverlayItem puOverlayItem = new OverlayItem(mPuPoint, mBooking.puLocation.getStreetAddress(), mBooking.puLocation.suburb.suburbName);
   	 	mPuItemizedOverlay.addOverlay(puOverlayItem);
   	 	
   	 	mCarItemizedOverlay = new CarLocationItemizedOverlay(mCarPin, mMapView, this);
   	 	mCarItemizedOverlay.setDisclosureButtonEventListener(mBalloonDisclosureButtonListener);
   	 	mMapOverlays.add(mCarItemizedOverlay);
   	 	OverlayItem carOverlayItem = new OverlayItem(mCarPoint, "Car # " + mBooking.carNumber, "Tap To Refresh");
   	 	mCarItemizedOverlay.addOverlay(carOverlayItem);            
        
        // Calculate average GeoPoint for centering map
        GeoPoint avgPoint = new GeoPoint((mPuPoint.getLatitudeE6() + mCarPoint.getLatitudeE6()) / 2, (mPuPoint.getLongitudeE6() + mCarPoint.getLongitudeE6()) / 2);

        // Determine span of overlays
        int 
        	latSpan = Math.abs(mPuPoint.getLatitudeE6() - mCarPoint.getLatitudeE6()),
        	lngSpan = Math.abs(mPuPoint.getLongitudeE6() - mCarPoint.getLongitudeE6());

        //zoom and center map
        mMapController.animateTo(avgPoint);
        // The centre is the midpoint of the E6 coordinates and the span is their difference. For
        // example, latitudes -33868000 and -33880000 give a centre of -33874000 and a span of
        // 12000, and summing two in-range E6 values stays within int.
        mMapController.zoomToSpan(latSpan, lngSpan);
        mMapView.invalidate();        
	}
}
