package au.com.zalsalix.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.lib.CcnFeaturePermissions;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.notification.CcnNotificationSettings;

/**
 * represents a row item on the advanced settings screen
 */
public class AdvancedSettingsRow extends LinearLayout 
{  
	/**
	 * Context of this object
	 */
	protected Context mContext;
	
	/**
	 * Row parameters for this object
	 */
	protected TableRow.LayoutParams mRowParams;
	
	/**
	 * The container of the text fields 
	 */
    protected LinearLayout mTextLayout;
    
    /**
     * The text label description
     */
	protected TextView mLabelDescription;
	
    /**
     * The text label title
     */
	protected TextView mLabelTitle;
	
	/** 
     * Hold the reference to the menu button of the row 
     */
    protected ImageView mMenuButton;

    /**
     * Holds the configuration information of the app
     */
    protected CcnFeaturePermissions mFeaturePermissions;
	
	/**
	 * AdvancedSettingsRow class constructor.
	 * 
	 * @param context - context where this row will be displayed
	 */
    public AdvancedSettingsRow(Context context) 
    {
        super(context);
        mContext = context;
        // mContext must be set before init, because init reads it. Both constructors follow the
        // same order.
        init();
    }
    
	/**
	 * AdvancedSettingsRow class constructor.
	 * 
	 * @param context - context where this row will be displayed
	 * @param attrs - attributes assigned to the object
	 */
    public AdvancedSettingsRow(Context context, AttributeSet attrs) 
    {
        super(context,attrs);
        mContext = context;
        init();
    }

    /**
     * initialize the object defaults
     */
    protected void init()
    {
    	// setup the configuration objects
    	mFeaturePermissions = CcnFeaturePermissions.getInstance(mContext);
    	
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The layout is inflated into this view, so findViewById below can find labelDescription.
        inflater.inflate(R.layout.advanced_settings_row, this);
        
        // retrieve references to the Child View objects
        mLabelDescription = (TextView)findViewById(R.id.labelDescription);
        
        // setup the text being displayed
        updateText();
    }
    
    /**
     * build the description string for this object
     */
    public void updateText()
    {
    	// build up description of the display text
    	String regionText = null;
    	// Each part stays null when its feature is off. Both parts are then joined with ", ".
    	String notificationsText = null;
    	
        // verify if multiple regions are allowed
        boolean showRegion  = mFeaturePermissions.hasMultipleRegions(); 
        
		// retrieve currently active region
        CcnRegion activeRegion = Utilities.getActiveRegion(mContext);
        
        // retrieve last fetched notification settings
        CcnNotificationSettings pushSettigs = CcnNotificationSettings.getInstance(mContext);
        
        if(showRegion)
        {
        	// build up default description
        	String labelTextRegions  = mContext.getResources().getString(R.string.label_text_detail_region);	
        	// The active region's name is only read when more than one region is available.
        	regionText = Utilities.stringConcat(labelTextRegions, activeRegion.regionName, ": ");
        }
        
        // verify notifications settings
        if(mFeaturePermissions.canRequestPushNotifications)
        {
        	// build up default description
        	String labelTextNotifications  = mContext.getResources().getString(R.string.description_text_notifications);
        	String notifyStatus;
        			
        	if(pushSettigs.notificationsEnabled)
        	{
        		notifyStatus = mContext.getResources().getString(R.string.text_enabled);
        	}
        	else
        	{
        		notifyStatus = mContext.getResources().getString(R.string.text_disabled);
        	}
        	
        	notificationsText = Utilities.stringConcat(labelTextNotifications, notifyStatus, ": ");
        }
        
        // build up label text
        String labelText = Utilities.stringConcat(regionText, notificationsText, ", ");
        // The label is only replaced when the joined text is not empty. With both features off,
        // the layout's own text stays.
        if(Utilities.stringNotEmpty(labelText))
        {
        	mLabelDescription.setText(labelText);
        }
    }
    
    
    
}
