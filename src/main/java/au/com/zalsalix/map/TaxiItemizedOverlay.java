/*
 * Supplies ItemizedOverlay with items from its own list and shows one shared balloon view with the
 * title and snippet of a tapped item. addOverlay appends an item and repopulates. onTap calls
 * showBalloon, which inflates the balloon once, fills it, and either attaches it to the map view
 * or moves it; hideBalloon detaches it. A tap on the balloon goes to onBalloonTap with the current
 * index, and a lifted touch on its disclosure button goes to the listener set by
 * setDisclosureButtonEventListener.
 */
package au.com.zalsalix.map;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.lib.LogHelper;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Itemized overlay that shows a balloon with the title and snippet of a tapped item.
 * Subclasses react to taps on the balloon through onBalloonTap, and a listener can be
 * attached to the balloon's disclosure button
 *
 */
public class TaxiItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Items are kept in the order they were added; an item's index here is the index that onTap
	 * and onBalloonTap receive.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private MapView mMapView;
	
	/**
	 * The marker height, so the balloon is placed above the marker rather than over it.
	 */
	private int mMarkerHeight;
	
	/**
	 * Inflated on the first tap and reused; it is a child of the map view only while shown.
	 */
	private View mBalloonView = null;
	private TextView mTitleView;
	private TextView mSnippetView;
	private View mDisclosureButton;
	private View.OnTouchListener mDisclosureButtonListener = null;
	
	/**
	 * Index of the item the balloon shows, or -1 when none has been shown.
	 */
	private int mCurrentIndex = -1;

	/**
	 * Constructor for the taxi itemized overlay
	 * @param defaultMarker The default marker image for map location items
	 * @param mapView The map view this overlay is associated to
	 */
	public TaxiItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom sets the drawable's bounds so that its bottom centre sits on the
		// item's point.
		super(boundCenterBottom(defaultMarker));
		mMapView = mapView;
		mMarkerHeight = defaultMarker.getIntrinsicHeight();
	}

	/**
	 * Adds an item to the overlay
	 * @param overlay The item to show on the map
	 */
	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate must follow every change to mOverlays, because ItemizedOverlay reads items
		// through size and createItem only when it runs.
		populate();
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.ItemizedOverlay#createItem(int)
	 */
	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.ItemizedOverlay#size()
	 */
	@Override
	public int size() {
		return mOverlays.size();
	}

	/**
	 * Sets the listener told of taps on the balloon's disclosure button, once a tap as the
	 * finger lifts
	 * @param listener The touch listener, or null for none
	 */
	public void setDisclosureButtonEventListener(View.OnTouchListener listener) {
		mDisclosureButtonListener = listener;
	}

	/**
	 * Called when the balloon of an item is tapped, override to act on the tap
	 * @param index The index of the item whose balloon was tapped
	 * @param item The item whose balloon was tapped
	 * @return Whether or not the tap was handled
	 */
	protected boolean onBalloonTap(int index, OverlayItem item) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.ItemizedOverlay#onTap(int)
	 */
	@Override
	protected boolean onTap(int index) {
		LogHelper.Debug("zalsaLix", "Showing balloon for item [" + index + "]");
		showBalloon(index);
		// Returning true marks the tap as handled by this overlay.
		return true;
	}

	/**
	 * Removes the balloon from the map, does nothing when no balloon is shown
	 */
	public void hideBalloon() {
		// getParent is null once the balloon has been removed, so a second call, or a call before
		// any tap, does nothing.
		if (mBalloonView != null && mBalloonView.getParent() != null) {
			mMapView.removeView(mBalloonView);
		}
	}

	/**
	 * Shows the balloon for an item above its marker, replacing any balloon already shown
	 * by this overlay
	 * @param index The index of the item to show
	 */
	private void showBalloon(int index) {
		// An index outside the list throws here, before any field changes.
		OverlayItem item = mOverlays.get(index);
		mCurrentIndex = index;
		if (mBalloonView == null) {
			mBalloonView = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.balloon_overlay, null);
			mTitleView = (TextView) mBalloonView.findViewById(R.id.balloon_item_title);
			mSnippetView = (TextView) mBalloonView.findViewById(R.id.balloon_item_snippet);
			mDisclosureButton = mBalloonView.findViewById(R.id.disclosure_img_button);
			mDisclosureButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Only the finger-lift event is passed on, so the listener sees one call per
					// tap.
					if (event.getAction() == MotionEvent.ACTION_UP && mDisclosureButtonListener != null) {
						mDisclosureButtonListener.onTouch(v, event);
					}
					// Returning false leaves the event unconsumed, so the button's own touch
					// handling still runs.
					return false;
				}
			});
			mBalloonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// mCurrentIndex is read at click time, so the call names the item the balloon
					// shows now, not the one it was built for.
					onBalloonTap(mCurrentIndex, mOverlays.get(mCurrentIndex));
				}
			});
		}
		mTitleView.setText(item.getTitle());
		mSnippetView.setText(item.getSnippet());
		
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), mMarkerHeight);
		// The balloon is attached on its first show or after hideBalloon; otherwise only its
		// layout params change, which moves it to the new item without removing it.
		if (mBalloonView.getParent() == null) {
			mMapView.addView(mBalloonView, params);
		} else {
			mBalloonView.setLayoutParams(params);
		}
	}

}
