/*
 * Lists the streets of one suburb in the active region, without headings, and returns the tapped
 * street with result code 2.
 */
package au.com.zalsalix.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.lib.CcnStreet;
import au.com.zalsalix.lib.Utilities;

public class StreetList extends ItemList {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleLabel.setText("STREETS");
        // A missing suburbID extra reads as 0.
        int suburbID = this.getIntent().getExtras().getInt("suburbID");
        LocationDAO suburbDAO = LocationDAO.getInstance(this);
    	mAllItems = suburbDAO.getStreets(mActiveRegion.regionID, suburbID);
    	mEnableHeadings = false;
        // Filters once after half a second, by which time onStart has built mAdapter, so the list
        // follows any text already in the search field.
        mHandler.postDelayed(mUpdateTimeTask, 500);
    }

	@Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        Utilities.hideSoftKeyboard(this, mSearchField);
        // Only exact CcnStreet rows are returned; taps on any other row type are ignored.
        Object obj = mAdapter.getItem(position);
        if (obj.getClass().equals(CcnStreet.class)){
	        CcnStreet street = (CcnStreet) mAdapter.getItem(position);
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra(this.getString(R.string.serializable_street), street);
	        setResult(2, returnIntent);
	        finish();
        }
    }
	
}
