package au.com.zalsalix.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.lib.CcnSuburb;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.SuburbListAdapter;
import au.com.zalsalix.lib.Utilities;

import java.util.ArrayList;

/**
 * Displays the popular and the other suburbs of the active region
 * in a single filterable list
 */
public class CombinedSuburbList extends TaxiListActivity  
{		
	/**
	 * Adapter object used when displaying the city suburbs
	 */
	protected SuburbListAdapter mAdapter;
	
	/**
	 * Reference to the text label fields
	 */
	protected TextView mTitleLabel;
	
	/**
	 * Reference to the text fields used when searching of suburbs 
	 */
	private EditText mSearchField;
	
	/**
	 * handler used to delay the execution of the filter task
	 */
	protected Handler mHandler = new Handler();
	
	/**
	 * store the type of this is either a pick up or dropoff address
	 */
	protected boolean mIsPickup;

	/**
	 * Called with the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			// inflate the main search screen
			setContentView(R.layout.generic_list);
			 
			// obtain values from previous activity
			mIsPickup = this.getIntent().getExtras().getBoolean("SuburbIsPickup");
			
			// create references to the label 
	    	mTitleLabel = (TextView) findViewById(R.id.titleLabel);
	    	mTitleLabel.setText("SUBURBS");
			
			// retrieve the popular suburbs
			LocationDAO dao = LocationDAO.getInstance(this);
			// Popular suburbs are added first and the other suburbs after them. The heading
			// threshold below depends on this order.
			ArrayList<Object> popularSuburbs = dao.getPopularSuburbs(mActiveRegion.regionID,mIsPickup);
			ArrayList<Object> normalSuburbs = dao.getNormalSuburbs(mActiveRegion.regionID,mIsPickup);
			ArrayList<Object> allItems = new ArrayList<Object>();
			allItems.addAll(popularSuburbs);
			allItems.addAll(normalSuburbs);
			
			// assign the result list to the list view
			mAdapter = new SuburbListAdapter(this,R.layout.custom_row,R.id.row_item,allItems);			
			// The threshold is the index where the other suburbs begin. For example, with 5
			// popular suburbs, items 0 to 4 are popular and item 5 is the first of the rest. It
			// must change together with the add order above.
			mAdapter.mStartHeadingTheshold = popularSuburbs.size();
			setListAdapter(mAdapter);
			
			// enable the soft keyboard on the custom view EditText
			mSearchField = (EditText) findViewById(R.id.searchField);
			// Each change in the search text cancels the pending filter and schedules it again 500
			// ms later. The filter therefore only runs once typing pauses for half a second.
			mSearchField.addTextChangedListener(filterTextWatcher);
			
			// enable the list filter and fast scrolling
			getListView().setTextFilterEnabled(true);
			getListView().setFastScrollEnabled(true);
			
			// apply the initial filter
			mHandler.postDelayed(mUpdateTimeTask, 500);
		}
	    catch (Exception ex) 
	    {
	    	LogHelper.Error("zalsaLix", ex);
	    	mPopupDialogManager.showApplicationError(mStopActivityListener);
	    }	
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) 
	{	
		// hide the soft keyboard, if VISIBLE
		Utilities.hideSoftKeyboard(this, mSearchField);
		
		Object obj = mAdapter.getItem(position);
		// Only items whose class is exactly CcnSuburb return a result. Clicks on any other item
		// leave the screen open.
		if(obj.getClass().equals(CcnSuburb.class))
		{
			// select the desired suburb
			CcnSuburb street = (CcnSuburb) mAdapter.getItem(position);
			
       		// return the selected suburb details
	   		Intent returnIntent = new Intent();
	   		returnIntent.putExtra(getString(R.string.serializable_suburb), street);
	    	// Result code 1 carries the chosen suburb in the serializable_suburb extra.
	    	setResult(1, returnIntent);  
	    		   		
       		// complete the current screen
	    	finish();	
		}
	}	
	
	/**
	 * Filters the suburb list with the text of the search field
	 */
	protected Runnable mUpdateTimeTask = new Runnable() 
	{
		public void run() 
	      {
	    	  // This filters with the current text. The same runnable also applies the initial
	    	  // filter 500 ms after the screen is created.
	    	  mAdapter.getFilter().filter(mSearchField.getText());
	      }
	};
	
	/**
	 * this text change listener is applied to the EditText that is used
	 * to filter the suburb list
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) {
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) 
	    {
    	  mHandler.removeCallbacks(mUpdateTimeTask);
    	  mHandler.postDelayed(mUpdateTimeTask,500);
	    }

	};
}
