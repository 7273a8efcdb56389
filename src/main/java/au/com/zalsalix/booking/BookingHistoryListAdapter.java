/*
 * Renders BookingHistoryItem objects as rows in the booking history list, reusing row views
 * through a holder stored as the view's tag. getView inflates booking_history_row only when no
 * view is recycled and fills four text views through the holder. It then picks a top, middle or
 * bottom background by position and darkens it with the active-booking colour when the item is
 * active.
 */
package au.com.zalsalix.booking;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.lib.CcnArrayListAdapter;

import java.util.ArrayList;

public class BookingHistoryListAdapter extends CcnArrayListAdapter {

    // Constructor
    public BookingHistoryListAdapter(Context context, int resource,int textViewResourceId, ArrayList<Object> objects) {
        super(context, resource, textViewResourceId, objects);
        // Headings are turned off for this list.
        mEnableHeadings = false;
    }

    // Override to take advantage of ViewHolder design pattern
    public View getView(int position, View convertView, ViewGroup parent) {

        BookingHistoryViewHolder holder;

        // Recycled views come from this method, so they already carry a holder as their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.booking_history_row, null);

            holder = new BookingHistoryViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (BookingHistoryViewHolder)convertView.getTag();
        }

        // Get the correct item for this position
        BookingHistoryItem listItem = (BookingHistoryItem)getItem(position);

        // Display text using the holder
        holder.setData(listItem);
        
        // Adjust shading dpeneding on row position
        Drawable rowType;
        // The first position is checked first, so a one-row list gets the top drawable; with 3
        // rows, 0 is top, 2 is bottom and 1 is middle.
        if (position == 0) {
            rowType = mContext.getResources().getDrawable(R.drawable.table_row_top);
        }
        else if (position == getCount() - 1) {
            rowType = mContext.getResources().getDrawable(R.drawable.table_row_bottom);
        }
        else {
            rowType = mContext.getResources().getDrawable(R.drawable.table_row);
        }
        // DARKEN keeps the darker of the drawable and the active colour in each channel.
        if (listItem.isActiveBooking()){
            int color = mContext.getResources().getColor(R.color.booking_status_active);
            rowType.setColorFilter(color, PorterDuff.Mode.DARKEN);
        }
        convertView.setBackgroundDrawable(rowType);        

        return convertView;
    }

    /* ViewHolder is used for efficient screen rendering */
    private class BookingHistoryViewHolder {

        private TextView bookingID_item = null;
        private TextView datetime_item = null;
        private TextView address_item = null;
        private TextView destination_item = null;

        /**
         * The four lookups run once per inflated row, not on each getView call.
         */
        private BookingHistoryViewHolder(View convertView){
            bookingID_item = (TextView) convertView.findViewById(R.id.bookingID_item);
            datetime_item = (TextView) convertView.findViewById(R.id.datetime_item);
            address_item = (TextView) convertView.findViewById(R.id.address_item);
            destination_item = (TextView) convertView.findViewById(R.id.destination_item);
        }

        // Set the data for this screen
        private void setData(BookingHistoryItem listItem){
            // Each field uses the item's formatting getter, so the ID shows as "# 42" and a null
            // time shows the ASAP text.
            bookingID_item.setText(listItem.getBookingID());
            datetime_item.setText(listItem.getTimeRequired());
            address_item.setText(listItem.getPickupAddress());
            destination_item.setText(listItem.getDestinationAddress());
        }
    }
}
