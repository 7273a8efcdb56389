/*
 * Shows web pages in a WebView under a header with a back button, and keeps navigation on the
 * app's own domain. onCreate builds the popup manager, reads the active region and feature
 * permissions, then sets the WebView's user agent, JavaScript and client. TaxiWebViewClient shows
 * a wait popup while a page loads and closes it when the load finishes or fails. The back button
 * walks the page history past anchor entries and closes the activity once there is no history.
 * mStopActivityListener finishes the activity after a setup failure or a load error.
 */
package au.com.zalsalix.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import au.com.zalsalix.R;
import au.com.zalsalix.lib.CcnFeaturePermissions;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.PopupDialogManager;
import au.com.zalsalix.lib.Utilities;

public class TaxiWebActivity extends Activity
{
	protected CcnRegion mCurrentRegion;
	protected CcnFeaturePermissions mFeaturePermissions;
	protected PopupDialogManager mPopupDialogManager;
	
	protected ImageButton mBackButton;
	protected WebView mWebDisplay;
	protected TextView mHeaderTitle;
	protected TaxiWebViewClient mWebClient;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		try
		{
			// Created before anything else in the try block so the catch block can use it to
			// report a setup failure.
			mPopupDialogManager = new PopupDialogManager(this);
			setContentView(R.layout.generic_web);
			LogHelper.Info("CabApp", "Creating TaxiWebActivity");
			
			mFeaturePermissions = CcnFeaturePermissions.getInstance(this);
			updateActiveRegion();
			
			LogHelper.Debug("CabApp", "Getting layout");
			LinearLayout layout = (LinearLayout)findViewById(R.id.genericWebLayout);
			layout.setBackgroundResource(R.drawable.bg_dark_texture);
			
			LogHelper.Debug("CabApp", "Getting controls");
			mBackButton = (ImageButton)findViewById(R.id.backButton);
			mHeaderTitle = (TextView)findViewById(R.id.headerTitle);
			mWebDisplay = (WebView)findViewById(R.id.genericWebView);
			
			// The lookups can return null if the layout lacks a control, so each control is wired
			// only when it was found.
			if(mBackButton != null) mBackButton.setOnClickListener(mBackListener);
			
			if(mWebDisplay != null)
			{
				String UserAgent = Utilities.createUserAgent();
				LogHelper.Info("CabApp", "Setting user agent [" + UserAgent + "]");
				
				// Clearing the cache makes each opening fetch its pages fresh instead of showing
				// stored copies.
				mWebDisplay.clearCache(true);
				mWebDisplay.getSettings().setUserAgentString(UserAgent);
				mWebDisplay.getSettings().setJavaScriptEnabled(true);
				
				LogHelper.Info("CabApp", "Setting web client");
				mWebClient = new TaxiWebViewClient();
				mWebDisplay.setWebViewClient(mWebClient);
			}
		}
		catch(Exception ex)
		{
			LogHelper.Error("CabApp", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}

	/**
	 * Can be called again later to refresh mCurrentRegion from Utilities.
	 */
	protected void updateActiveRegion()
	{
		mCurrentRegion = Utilities.getActiveRegion(this);
	}
	
    protected final View.OnClickListener mBackListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v)
		{
			if((mWebDisplay != null) && mWebDisplay.canGoBack())
			{
				boolean stop = mWebDisplay.canGoBack();
				String currUrl = mWebDisplay.getUrl();
				
				LogHelper.Info("CabApp", "Current url is [" + currUrl + "]");
				
				// Keep going back past in-page anchor entries. goBack does not wait for the page, so
				// the entries are read from a copy of the history and the steps taken at once.
				WebBackForwardList history = mWebDisplay.copyBackForwardList();
				int index = history.getCurrentIndex();
				do
				{
					// Each pass steps one entry further back and stops early at entry 0, even when
					// entry 0 has an anchor. For example, with history [A, B#x, C#y] and current
					// index 2, index becomes 1 (B#x, keep going), then 0 (A, stop), so the jump
					// below is 0 - 2 = -2.
					index--;
					
					stop = index > 0;
					currUrl = history.getItemAtIndex(index).getUrl();
					
					LogHelper.Info("CabApp", "Back to page [" + currUrl + "]");
				} while(currUrl.contains("#") && stop);
				// A single relative jump moves straight to the chosen entry. Stepping back one
				// entry at a time would not wait for each page to load.
				mWebDisplay.goBackOrForward(index - history.getCurrentIndex());
			}
			else
			{
				LogHelper.Info("CabApp", "Closing TaxiWebActivity");
				finish();
			}
		}
    };
    
    class TaxiWebViewClient extends WebViewClient {
        // Only pages on the app's own domain are loaded in this view
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
      
        	// Returning true cancels the load and returning false lets the WebView load the URL.
        	// Any URL is refused unless a check below passes, including a URL with no host.
        	boolean stop = true;
        	LogHelper.Info("CabApp", "Checking page [" + url + "]");
        	Uri uri = Uri.parse(url);
        	String domain = uri.getHost();
        	if(domain != null)
        	{
        		domain = domain.toLowerCase(Locale.US);
        		if(domain.equals("cabapp.example") || domain.endsWith(".cabapp.example"))
        		{
        			stop = false;
        		}
        	}
        	return stop;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	super.onPageStarted(view, url, favicon);
        	// Paired with hideWaitMessage in onPageFinished and onReceivedError, so the popup
        	// closes whether the load succeeds or fails.
        	mPopupDialogManager.showWaitMessage("Loading");
			LogHelper.Debug("CabApp", "Loading page [" + url + "]");
   	    }
        
        @Override
        public void onPageFinished(WebView view, String url)
    	{
        	super.onPageFinished(view, url);
        	LogHelper.Debug("CabApp", "Page [" + url + "] loaded");
        	mPopupDialogManager.hideWaitMessage();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        	super.onReceivedError(view, errorCode, description, failingUrl);
 	   	    // Hides the WebView so the failed page is not shown behind the error popup. Tapping OK
 	   	    // on that popup finishes the activity.
 	   	    view.setVisibility(View.GONE);
 	   	    
 	   	    mPopupDialogManager.hideWaitMessage();
 	   	    LogHelper.Warn("CabApp", "Received error code [" + errorCode + "] from url [" + failingUrl + "] description is [" + description + "]");
 	   	    mPopupDialogManager.showErrorMessage("Unable to load", "Tap OK To Go Back", mStopActivityListener);
        }
    }
    
    protected final DialogInterface.OnClickListener mStopActivityListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			finish();
		}
	};
}
