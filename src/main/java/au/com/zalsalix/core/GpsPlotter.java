package au.com.zalsalix.core;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import com.google.android.maps.GeoPoint;

import java.util.List;
import java.util.Set;

/**
 * this class is used to get user location using various
 * types of providers
 */
public class GpsPlotter 
{
	/**
	 * Reference to the caller object
	 */
	private IGpsPlotter mPlotterCaller;	
			
	/**
	 * reference to the context object
	 */
	private Context mPlotterContext;
	
	/**
	 * Reference to the location manager
	 */
	private LocationManager mPlotterManager;

	/**
	 * Reference to the plotter listener
	 */
	private GpsPlotterListener mPlotterListener;
	
	/**
	 * Indicates if the plotter is in progress
	 */
	private boolean mIsActive;
	
	/**
	 * The minimum time interval for notifications, in milliseconds. 
	 * This field is only used as a hint to conserve power
	 */
 	private long mMinTime = 1000 * 30;
	
	/**
	 * The minimum distance interval for notifications, in meters.
	 */
	private float mMinDistance = 10;

	/**
	 * The maximum accepted accuracy radius of a fix, in meters.
	 */
	private float mGpsMaxRadius = 20;
 	
 	/**
 	 * Used to temporary save the last given location to use if no further 
 	 * fixes are received
 	 */
 	private Location mLastFix;
	
	/**
	 * Plotter class constructor
	 * 
	 * @param plotter - caller to notify, also used as the context
	 */
    public GpsPlotter(IGpsPlotter plotter) 
    {
        // retrieve the caller object
        mPlotterCaller = plotter;
        
        // retrieve the context object
        mPlotterContext = (Context)plotter;
        
        // the plotter is yet to be started
        mIsActive = false;
        
        // get the handle to the location manager
        mPlotterManager = (LocationManager) mPlotterContext.getSystemService(Context.LOCATION_SERVICE);
        
        // create the provider listener
        mPlotterListener = new GpsPlotterListener();
        
        // get the last best location
        // used in case no fixes are received in time
        mLastFix = getLastBestPlot();
    }

    /**
     * used to initiate the geo-coding process
     */
    public synchronized void startGeoCoding()
    {
    	// The method is synchronized, and mIsActive makes a second call do nothing while a plot is
    	// running. Only abortPlot clears the flag.
    	try
    	{
	    	// only start if not already active
	        if(!mIsActive)
	        {
	        	LogHelper.Info("zalsaLix","Plotting started");
	        	
	        	// plotting task is now active 
	        	mIsActive = true;
	        	
	        	// determine the bestplot based on ranking
		        Criteria providerCriteria = new Criteria();
		        providerCriteria.setAltitudeRequired(false);
		        providerCriteria.setBearingRequired(false);
		        providerCriteria.setSpeedRequired(false);
		        providerCriteria.setCostAllowed(true);
		        providerCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		        providerCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		        // Passing true limits the choice to enabled providers. The result can be null or
		        // empty, so its length is checked below.
		        String bestProvider = mPlotterManager.getBestProvider(providerCriteria, true);        
		        
		        // check above was successful
		        if(Utilities.getStringLength(bestProvider) > 0)
		        {
			        // get the details of the provider selected
			        String accMsg = getProviderAccuracy(bestProvider);
			
			        // request updates from the provider
			        LogHelper.Info("zalsaLix","Got provider [" + bestProvider + 
			        	"] with accuracy [" + accMsg + "], subscribing to updates");
			        // Updates are requested at most every 30 s and 10 m. The first update received
			        // decides the outcome in onLocationChanged.
			        mPlotterManager.requestLocationUpdates(bestProvider, mMinTime, mMinDistance, mPlotterListener);
		        }
		        else if(mLastFix != null)
		        {
		        	// use last best location
		        	LogHelper.Warn("zalsaLix","No active provider was found, use last known fix");
		        	// With no enabled provider, this falls back to the fix found when the plotter
		        	// was created.
		        	positionPloted(mLastFix);    	
		        }
		        else
		        {
		        	// report failure on plotting the position
		        	LogHelper.Warn("zalsaLix","No active provider or usable last fix was found");
		        	plotFailed();
		        }
	        }
    	}	
	    catch (Exception ex) 
		{
	    	LogHelper.Error("zalsaLix", ex);
	    	plotFailed();
		}     
    }

