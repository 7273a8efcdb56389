/*
 * Adds a heading threshold to CcnArrayListAdapter and copies it into the base class's filter
 * whenever the filter is requested.
 */
package au.com.zalsalix.lib;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * Suburb list with the popular suburbs first and the other suburbs after them under letter
 * headings. The items must arrive in that order, and mStartHeadingTheshold is the index of the
 * first other suburb.
 */
public class SuburbListAdapter extends CcnArrayListAdapter
{
	/**
	 * Items before this index get no letter headings
	 */
	public int mStartHeadingTheshold = 0;
	
	public SuburbListAdapter(Context context, int resource, int textViewResourceId, ArrayList<Object> objects)
	{
		super(context, resource, textViewResourceId, objects);
	}
	
	@Override
	public Filter getFilter()
	{
		// The return value is dropped and the method returns mFilter, so it relies on this call
		// having set that field up.
		super.getFilter();
		
		// The filter reads its own threshold, so it is passed on each time the filter is used.
		mFilter.mStartHeadingTheshold = mStartHeadingTheshold;
		
		return mFilter;
	}
}
