/*
 * Lists the stored notes to the driver without headings and returns the tapped note to the caller
 * with result code 5.
 */
package au.com.zalsalix.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import au.com.zalsalix.R;
import au.com.zalsalix.dao.RemarkDAO;
import au.com.zalsalix.lib.Remark;

public class RemarkList extends ItemList {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleLabel.setText("NOTES TO DRIVER");
        RemarkDAO remarkDAO = new RemarkDAO(this);
        mAllItems = remarkDAO.getRemarks();
        // Set after super.onCreate but before onStart, which copies the flag into the adapter it
        // builds.
        mEnableHeadings = false;
    }

	@Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        Remark remark = (Remark) mAdapter.getItem(position);
        Intent returnIntent = new Intent();
        returnIntent.putExtra(this.getString(R.string.serializable_remark), remark);		
		setResult(5, returnIntent);
        finish();
    }
	
}
