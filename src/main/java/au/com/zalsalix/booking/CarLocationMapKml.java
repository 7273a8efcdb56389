/*
 * Draws the car map with a road path. setCarLocation builds a request URL from the car and pickup
 * points through RoadProvider, opens it, parses the returned stream into a Road, and then signals
 * mapRouteHandler to rebuild the overlays. Unlike the route variant, the download and parsing
 * happen inside setCarLocation itself, on whichever thread calls it. Any failure along the way
 * shows the 'Unable to show pickup point' dialog.
 */
package au.com.zalsalix.booking;

import android.os.Handler;
import android.os.Message;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.map.CarLocationItemizedOverlay;
import au.com.zalsalix.map.MapGestureDetectorOverlay;
import au.com.zalsalix.map.TaxiItemizedOverlay;
import au.com.zalsalix.map.kml.PathOverlay;
import au.com.zalsalix.map.kml.Road;
import au.com.zalsalix.map.kml.RoadProvider;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class CarLocationMapKml extends CarLocationMap
{	
	private Road mRoad;
	private PathOverlay mPathOverlay; 
	
    /**
     * Hides the base field; any message redraws the overlays and writes the road description into
     * the distance view without changing that view's visibility.
     */
    protected Handler mapRouteHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				addOverlays();
				if (mRoad != null)
				{
					mDistanceView.setText(mRoad.description);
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
		if (mPathOverlay != null)
		{
			mMapOverlays.remove(mPathOverlay);
		}
		
     	// clear removes everything anyway, including the gesture overlay from the previous draw.
     	mMapOverlays.clear();
        
        // Add the tap receiver first
     	mMapOverlays.add(new MapGestureDetectorOverlay(mMapListener));
     	
	    if (mRoad != null)
        {    
	    	// Without a road the path is skipped, but both markers are still drawn.
	    	mPathOverlay = new PathOverlay(mRoad, mMapView);
	    	mMapOverlays.add(mPathOverlay);			    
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
        // Centres and zooms by the same rule as the route variant: halfway between the pickup and
        // car E6 coordinates, with the span as their absolute difference.
        mMapController.zoomToSpan(latSpan, lngSpan);
        mMapView.invalidate();        
	}
	
	  /**
	   * Returns the opened response stream, or null when the URL is malformed or the connection
	   * fails. Both failures are logged as warnings rather than thrown, so the caller must test
	   * for null.
	   */
	  private InputStream getConnection(String url)
	  {
		    InputStream is = null;
		    try 
		    {
		      URLConnection conn = new URL(url).openConnection();
		      is = conn.getInputStream();
		    } 
		    catch (MalformedURLException ex) 
		    {
		    	LogHelper.Warn("zalsaLix", ex);
		    } 
		    catch (IOException ex) 
		    {
		    	LogHelper.Warn("zalsaLix", ex);
		    }
		    return is;
		  }
	  
	  protected void setCarLocation()
	  {
		try
	    {
	    	LogHelper.Info("zalsaLix", "Setting car location");	    
		    mCarView.setText("Taxi " + mBooking.carNumber);
		    
		    mCarPoint = mBooking.getCarGeoPoint();
		    checkRange();
		    LogHelper.Info("zalsaLix", "Getting search URL");
		    // The URL is built with the car point first and the pickup point second.
		    String url = RoadProvider.getUrl(mCarPoint, mPuPoint, false);
		    LogHelper.Info("zalsaLix", "Getting connection");
		    InputStream is = getConnection(url);		      
		      // A null stream means the request failed: the error dialog is shown and no redraw
		      // message is sent.
		      if (is == null)
		      {		    	 
			       mPopupDialogManager.showGeocoderErrorMessage("Unable to show pickup point", mStopActivityListener);	       			       		       		             
			   }
			   else
			   {
			      LogHelper.Info("zalsaLix", "Getting route");
			      // The finally closes the stream even if parsing throws, and that exception then
			      // reaches the outer catch and its error dialog.
			      try {
			    	  mRoad = RoadProvider.getRoute(is);
			      } finally {
			    	  is.close();
			      }
			      LogHelper.Info("zalsaLix", "Sending message");
		    	  // Posted only after mRoad is assigned, so handleMessage sees the parsed road.
		    	  mapRouteHandler.sendEmptyMessage(0);		       
		      }
	    }
	    catch (Exception ex)
	    {
	    	LogHelper.Error("zalsaLix", ex);
	    	mPopupDialogManager.showGeocoderErrorMessage("Unable to show pickup point", mStopActivityListener);
	    }
    };
}
