/*
 * Searches the booking service for landmarks in one region, filtered by phrase and category key
 * and fetched one page at a time, and turns each returned landmark into a PointOfInterestListItem.
 * Street, suburb and region names are not read from the response. They are looked up in the local
 * LocationDAO from the returned IDs. The outcome of the most recent search is kept in a static
 * CcnError that getError returns.
 */
package au.com.zalsalix.service;

import android.content.Context;

import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.lib.CcnAddress;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.pointofinterest.PointOfInterestListItem;
import au.com.zalsalix.vo.CcnError;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class POIService extends Remoter {

    public static POIService mInstance;

    public static POIService getInstance(Context c) {
        if (null == mInstance) {
            mInstance = new POIService();
        }

        mInstance.mContext = c;
        return mInstance;
    }

    public String mSearchString = "";
    public String mSearchType = "Phrase";
    /**
     * Sent as CategoryKey with every search, so callers set it before calling searchPOIs.
     */
    public String mCategoryKey = "";
    public static CcnError mError = null;

    public CcnError getError() {
        return mError;
    }

    public ArrayList<PointOfInterestListItem> searchPOIs(final int regionID, final String searchText,
                                                         final int page, final int noRecords) {
        // Cleared first, so getError returns null from the start of a search until its response
        // has been stored.
        mError = null;
        RemoterRequest relRequest = new RemoterRequest("SearchLandmarks");
        relRequest.addProperty("RegionID", Integer.valueOf(regionID));
        relRequest.addProperty("CategoryKey", mCategoryKey);
        relRequest.addProperty("SearchPhrase", searchText);
        relRequest.addProperty("PageNumber", Integer.valueOf(page));
        relRequest.addProperty("LandmarksPerPage", Integer.valueOf(noRecords));
        relRequest.addEnvelope();

        ArrayList<PointOfInterestListItem> points = new ArrayList<PointOfInterestListItem>(0);

        // Send the request and wait for a response
        RemoterResponse soapResponse = sendRequest(relRequest);
        mError = soapResponse.error;

        // A failed search returns null, while a successful search with no landmarks returns an
        // empty list, so callers can tell a failure from zero results.
        if (!mError.isSuccess()) {
            points = null;
        } else {
            // Get the landmarks object
            SoapObject lstLandmarks = soapResponse.getProperty("Landmarks");
            LocationDAO locDao = LocationDAO.getInstance(mContext);

            // for each landmark returned, parse it into a PointOfInterestListItem
            for (int i = 0; i < lstLandmarks.getPropertyCount(); i++) {
                // Get each landmark
                SoapObject theLandmark = (SoapObject) lstLandmarks.getProperty(i);

                // Create the POI from the soap object
                PointOfInterestListItem thisPOI = new PointOfInterestListItem();
                thisPOI.pointID = Utilities.parsePropertyLong("LandmarkID", theLandmark, 0L);
                thisPOI.pointName = Utilities.parsePropertyString("LandmarkName", theLandmark);
                thisPOI.streetNumber = Utilities.parsePropertyString("StreetNumber", theLandmark);
                thisPOI.streetID = Utilities.parsePropertyInt("StreetID", theLandmark, 0);
                thisPOI.suburbID = Utilities.parsePropertyInt("SuburbID", theLandmark, 0);
                // The searched regionID is passed as the fallback value when a landmark has no
                // RegionID of its own.
                thisPOI.regionID = Utilities.parsePropertyInt("RegionID", theLandmark, regionID);
                thisPOI.details = Utilities.parsePropertyString("Details", theLandmark);
                // IsPickup falls back to whether a street number came back: "12" has length 2 and
                // gives true, while an empty number gives false.
                thisPOI.isPickup = Utilities.parsePropertyBoolean("IsPickup",
                        theLandmark, 0 < Utilities.getStringLength(thisPOI.streetNumber));

                // The three IDs, which default to 0 when absent, are resolved to names from the
                // local database rather than from the web response.
                CcnAddress poiAddress = locDao.getSuburbStreetAddress(thisPOI.regionID,
                        thisPOI.suburbID, thisPOI.streetID);

                thisPOI.regionName = poiAddress.region.regionName;
                thisPOI.suburbName = poiAddress.suburb.suburbName;
                thisPOI.streetName = poiAddress.street.streetName;

                LogHelper.Info(mLogTag, "Got landmark [" + thisPOI.pointName + "] at [" + thisPOI.toString() + "]");

                points.add(thisPOI);
            } // end of parsing landmarks return

        }

        return points;
    }
}
