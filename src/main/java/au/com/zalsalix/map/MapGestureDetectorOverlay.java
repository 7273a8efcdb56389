package au.com.zalsalix.map;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Overlay used to trap gesture/locations of the users location on the screen
 *
 */
public class MapGestureDetectorOverlay extends Overlay implements GestureDetector.OnGestureListener  {

	/**
	 * The detector feeds touch events back into this overlay's gesture callbacks, which pass them
	 * on to the optional listener.
	 */
	private GestureDetector mGestureDetector =  new GestureDetector(this);
	private GestureDetector.OnGestureListener mOnGestureListener;	

	/**
	 * Constructor for the gesture detector
	 * @param onGestureListener The gesture listener
	 */
	public MapGestureDetectorOverlay(GestureDetector.OnGestureListener onGestureListener) {
		this();
		setOnGestureListener(onGestureListener);
	}
	
	/**
	 * Constructor for the gesture detector
	 */
	public MapGestureDetectorOverlay(){
	}
	
	/* (non-Javadoc)
	 * @see com.google.android.maps.Overlay#onTouchEvent(android.view.MotionEvent, com.google.android.maps.MapView)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		// The touch is reported as handled only when the detector's gesture callbacks return true.
		return mGestureDetector.onTouchEvent(e);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// With no listener set, false is returned so the press is not reported as handled.
		return (mOnGestureListener != null) ? mOnGestureListener.onDown(e) : false;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return (mOnGestureListener != null) ? mOnGestureListener.onFling(e1, e2, velocityX, velocityY) : false;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		if (mOnGestureListener != null) 
			mOnGestureListener.onLongPress(e);		
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// The listener's result is ignored and false is always returned, so a scroll is never
		// reported as handled here.
		if(mOnGestureListener != null)
			mOnGestureListener.onScroll(e1, e2, distanceX, distanceY);
		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent e) {
		if(mOnGestureListener != null)
			mOnGestureListener.onShowPress(e);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// As with scrolling, the listener's result is ignored and a tap is never reported as
		// handled here.
		if(mOnGestureListener != null) {
			mOnGestureListener.onSingleTapUp(e);
		}
		return false;
	}
	
	/**
	 * Gets whether or not long press is enabled for the gesture detector
	 * @return Whether or not long press is enabled for the gesture detector
	 */
	public boolean isLongpressEnabled() {
		return mGestureDetector.isLongpressEnabled();
	}

	/**
	 * Sets whether or not the gesture detector should allow a long press
	 * @param isLongpressEnabled Is long press allowed by the gesture detector
	 */
	public void setIsLongpressEnabled(boolean isLongpressEnabled) {
		mGestureDetector.setIsLongpressEnabled(isLongpressEnabled);
	}

	/**
	 * Gets the gesture listener
	 * @return The gesture listener
	 */
	public GestureDetector.OnGestureListener getmOnGestureListener() {
		return mOnGestureListener;
	}

	/**
	 * Sets the gesture listener
	 * @param onGestureListener The gesture listener
	 */
	public void setOnGestureListener(GestureDetector.OnGestureListener onGestureListener) {
		mOnGestureListener = onGestureListener;
	}
	
}
