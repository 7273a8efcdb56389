// Stand-in for the Google Maps v1 MapView: a small working replacement written from this app's callers.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps a centre and zoom, draws its overlays on a plain background and
 * hands touches and taps to them. Child views placed with MapView.LayoutParams follow their
 * GeoPoint. Attributes from XML (such as android:apiKey) are ignored.
 */
public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int TILE_SIZE = 256;
	private static final int BACKGROUND_COLOR = 0xFFEDEAE2;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private final GestureDetector mGestureDetector;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return dispatchTap(mProjection.fromPixels((int) e.getX(), (int) e.getY()));
			}
		});
	}

	/**
	 * No zoom controls are drawn by this stand-in.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * No zoom controls are drawn by this stand-in.
	 */
	public void displayZoomControls(boolean takeFocus) {
	}

	/**
	 * The view's own overlay list; changes to it show on the next draw.
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	GeoPoint getCenter() {
		return mCenter;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		requestLayout();
		invalidate();
	}

	int setZoom(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
		return mZoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MAX_ZOOM;
		GeoPoint north = new GeoPoint(mCenter.getLatitudeE6() + latSpanE6 / 2, 0);
		GeoPoint south = new GeoPoint(mCenter.getLatitudeE6() - latSpanE6 / 2, 0);
		while (zoom > MIN_ZOOM) {
			double worldSize = worldSize(zoom);
			double width = lonSpanE6 / 1E6 / 360.0 * worldSize;
			double height = Projection.worldY(south, worldSize) - Projection.worldY(north, worldSize);
			if (width <= viewWidth() && height <= viewHeight()) {
				break;
			}
			zoom--;
		}
		setZoom(zoom);
	}

	double worldSize() {
		return worldSize(mZoom);
	}

	private static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	/**
	 * The width used by the projection; a view not yet laid out counts as one tile wide.
	 */
	int viewWidth() {
		return getWidth() > 0 ? getWidth() : TILE_SIZE;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : TILE_SIZE;
	}

	private boolean dispatchTap(GeoPoint point) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(point, this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Children with MapView.LayoutParams are placed with their bottom centre offsetY pixels above
	 * their point; other children sit at the top left.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pixel = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
				mProjection.toPixels(((LayoutParams) params).point, pixel);
				left = pixel.x - width / 2;
				top = pixel.y - ((LayoutParams) params).offsetY - height;
			}
			child.layout(left, top, left + width, top + height);
		}
	}

	/**
	 * Layout parameters that pin a child view to a GeoPoint.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public GeoPoint point;
		public int offsetY;

		/**
		 * The fourth argument is taken as a vertical pixel offset here, unlike Maps v1, where the
		 * four-argument constructor's last argument is the alignment constant.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int offsetY) {
			super(width, height);
			this.point = point;
			this.offsetY = offsetY;
		}
	}
}
