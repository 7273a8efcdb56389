/*
 * Shows a map with the customer pickup pin, the closest rank pin and, when one could be fetched, a
 * driving route between them. setLocations finds the rank, downloads the route from the URL built
 * by RoadProvider, stores it in mRoad and signals mapRouteHandler. addOverlays rebuilds the
 * overlay list from mRoad, mPuPoint and mRankPoint, then centres and zooms the map on the two
 * points. The two methods share state through mRoad and the inherited point and rank fields, so
 * mRoad must be set before addOverlays runs if the route is to be drawn.
 */
package au.com.zalsalix.ranks;

import android.annotation.SuppressLint;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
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

@SuppressLint("HandlerLeak")
public class RankMapKml extends RankMap{

	/**
	 * Rebuilt on every addOverlays call from the current mRoad, and stays null until a route has
	 * been drawn.
	 */
	private PathOverlay mPathOverlay;
	private Road mRoad;
   	
    /**
     * Returns null rather than throwing when the URL is malformed or the connection or read fails;
     * the stack trace is printed, and setLocations treats null as a failed lookup. The stream is
     * handed to the caller still open.
     */
    private InputStream getConnection(String url) {
        InputStream is = null;
        try {
             URLConnection conn = new URL(url).openConnection();
             is = conn.getInputStream();
        }
        catch (MalformedURLException e) {
             e.printStackTrace();
        }
        catch (IOException e) {
             e.printStackTrace();
        } 
        return is;
    } 
    
	@Override
	protected void addOverlays(){
		LogHelper.Info("zalsaLix","Adding overlay");
		
		// Clear any existing overlays
		if (mPuItemizedOverlay != null){
			mPuItemizedOverlay.hideBalloon();
			mMapOverlays.remove(mPuItemizedOverlay);
		}
		if (mRankItemizedOverlay != null){
			mRankItemizedOverlay.hideBalloon();
			mMapOverlays.remove(mRankItemizedOverlay);
		}
		// Drops every remaining overlay, including the earlier path and gesture overlays, so
		// repeated calls do not stack copies.
		mMapOverlays.clear();
		
		// Adding the map tap listener
       	mMapOverlays.add(new MapGestureDetectorOverlay(mMapListener)); 
		
		// Plot the route overlay
		if (mRoad != null){
			LogHelper.Info("zalsaLix","Adding path overlay");
			// The route is added before both pins so the pins are drawn over the line.
			mPathOverlay = new PathOverlay(mRoad, mMapView);     	
			mMapOverlays.add(mPathOverlay);
		}
		
		// Add the pu pin
		LogHelper.Info("zalsaLix","Creating customer overlay");
		mPuItemizedOverlay = new TaxiItemizedOverlay(mPuPin, mMapView);
		mMapOverlays.add(mPuItemizedOverlay);
		OverlayItem puOverlayItem = new OverlayItem(mPuPoint, mCurrentAddress.googleStreetAddress, mCurrentAddress.googleSuburbName);
		mPuItemizedOverlay.addOverlay(puOverlayItem);

		// Add the rank pin
		LogHelper.Info("zalsaLix","Creating rank overlay");
		mRankItemizedOverlay = new TaxiItemizedOverlay(mRankPin, mMapView);
		// Only the rank pin gets the disclosure button listener; the pickup pin's balloon has
		// none.
		mRankItemizedOverlay.setDisclosureButtonEventListener(mBalloonDisclosureButtonListener);
		mMapOverlays.add(mRankItemizedOverlay);
		OverlayItem rankOverlayItem = new OverlayItem(mRankPoint, mClosestRank.rankName, mClosestRank.suburb.toString());
		mRankItemizedOverlay.addOverlay(rankOverlayItem);
		
	    // calculate average point to animate to
		LogHelper.Info("zalsaLix","Creating average point");
	    // Takes the midpoint in microdegrees by integer division. For example, a pickup latitude
	    // of -33,860,000 and a rank latitude of -33,880,000 give -33,870,000, with a span of
	    // 20,000.
	    GeoPoint avgPoint = new GeoPoint((mPuPoint.getLatitudeE6() + mRankPoint.getLatitudeE6()) / 2,
	    		                      (mPuPoint.getLongitudeE6() + mRankPoint.getLongitudeE6()) / 2);
	    int latSpan = Math.abs(mPuPoint.getLatitudeE6() - mRankPoint.getLatitudeE6());
	    int lngSpan = Math.abs(mPuPoint.getLongitudeE6() - mRankPoint.getLongitudeE6());
	
	    // animate and redraw map
	    mMapController.animateTo(avgPoint);
	    // Zooms so that both the latitude and longitude differences fit. The spans are absolute
	    // values, so either point order gives the same zoom.
	    mMapController.zoomToSpan(latSpan,lngSpan);
	    mMapView.invalidate();
	    LogHelper.Info("zalsaLix","Overlays added");
	}

    @Override
    protected void setLocations(){
        try {
            LogHelper.Info("zalsaLix","Setting locations");
            
        	// mRankPoint is read right after this call. When it is still null, no route is
        	// requested and all tasks are stopped.
        	getmClosestRank();
        	if (mRankPoint == null){
        		LogHelper.Info("zalsaLix","No rank point");
        		stopAllTasks();
        	}
        	else{
                // Get the route between the two points
        		String url = RoadProvider.getUrl(mPuPoint, mRankPoint, true);
                InputStream is = getConnection(url);
                if (is == null){
                	mPopupDialogManager.showGeocoderErrorMessage("Unable to Locate", mStopActivityListener);
                }
                else{
                    mRoad = RoadProvider.getRoute(is);
                    // The handler is signalled whether or not the route parsed, so the map can
                    // still be drawn with just the two pins when mRoad is null.
                    mapRouteHandler.sendEmptyMessage(0);
                    if (mRoad != null){
                    	mRankNameView.setText(mClosestRank.rankName);
                    	// A route with a null description shows the same error text as a route
                    	// that failed to parse.
                    	mDistanceView.setText(Utilities.replaceNull(mRoad.description, "Error occured ploting route"));
                    }
                    else{
                    	mRankNameView.setText(mClosestRank.rankName);
                    	mDistanceView.setText("Error occured ploting route");
                    }
                }
                LogHelper.Info("zalsaLix","Location set");
            }
        }
        catch(Exception ex){
            LogHelper.Error("zalsaLix", ex);
        	mPopupDialogManager.showGeocoderErrorMessage("Unable to Locate", mStopActivityListener);
        }
    }
	
}
