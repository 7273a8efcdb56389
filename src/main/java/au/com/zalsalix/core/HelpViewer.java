package au.com.zalsalix.core;

import android.os.Bundle;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.ParameterDAO;

/**
 * This activity displays the help page of the application.
 * 
 */
public class HelpViewer extends TaxiWebActivity 
{
	/** 
	 * Called with the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// set the page heading
		if(mHeaderTitle != null)
		{
			mHeaderTitle.setText(R.string.help_viewer_title);	
		}		
	}
	

	/**
	 * load the help page when the activity is started
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// The help address comes from the stored app_helper_url parameter. It is loaded on every
		// start, so returning to the screen reloads the page.
		String url = ParameterDAO.getInstance(this).getParameterValue("app_helper_url");
		mWebDisplay.loadUrl(url);
	}
}
