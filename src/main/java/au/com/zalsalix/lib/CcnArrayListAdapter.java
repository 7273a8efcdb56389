/*
 * Keeps two lists: mAllItems is the full source, and mListItems is what getCount, getItem and
 * getView read. updateList points both at a new list, which drops any filter. CcnItemFilter builds
 * a new list from mAllItems, adds LetterListItem headings where the first letter changes, and
 * publishResults swaps that list into mListItems. getView picks a heading, top, middle or bottom
 * layout from the item's class and position.
 */
package au.com.zalsalix.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.core.LetterListItem;

import java.util.ArrayList;

public class CcnArrayListAdapter extends ArrayAdapter<Object> 
{
	protected Context mContext;
	protected ArrayList<Object> mAllItems;
	protected ArrayList<Object> mListItems;
	protected LayoutInflater mInflater;
	protected CcnItemFilter mFilter;
	
	public boolean mEnableHeadings = true;
	
	public CcnArrayListAdapter(Context context, int resource, int textViewResourceId, ArrayList<Object> objects)
	{
		super(context, resource, textViewResourceId, objects);
		
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mAllItems = objects;
		mListItems = objects;
	}
	
	public void updateList(ArrayList<Object> items)
	{
		mAllItems = items;
		mListItems = items;
		
		notifyDataSetChanged();
	}
	
	private int lastIndex()
	{
		return (mListItems.size() - 1);
	}

	@Override
	public int getCount() 
	{
		// Counts the displayed list, not the list given to super, so each filter run changes the
		// row count.
		return mListItems.size();
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public Object getItem(int position) 
	{
		return mListItems.get(position);
	}

	@Override
	public Filter getFilter()
	{
		if (null == mFilter)
		{
			mFilter = new CcnItemFilter();
		}
		
		return mFilter;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = null;
		
		Object listItem = getItem(position);
		
		// figure out if we are a header item
		if (listItem.getClass().equals(LetterListItem.class))
		{
			// Heading rows only get a separate top layout at position 0; a heading in the last
			// position still uses the plain heading layout.
			if (position == 0)
			{
				// 1st item is top
				view = mInflater.inflate(R.layout.custom_letter_row_top, null);
			}
			else
			{
				// only other option is header letter
				view = mInflater.inflate(R.layout.custom_letter_row, null);
			}
		}
		else
		{
			if (position == 0) 
			{
				view = mInflater.inflate(R.layout.custom_row_top, null);
			}
			else if (position == lastIndex())
			{
				view = mInflater.inflate(R.layout.custom_row_bottom, null);
			}
			else
			{
				view = mInflater.inflate(R.layout.custom_row, null);
			}
		}
		
		// convertView is ignored, so each call inflates a new row and the holder looks up row_item
		// once on it.
		CcnViewHolder holder = new CcnViewHolder(view);
		TextView item = holder.getItem();
		item.setText(listItem.toString());

		return view;
	}

	private class CcnViewHolder 
	{
		private View mRow; 
		private TextView item = null;

		public CcnViewHolder(View row) 
		{ 
			mRow = row; 
		}

		public TextView getItem() 
		{
			if (null == item)
			{ 
				item = (TextView) mRow.findViewById(R.id.row_item); 
			}
			return item;
		}
	}
	
	protected class CcnItemFilter extends Filter
	{
		private ArrayList<Object> mFilteredItems = new ArrayList<Object>();
		
		public int mStartHeadingTheshold = 0;

		@Override
		protected FilterResults performFiltering(CharSequence prefix) 
		{
			FilterResults results = new FilterResults();
			// A null or empty prefix becomes null, which lets every item through below; a
			// non-empty prefix is upper-cased before matching.
			String prefixString = ((null == prefix || 0 == Utilities.getStringLength(prefix.toString())) ? null : prefix.toString().toUpperCase());
			
			// Each run fills a new list, so the one the adapter shows is never changed here.
			mFilteredItems = new ArrayList<Object>();
			
			String letter = "";
			// The index i counts positions in mAllItems, not in the filtered list, so
			// mStartHeadingTheshold holds back headings for the first items of the full list.
			// Example with no prefix and threshold 0: Apple, Avocado, Banana become A, Apple,
			// Avocado, B, Banana.
			for (int i = 0; i < mAllItems.size(); i++) 
			{
				Object listItem = mAllItems.get(i);
				String strItem = listItem.toString();
				
				if (null == prefixString || Utilities.stringStartsWith(prefixString, strItem))
				{
					String currentLetter = listItem.toString().toUpperCase().substring(0, 1);
					
					// add a letter heading when headings are enabled, we are past
					// the heading threshold and the first letter has changed
					if (mEnableHeadings 
						&& i >= mStartHeadingTheshold 
						&& !currentLetter.equals(letter))
					{
						letter = currentLetter;
						mFilteredItems.add(new LetterListItem(letter));
					}
					
					mFilteredItems.add(listItem);
				}
			}
			
			results.values = mFilteredItems;
			results.count = mFilteredItems.size();
			
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) 
		{
			// Android's Filter runs performFiltering on a worker thread and this method on the UI
			// thread, so the finished list is only swapped in here.
			mListItems = (ArrayList<Object>) results.values;
			notifyDataSetChanged();
		}
	}
}