    /* 
     * try to get the last location given
     */
    private Location getLastBestPlot()
    {
 	   	// try to return the last known location
    	LogHelper.Debug("zalsaLix","Searching for previous fixes");
    	
 	   	// initialize and return the last known location 
    	// only accept with a better accuracy for the fix
 	   	Location bestResult = null;
 	   	// Starting at mGpsMaxRadius keeps only fixes strictly under 20 m. For example, fixes of 15
 	   	// m and then 8 m keep the 8 m one. A fix of exactly 20 m is dropped here, while
 	   	// onLocationChanged accepts it.
 	   	float bestAccuracy = mGpsMaxRadius;
 	   	
 	   	// get all the providers
 	  	List<String> matchingProviders = mPlotterManager.getAllProviders();

 	   	// loop through the providers to pick up the most accurate 
 	  	for (String provider: matchingProviders) 
 	  	{
 	  		LogHelper.Debug("zalsaLix","Checking provider [" + provider + "]");
 	  		
 	  		// attempt to get last location 
 	  		Location location = mPlotterManager.getLastKnownLocation(provider);
 	  		// Providers with no cached location are skipped, and so are locations that report no
 	  		// accuracy.
 	  		if (location != null) 
 	  		{
 	  			// only accept the result with the best accuracy
 	  			float accuracy = location.getAccuracy();
 	  			LogHelper.Debug("zalsaLix","Got last location " +
 	  					" [" + location.getLatitude() + ", " + location.getLongitude() + "]" +
 	  					" from provider [" + location.getProvider() + "]" +
 	  					" with accuracy of [" + location.getAccuracy() + "] meters");
 	  			
 	  			// verify accuracy of provider
 	  			if(location.hasAccuracy() && accuracy < bestAccuracy)
 	  			{	 	  			
 	  				// set the best matching location
 	  				bestResult = location;
 	  				bestAccuracy = accuracy;
 	  				
 	  				// log the best result
 					LogHelper.Debug("zalsaLix","Best provider set with accuracy [" + bestAccuracy + "]");
 	  			}
 	  		}
 	  	}

	   	// returns the best option given
	   	return bestResult;
    }    
    
    /**
     * used to resolve the provider accuracy property
     * 
     * @param providerName - provider to resolve
     */
    private String getProviderAccuracy(String providerName)
    {
    	String accMsg = "";
    	// This is used for logging only. An unknown provider gives an empty string.
    	LocationProvider lp = mPlotterManager.getProvider(providerName);
        if(lp != null)
        {
	    	int accuracy = lp.getAccuracy(); 
	    	switch(accuracy)
	    	{
		    	case Criteria.ACCURACY_FINE:
		    		accMsg = "ACCURACY_FINE";
		    		break;
		    	case Criteria.ACCURACY_COARSE:
		    		accMsg = "ACCURACY_COARSE";
		    		break;
		    	default:
		    		accMsg = "UNKNOWN";
		    		break;	
	    	}
        }
        
        // return the mapped accuracy
        return accMsg;
    }
    
    /**
     * used to abort the current task
     */
    public void abortPlot()
    {
    	// un-subscribe from all services
    	if(mPlotterManager != null && mPlotterListener != null)
    	{
    		LogHelper.Debug("zalsaLix","Un-subscribing from updates");
        	mPlotterManager.removeUpdates(mPlotterListener);
    	}
    	
    	// the plotter is no longer active
    	mIsActive = false;
    	
    	// log termination
    	LogHelper.Info("zalsaLix","Plotting terminated");
    }
    
