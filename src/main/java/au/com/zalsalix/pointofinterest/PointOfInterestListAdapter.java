package au.com.zalsalix.pointofinterest;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.core.LetterListItem;
import au.com.zalsalix.lib.CcnArrayListAdapter;

import java.util.ArrayList;

/**
 * Shows letter headings and point rows from a single mixed list.
 */
public class PointOfInterestListAdapter extends
		CcnArrayListAdapter {

	public PointOfInterestListAdapter(Context context, 
			                                      int resource,
			                                      int textViewResourceId,
			                                      ArrayList<Object> objects) {
		super(context, resource, textViewResourceId, objects);
		
		// Headings are enabled because the list mixes LetterListItem headings with points.
		this.mEnableHeadings = true;
	}
	
	/**
	 * (non-Javadoc)
	 * @see au.com.zalsalix.lib.CcnArrayListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, 
			                View convertView, 
			                ViewGroup parent) {
		
		// Gets the point/header item from the list
		Object listItem = getItem(position);
		
		// The row view to return
		View view;
		
		// Figure out whether we need to show a header or not
		if (listItem.getClass().equals(LetterListItem.class)) {
			// The first heading uses its own top-row layout.
			if (position == 0) {
				view = this.mInflater.inflate(R.layout.custom_letter_row_top, null);
			} else {
				view = this.mInflater.inflate(R.layout.custom_letter_row, null);
			}
			
			// Get the view and associate the item text
		  TextView item = (TextView)view.findViewById(R.id.row_item);
		  item.setText(listItem.toString());
		  
		} else {
			// Any item that is not a heading must be a PointOfInterestListItem, or this cast
			// throws.
			PointOfInterestListItem poiItem = ((PointOfInterestListItem) listItem);
			// Inflate a Point Of Interest list item because the user can select it
			view = this.mInflater.inflate(R.layout.poi_list_row, null);
			PointOfInterestViewHolder holder = new PointOfInterestViewHolder(view);
			holder.setData(poiItem);
			// The holder is stored as the row's tag.
			view.setTag(holder);
			
	
		} 
		
		return view;
	}
	
	private class PointOfInterestViewHolder {
		private PointOfInterestViewHolder(View convertView){
			poi_name_item = (TextView)convertView.findViewById(R.id.poi_name_item);
			address_item = (TextView)convertView.findViewById(R.id.address_item);
		}
		private TextView poi_name_item = null;
		private TextView address_item = null;
		private void setData(PointOfInterestListItem listItem){
			poi_name_item.setText(listItem.toString());
			address_item.setText(listItem.getFullAddress());
		}
	}

}
