/*
 * Shows the cities from the location store as a searchable list and returns the tapped city to the
 * caller.
 */
package au.com.zalsalix.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.Utilities;

public class RegionList extends ItemList {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleLabel.setText("CITIES");

        LocationDAO locDao = LocationDAO.getInstance(this);
    	mAllItems = locDao.getRegions();
    }

	@Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        Utilities.hideSoftKeyboard(this, v);
        // Rows come from the adapter, so positions follow the filtered view. Only an exact
        // CcnRegion row ends the screen, and its region goes back under result code 14; other rows
        // are ignored.
        Object obj = mAdapter.getItem(position);
        if (obj.getClass().equals(CcnRegion.class)){
	        CcnRegion region = (CcnRegion) mAdapter.getItem(position);
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra(this.getString(R.string.serializable_region), region);
	        setResult(14, returnIntent);
	        finish();
        }
    }
	
}