    /**
     * Whenever a plot request is fulfilled, this 
     * method is called to notify the caller object
     * about this event
     */
    protected void positionPloted(Location userLocation)
    {
    	// abort updates from the plotter
    	abortPlot();
    	    	
    	// log information about the location
    	LogHelper.Info("zalsaLix","Got location" +
    			" of [" + userLocation.getLatitude() + ", " + userLocation.getLongitude() + "]" +
    			" from provider [" + userLocation.getProvider() + "]" +
    			" with accuracy of [" + userLocation.getAccuracy() + "] meters");
    	
		// use latitude and longitude to create user location
		GeoPoint userPoint = Utilities.parseGeoPoint(userLocation.getLatitude(), userLocation.getLongitude());
    	// Updates are removed before the caller is notified, so each start produces one result.
    	mPlotterCaller.positionPlotted(userPoint);
    }
    
    /**
     * This method is called whenever a plot request failed
     * notify the caller object about this event
     */
    protected void plotFailed()
    {
    	// abort updates from the plotter
    	abortPlot();
    	
    	// position was not determined
    	String msg = "Unable To Locate";
    	LogHelper.Warn("zalsaLix",msg);
    	// The caller receives the fixed message "Unable To Locate".
    	mPlotterCaller.positionNotPloted(msg);		
    }
    
    /**
     * helper method used to interpret status value
     * 
     * @param status - status value to map
     */
    protected String mapStatus(int status)
    {
    	String statusMsg;
        switch (status) 
        {
           case LocationProvider.OUT_OF_SERVICE:
        	   statusMsg ="OUT_OF_SERVICE";
               break;
               
           case LocationProvider.TEMPORARILY_UNAVAILABLE:
        	   statusMsg = "TEMPORARILY_UNAVAILABLE";
               break;
               
           case LocationProvider.AVAILABLE:
        	   statusMsg = "AVAILABLE";
               break;
               
           default:
        	   statusMsg = "UNKNOWN";
               break;
        }
        
        return statusMsg;
    } 
    
    /**
     * listener for the location provider events
     */
    protected class GpsPlotterListener implements LocationListener
    {
    	public void onLocationChanged(Location location) 
		{
    		// Only the first update is judged. A fix within 20 m is used. A worse one, such as 35
    		// m, falls back to the last fix or fails, without waiting for a better update.
    		if(location.hasAccuracy() && location.getAccuracy() <= mGpsMaxRadius)
    		{
		    	// return the active user location
    	    	LogHelper.Debug("zalsaLix","GPS fix accepted");
		    	positionPloted(location);
    		}
    		else
    		{
    	    	LogHelper.Debug("zalsaLix","Rejected location " +
    	    			" [" + location.getLatitude() + ", " + location.getLongitude() + "]" +
    	    			" from provider [" + location.getProvider() + "]" +
    	    			" with accuracy of [" + location.getAccuracy() + "] meters");
    			
    			if(mLastFix != null)
    			{
    				LogHelper.Info("zalsaLix","Using last best plot");
    				positionPloted(mLastFix);
    			}
    			else
    			{
    				plotFailed();
    			}
    		}
    	}

        public void onProviderDisabled(String provider) 
    	{
        	LogHelper.Info("zalsaLix","Provider [" + provider + "] disabled");
        	// Disabling the chosen provider ends the plot as a failure.
        	plotFailed();
    	}

		public void onProviderEnabled(String provider) 
		{
        	LogHelper.Info("zalsaLix","Provider [" + provider + "] enabled");
		}

		public void onStatusChanged(String provider, int status,Bundle extras) 
		{
        	LogHelper.Info("zalsaLix","Provider " +
        			"[" + provider + "] status changed to [" + mapStatus(status) + "]");
        	
            // The status extras are only logged. They do not change the plot, and may be absent.
            Set<String> keys = (extras != null) ? extras.keySet() : null;
            if(keys != null)
            {
            	Object keyValue;
            	for (String keyName: keys) 
            	{
            		keyValue = extras.get(keyName);
				   	LogHelper.Info("zalsaLix","Status Key" +
		    	    		" [" + keyName + "]"+
		    	    		" with value [" + keyValue + "]");
            	}
            }			
		}
    }
}
