/*
 * Shows saved favourites as list rows. getView inflates a favourite_list_row for each item, a
 * private holder fills its three text fields, and the row background is chosen from the item's
 * position. The item list and filtering come from CcnArrayListAdapter, with letter headings
 * switched off.
 */
package au.com.zalsalix.favourite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.lib.CcnArrayListAdapter;

import java.util.ArrayList;

public class FavouriteListAdapter extends CcnArrayListAdapter
{
	public FavouriteListAdapter(Context context, int resource, int textViewResourceId, ArrayList<Object> objects)
	{
		super(context, resource, textViewResourceId, objects);
		
		// Turns off the parent filter's letter headings, so filtered results hold only the
		// caller's items and the FavouriteListItem cast in getView still fits.
		mEnableHeadings = false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		FavouriteListItem listItem = (FavouriteListItem) getItem(position);
		
		// A fresh row is inflated on every call and convertView is not reused, so a row hidden by
		// an earlier item never leaks into this one.
		View view = mInflater.inflate(R.layout.favourite_list_row, null);
		FavouriteViewHolder holder = new FavouriteViewHolder(view);
		holder.setData(listItem);
		view.setTag(holder);
		
		// A one-item list gets the top background, because position 0 is tested before the last
		// position.
		if (position == 0) 
		{
			view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.table_row_top));
		}
		else if (position == (getCount() - 1))
		{
			view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.table_row_bottom));
		}
		else
		{
			view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.table_row));
		}
		
		return view;
	}

	private class FavouriteViewHolder
	{
		private TextView favourite_name_item = null;
		private TextView address_item = null;
		private TextView destination_item = null;

		private FavouriteViewHolder(View convertView)
		{
			favourite_name_item = (TextView) convertView.findViewById(R.id.favourite_name_item);
			address_item = (TextView) convertView.findViewById(R.id.address_item);
			destination_item = (TextView) convertView.findViewById(R.id.destination_item);
		}
		
		private void setData(FavouriteListItem listItem)
		{
			favourite_name_item.setText(listItem.favouriteName);
			
			if (0 != listItem.favouriteID)
			{
				address_item.setText(listItem.getPickupAddress());
				destination_item.setText(listItem.getDestinationAddress());
			}
			else
			{
				// no favourite id, so hide the address lines
				address_item.setVisibility(View.GONE);
				destination_item.setVisibility(View.GONE);
			}
		}
	}
}
