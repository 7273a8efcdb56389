/*
 * Lists the suburbs of the active region, narrowed by the SuburbIsPickup flag, and returns the
 * tapped suburb with result code 1.
 */
package au.com.zalsalix.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.lib.CcnSuburb;
import au.com.zalsalix.lib.Utilities;

public class SuburbList extends ItemList {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleLabel.setText("SUBURBS");
        // Reads as false when the extra is missing.
        boolean isPickup = this.getIntent().getExtras().getBoolean("SuburbIsPickup");
        LocationDAO suburbDAO = LocationDAO.getInstance(this);
    	mAllItems = suburbDAO.getSuburbs(mActiveRegion.regionID, "", isPickup);
        // Delayed so that mAdapter, built in onStart, exists when the filter runs.
        mHandler.postDelayed(mUpdateTimeTask, 500);
    }

	@Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        Utilities.hideSoftKeyboard(this, mSearchField);
        Object obj = mAdapter.getItem(position);
        // Only exact CcnSuburb rows are returned; taps on other row types do nothing.
        if (obj.getClass().equals(CcnSuburb.class)){
	        CcnSuburb suburb = (CcnSuburb) mAdapter.getItem(position);
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra(this.getString(R.string.serializable_suburb), suburb);
	        setResult(1, returnIntent);
	        finish();
        }
    }	
}
