/*
 * Shows a booked taxi and its pickup point on a map, after checking that the booking is assigned
 * and the car position is known. On create it either uses the car details already in the booking
 * or asks for a fresh booking status. bookingStatusUpdated then starts the pickup geocode, and
 * setLocationPoint stores the pickup point and hands off to the subclass's setCarLocation, which
 * draws the map through addOverlays. One timeout runnable on stopHandler, gated by mUpdating,
 * guards both the status request and the geocode, cancelling whichever task is still running.
 * Leaving by back or through the finish listener returns the current booking with result code 8.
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
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.core.TaxiMapActivity;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.listener.IBookingStatusUpdateListener;
import au.com.zalsalix.map.CarLocationItemizedOverlay;
import au.com.zalsalix.map.GeocodeLookupTask;
import au.com.zalsalix.map.IMapGeocoderListener;
import au.com.zalsalix.map.TaxiItemizedOverlay;
import au.com.zalsalix.tasks.BookingStatusUpdateTask;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public abstract class CarLocationMap extends TaxiMapActivity implements IMapGeocoderListener, IBookingStatusUpdateListener
{
    protected CcnBooking mBooking;
    protected boolean mUpdating = false;
    protected Drawable mPuPin;
    protected Drawable mCarPin;
    protected TextView mCarView;
    protected TextView mDistanceView; 

    /**
     * The pickup point comes from geocoding and the car point from the booking; checkRange and the
     * subclasses' addOverlays read both, so each must be set before those run.
     */
    protected GeoPoint mPuPoint;
    protected GeoPoint mCarPoint;
    
    protected MapView mMapView;    
    protected MapController mMapController;
    protected List<Overlay> mMapOverlays;
    
    protected TaxiItemizedOverlay mPuItemizedOverlay;
    protected CarLocationItemizedOverlay mCarItemizedOverlay;
    /**
     * Subclasses pass this to their gesture overlay, so that a press, long press, scroll, fling or
     * tap on the map closes any open balloon.
     */
    protected GestureDetector.OnGestureListener mMapListener; 
    
    protected GeocodeLookupTask mGeocoderTask;
    protected BookingStatusUpdateTask mBookingStatusTask;
    
    protected Handler mapRouteHandler;    
    
    /**
     * Attached to the car balloon's disclosure button: a touch re-requests the booking status,
     * which restarts the whole status, geocode and redraw chain; returning true consumes the
     * touch.
     */
    protected View.OnTouchListener mBalloonDisclosureButtonListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            getBookingStatus();
            return true;
        }
   };
   
   /**
    * Created on the activity's thread; it carries only the timeout runnable, and onDestroy empties
    * it.
    */
   protected Handler stopHandler = new Handler();
   
   /**
    * Used for the 'Car Location Is Unknown' dialog: closing it returns the booking with the same
    * result code 8 as onBackPressed and finishes the activity.
    */
   protected DialogInterface.OnClickListener mFinishActivityListener = new DialogInterface.OnClickListener()
   {
      public void onClick(DialogInterface dialog, int which)
      {
         Intent returnIntent = new Intent();
         returnIntent.putExtra(getString(R.string.serializable_booking), mBooking);  
         setResult(8, returnIntent);
         finish();
      }
   };
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        try
        {
	        mOptionsMenuResourceID = R.menu.back_button_menu;
	        
	        setContentView(R.layout.car_location);
	  	    
	  	    // With no extras this is null, and the next line throws a NullPointerException that
	  	    // the catch below turns into the application error dialog.
	  	    Bundle extras = getIntent().getExtras();
	        mBooking = (CcnBooking) extras.getSerializable(getString(R.string.serializable_booking)); 
	  	    mCarView = (TextView)findViewById(R.id.carView);
	  	    mDistanceView = (TextView)findViewById(R.id.distanceView);
	        mMapView = (MapView)findViewById(R.id.mapView);	        
	        mPuPin = getResources().getDrawable(R.drawable.marker);
	        mCarPin = getResources().getDrawable(R.drawable.marker2);
	
	        mDistanceView.setVisibility(View.GONE);
	        
	        mMapView.setBuiltInZoomControls(true);
	        mMapView.displayZoomControls(true);
	        
	        //Set up overlays array and map controller
	        mMapOverlays  = mMapView.getOverlays();        
	        mMapController = mMapView.getController();
	        
	        mMapListener = new GestureDetector.OnGestureListener() 
	        {		
	        	@Override
	    		public boolean onDown(MotionEvent e) {
	    			return false;
	    		}
	    	
	    		@Override
	    	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    			hideBalloons();
	    			return false;
	    	    }
	    		
	    	    @Override
	    	    public void onLongPress(MotionEvent e)
	    	    {
	    	    	hideBalloons();		    	       
	    	    }
	    		
	    		@Override
	    	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	    	    {   
	    	    	hideBalloons();		    		
	    			return false;
	    	    }
	    		
	    	    @Override
	    	    public void onShowPress(MotionEvent e)
	    	    {
	    	    	hideBalloons();
	    	    }
	    		
	    	    @Override
	    	    public boolean onSingleTapUp(MotionEvent e)
	    	    {
	    	    	hideBalloons();
	    	    	return false;
	    	    }
		    };
		    
		    // A booking that already names its car skips the network request and goes straight to
		    // bookingStatusUpdated with a new CcnError; otherwise the status is fetched first.
		    if (Utilities.getStringLength(mBooking.carNumber) != 0)
		    {
		    	bookingStatusUpdated(new CcnError(), mBooking);
		    }
		    else
		    {
		    	getBookingStatus();
		    }
	    }
	    catch (Exception ex)
	    {
	    	LogHelper.Error("zalsaLix", ex);
	    	mPopupDialogManager.showApplicationError(mStopActivityListener);
	    }
    }
    
    protected void onStart()
    {
    	super.onStart();
    	
    	try
        {
	        // The back button is wired only when the base activity provides one, and it then
	        // behaves like the system back key, returning the booking.
	        if (mBackButton != null)
	        {
		        mBackButton.setOnClickListener(new View.OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{		
						onBackPressed();
					}
				});
	        }
        }
        catch (Exception ex)
        {
        	LogHelper.Error("zalsaLix", ex);
        	mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }
    
    /**
     * Both overlays stay null until addOverlays first runs, so either may still be missing here.
     */
    protected void hideBalloons()
    {
    	if (mPuItemizedOverlay != null)
		{
			mPuItemizedOverlay.hideBalloon();
		}
		if (mCarItemizedOverlay != null)
		{
			mCarItemizedOverlay.hideBalloon();
		}
    } 
    
    protected abstract void addOverlays();
    
    /**
     * Shows a wait message, starts a new status task with this activity as its listener, and arms
     * a 60 second timeout. It is synchronized on the activity, like geocode.
     */
    public synchronized void getBookingStatus()
    {
    	mPopupDialogManager.showWaitMessage("Requesting Booking Status");
    	mBookingStatusTask = new BookingStatusUpdateTask(this);
    	mBookingStatusTask.execute(mBooking);
    	mUpdating = true;
    	stopHandler.postDelayed(mStopGeocoderTask, 60000); 
    }
    
    // Implementation of the IBookingStatusUpdateListener interface
	@Override
	public void bookingStatusUpdated(CcnError error, CcnBooking bkg)
	{
		try
		{
			LogHelper.Info("zalsaLix", "Updating booking status to [" + bkg.status + "]");
			mPopupDialogManager.hideWaitMessage();
			// Any reply withdraws the pending status timeout before the next step posts its own.
			stopHandler.removeCallbacks(mStopGeocoderTask);
			// On failure mBooking keeps its old value and only the error message is shown.
			if (!error.isSuccess())
			{
				mPopupDialogManager.showErrorMessage(error.errorMessage, mStopActivityListener);
			}
			else
			{
				mBooking = bkg;
				// Any status other than exactly "Assigned" (case-sensitive) returns straight to
				// the caller with the updated booking.
				if (!mBooking.status.equals("Assigned"))
				{				
					onBackPressed();
				}
				else
				{
					// A zero or NaN coordinate counts as unknown, because neither has an absolute
					// value above 0. For example, latitude -33.87 with longitude 0.0 fails this
					// check and shows the unknown-location dialog.
					if ((mBooking.carNumber.length() <= 0) || !(Math.abs(mBooking.carLatitude) > 0) || !(Math.abs(mBooking.carLongitude) > 0))
					{
						LogHelper.Info("zalsaLix", "Car location not found");
						mPopupDialogManager.showErrorMessage("Car Location Is Unknown", mFinishActivityListener);
					}
					else
					{	
						LogHelper.Info("zalsaLix", "Requesting car location");
						mPopupDialogManager.showWaitMessage("Requesting Car Location");
						geocode();
						// Geocoding gets a 30 second timeout. It only takes effect if mUpdating is
						// still set when it fires, so it is set here as well: a booking that came
						// with its car number skipped getBookingStatus.
						mUpdating = true;
						stopHandler.postDelayed(mStopGeocoderTask, 30000); 			
					}
				}				
			}
		}
		catch (Exception ex)
		{
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}
	
    /**
     * The menu's back item finishes without setting a result, whereas onBackPressed attaches the
     * booking.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
    	boolean result = false;
        
        if (item.getItemId() == R.id.back_item) 
        {                     
        	finish();
        	result = true;
        }     
        else 
        {
        	result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }
    
    @Override
    public String getLocationName()
    {
    	String result = mBooking.puLocation.getFullLocation();
    	LogHelper.Info("zalsaLix", "Got location name [" + result + "]");
    	return result;    	
    }
	    
   /**
    * Each call creates a new GeocodeLookupTask, since an AsyncTask instance can be executed only
    * once; the activity serves as both its listener and its context.
    */
   public synchronized void geocode()
   {   
	   LogHelper.Info("zalsaLix", "Geocoding locations");
	   mGeocoderTask = new GeocodeLookupTask(this);
	   mGeocoderTask.mContext= this;
	   mGeocoderTask.execute();
   }
   
   protected abstract void setCarLocation();
   
   public void onBackPressed()
   {
   		Intent returnIntent = new Intent();
		returnIntent.putExtra(getString(R.string.serializable_booking), mBooking);  
		setResult(8, returnIntent);
		super.onBackPressed();
   }
    
   /**
    * Clearing mUpdating first disarms the pending timeout: it stays posted but does nothing when
    * it fires. A null point ends in an error dialog; otherwise the pickup is stored and the
    * subclass draws the car.
    */
   @Override
   public void setLocationPoint(GeoPoint gp)
   {
	   LogHelper.Info("zalsaLix", "Setting location point");
	   mUpdating = false;
	   mPopupDialogManager.hideWaitMessage();		           
       if (gp == null)
       {
    	   LogHelper.Warn("zalsaLix", "Unable to show pickup point");
    	   mPopupDialogManager.showGeocoderErrorMessage("Unable to show pickup point", mStopActivityListener);	       			       		       		             
       }
       else
       {
    	   mPuPoint = gp;           
           setCarLocation();
       }
   }
   
   protected boolean isRouteDisplayed()
   {
	   return false;
   }
   
   @Override
   protected void onDestroy()
   {
	   // Timeouts still posted go with the screen.
	   stopHandler.removeCallbacksAndMessages(null);
	   super.onDestroy();
   }
   
   /**
    * Leaves the screen when the car is farther from the pickup than the car_location_range
    * parameter, and a parameter of 0 turns the check off. For example, a maximum of 5 with a range
    * of 7.2 calls onBackPressed, while a maximum of 0 never does. Both values use the units of
    * Utilities.getDistance and the stored parameter.
    */
   protected void checkRange()
   {
	   double range = Utilities.getDistance(mPuPoint, mCarPoint);
	   double maxRange = ParameterDAO.getInstance(this).getParameterValueDouble("car_location_range");
	   LogHelper.Info("zalsaLix", "Current range is [" + range + "], the max range is [" + maxRange + "]");
	   if ((0 != maxRange) && (range > maxRange))
	   {
		   LogHelper.Info("zalsaLix", "Maximum range exceded");
		   onBackPressed();
	   }
   }
   
   /**
    * Timeout shared by the status request and geocoding. It acts only while mUpdating is set:
    * getBookingStatus and the geocoding step set it, and setLocationPoint clears it.
    */
   protected Runnable mStopGeocoderTask = new Runnable()
   {
	   public void run()
	   {
		   if (mUpdating)
		   {
			   mUpdating = false;
			   mPopupDialogManager.hideWaitMessage();
			   // Only tasks still RUNNING are cancelled, so a finished or pending task is left
			   // alone before the timeout dialog appears.
			   if ((mBookingStatusTask != null) && mBookingStatusTask.getStatus().equals(AsyncTask.Status.RUNNING))
			   {
				   mBookingStatusTask.cancel(true);
			   }
			   if ((mGeocoderTask != null) && mGeocoderTask.getStatus().equals(AsyncTask.Status.RUNNING))
			   {
				   mGeocoderTask.cancel(true);
			   }
			   mPopupDialogManager.showGeocoderErrorMessage("Tap OK To Go Back", mStopActivityListener);		
		   }
	   }
   };
}
