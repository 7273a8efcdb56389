/*
 * Draws the pickup point, the nearest rank and, when one is found, a route between them, then fits
 * the map to both points. setLocations finds the rank and route and posts to mapRouteHandler,
 * which calls addOverlays.
 */
package au.com.zalsalix.ranks;

import android.graphics.Color;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.map.MapGestureDetectorOverlay;
import au.com.zalsalix.map.TaxiItemizedOverlay;
import au.com.zalsalix.map.gson.Route;
import au.com.zalsalix.map.gson.RouteOverlay;
import au.com.zalsalix.map.gson.RouteProvider;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class RankMapGson extends RankMap {
	private Route mRoute;
	private RouteOverlay mRouteOverlay;

	protected void addOverlays() {
		LogHelper.Info("zalsaLix", "Adding overlay");
		if (mPuItemizedOverlay != null) {
			mPuItemizedOverlay.hideBalloon();
			mMapOverlays.remove(mPuItemizedOverlay);
		}
		if (mRankItemizedOverlay != null) {
			mRankItemizedOverlay.hideBalloon();
			mMapOverlays.remove(mRankItemizedOverlay);
		}

		// The list is cleared after the removals above, so only the overlays added below remain,
		// with the gesture overlay first.
		mMapOverlays.clear();
		mMapOverlays.add(new MapGestureDetectorOverlay(mMapListener));

		if (mRoute != null) {
			LogHelper.Info("zalsaLix", "Adding route overlay");
			mRouteOverlay = new RouteOverlay(mRoute, Color.GRAY);
			mMapOverlays.add(mRouteOverlay);
		}

		// Add local user
		LogHelper.Info("zalsaLix", "Creating customer overlay");
		mPuItemizedOverlay = new TaxiItemizedOverlay(mPuPin, mMapView);
		mMapOverlays.add(mPuItemizedOverlay);
		OverlayItem puOverlayItem = new OverlayItem(mPuPoint, mCurrentAddress.googleStreetAddress, mCurrentAddress.googleSuburbName);
		mPuItemizedOverlay.addOverlay(puOverlayItem);
		LogHelper.Info("zalsaLix", "Creating rank overlay");
		mRankItemizedOverlay = new TaxiItemizedOverlay(mRankPin, mMapView);
		mRankItemizedOverlay.setDisclosureButtonEventListener(mBalloonDisclosureButtonListener);
		mMapOverlays.add(mRankItemizedOverlay);
		OverlayItem rankOverlayItem = new OverlayItem(mRankPoint, mClosestRank.rankName, mClosestRank.suburb.toString());
		mRankItemizedOverlay.addOverlay(rankOverlayItem);

		LogHelper.Info("zalsaLix", "Creating average point");
		// Centres on the midpoint in microdegrees; for example, latitudes -33870000 and -33880000
		// give -33875000. The zoom then fits the absolute spans between the two points.
		GeoPoint avgPoint = new GeoPoint((mPuPoint.getLatitudeE6() + mRankPoint.getLatitudeE6()) / 2, (mPuPoint.getLongitudeE6() + mRankPoint
				.getLongitudeE6()) / 2);

		int latSpan = Math.abs(mPuPoint.getLatitudeE6() - mRankPoint.getLatitudeE6());
		int lngSpan = Math.abs(mPuPoint.getLongitudeE6() - mRankPoint.getLongitudeE6());

		mMapController.animateTo(avgPoint);
		mMapController.zoomToSpan(latSpan, lngSpan);

		mMapView.invalidate();
		LogHelper.Info("zalsaLix", "Overlays added");
	}

	protected void setLocations() {
		try {
			LogHelper.Info("zalsaLix", "Setting locations");
			getmClosestRank();
			// With no rank found, the work stops and nothing is drawn.
			if (mRankPoint == null) {
				LogHelper.Info("zalsaLix", "No rank point");
				stopAllTasks();
			} else {
				// The route lookup runs on the calling thread before drawing is posted. Drawing
				// still happens when no route comes back, just without the route overlay.
				mRoute = RouteProvider.getDirections(mPuPoint, mRankPoint, true);

				mapRouteHandler.sendEmptyMessage(0);

				if (mRoute == null) {
					mRankNameView.setText(mClosestRank.rankName);
					mDistanceView.setText("Error occured ploting route");
				} else {
					mRankNameView.setText(mClosestRank.rankName);
					mDistanceView.setText(Utilities.replaceNull(mRoute.getDiscription(), "Error occured ploting route"));
				}
				LogHelper.Info("zalsaLix", "Location set");
			}
		} catch (Exception ex) {
			// Any failure while choosing the rank or route is logged and shown as a locate error.
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showGeocoderErrorMessage("Unable to Locate", mStopActivityListener);
		}
	}
}
