package au.com.zalsalix.service;

import android.content.Context;

import au.com.zalsalix.dao.FavouriteDAO;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnContact;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.CcnFavourite;
import au.com.zalsalix.vo.CcnLocation;

import org.ksoap2.serialization.SoapObject;

/**
 * SOAP client that keeps the local favourites tables in step with the booking service.
 */
public class FavouriteService extends Remoter {

    public static FavouriteService mInstance;

    /**
     * The context is replaced on every call. The DAO lookups below use whichever context was
     * passed last.
     */
    public static FavouriteService getInstance(Context c) {
        if (null == mInstance) {
            mInstance = new FavouriteService();
        }

        mInstance.mContext = c;
        return mInstance;
    }

    public CcnError getFavourites() throws Exception {
        // Set up the SOAP request
        RemoterRequest getFavRequest = new RemoterRequest("GetFavourites");
        getFavRequest.addEnvelope();

        // Send the request and wait for a response
        RemoterResponse soapResponse = sendRequest(getFavRequest);
        CcnError error = soapResponse.error;
        // The local table is wiped and refilled only on success, so a failed call keeps the old
        // favourites. A successful but empty Favourites list leaves the table empty.
        if (error.isSuccess()) {
            // Get a reference to the FavouriteDAO
            FavouriteDAO dao = FavouriteDAO.getInstance(mContext);

            // Clear out the Favourites tables
            dao.deleteFavourites();

            // Get the favourites object
            SoapObject lstFavs = soapResponse.getProperty("Favourites");

            // For each favourite returned...
            for (int i = 0; i < lstFavs.getPropertyCount(); i++) {
                // Get each favourite
                SoapObject theFavourite = (SoapObject) lstFavs.getProperty(i);

                // Create the Favourite from the soap object
                CcnFavourite newFav = new CcnFavourite(mContext, theFavourite);

                // Add favourite to database
                dao.createFavourite(newFav);
            }
        }

        return error;
    }

    /**
     * A favouriteID of 0 marks a favourite not yet stored. Any other value is treated as an update
     * of an existing local row.
     */
    public CcnError saveFavourite(CcnFavourite theFavourite) {
        // set up the request
        RemoterRequest bookingReq = new RemoterRequest("SaveFavourite");
        bookingReq.addProperty("Favourite", theFavourite);
        bookingReq.addEnvelope();
        bookingReq.addMapping("http://bookingservice.example", "Favourite", CcnFavourite.class);
        bookingReq.addMapping("http://bookingservice.example", "Location", CcnLocation.class);
        bookingReq.addMapping("http://bookingservice.example", "Contact", CcnContact.class);

        // Send the request and wait for a response
        RemoterResponse soapResponse = sendRequest(bookingReq);
        CcnError error = soapResponse.error;

        if (error.isSuccess()) {
            FavouriteDAO dao = FavouriteDAO.getInstance(mContext);

            // Get the Favourite ID returned from the service
            long favouriteID = Utilities.parsePropertyLong("FavouriteID", soapResponse.soapResponse, 0L);
            LogHelper.Info(mLogTag, "Got Favourite ID [" + favouriteID + "]");

            // A returned ID of 0 leaves the local database unchanged even though the call
            // succeeded. 0 is also the default when FavouriteID is missing.
            if (0L != favouriteID) {

                // New favourites take the server-assigned ID before insertion, so the caller's
                // object is modified and local and remote rows share one key.
                if (0L == theFavourite.favouriteID) {
                    // Insert the favourite into the local database.
                    theFavourite.favouriteID = favouriteID;
                    dao.createFavourite(theFavourite);

                    LogHelper.Info(mLogTag, "Created Favourite [" + theFavourite.favouriteName
                            + "] with favouriteID [" + theFavourite.favouriteID + "]");
                } else {
                    // Update the favourite in the local database
                    dao.updateFavourite(theFavourite);

                    LogHelper.Info(mLogTag, "Updated Favourite [" + theFavourite.favouriteName
                            + "] with favouriteID [" + theFavourite.favouriteID + "]");
                }
            }
        }

        return error;
    }

    /**
     * theFavouriteID is sent as text and parsed as a long only for the local delete.
     */
    public CcnError deleteFavourite(String theFavouriteID) {
        // set up the request
        RemoterRequest bookingReq = new RemoterRequest("DeleteFavourite");
        bookingReq.addProperty("FavouriteID", theFavouriteID);
        bookingReq.addEnvelope();

        // Send the request and wait for a response
        RemoterResponse soapResponse = sendRequest(bookingReq);
        CcnError error = soapResponse.error;

        if (error.isSuccess()) {
            // Long.valueOf runs after the remote delete has succeeded. A non-numeric ID throws
            // NumberFormatException with the server copy already gone.
            FavouriteDAO dao = FavouriteDAO.getInstance(mContext);

            // Delete the favourite.  Remove from the database
            dao.deleteFavourite(Long.valueOf(theFavouriteID));
        }

        return error;
    }
}
