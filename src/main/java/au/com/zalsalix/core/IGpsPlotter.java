package au.com.zalsalix.core;

import com.google.android.maps.GeoPoint;

/**
 * This interface is called by the GpsPlotter method to send back results from
 * its geo-coding task
 */
public interface IGpsPlotter 
{
    /**
     * This method is called whenever the user location has
     * been found
     * 
     * @param position - object containing matching location
     */
	public void positionPlotted(GeoPoint position);
	
    /**
     * This method is called whenever the user location has
     * not been found
     * 
     * @param error - error message
     */
	public void positionNotPloted(String error);
}
