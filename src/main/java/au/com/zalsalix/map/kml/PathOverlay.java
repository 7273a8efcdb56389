/*
 * Draws a Road's [longitude, latitude] pairs as one stroked path, taking the colour and width from
 * the Road unless they are unset. The paint is set up once in the constructor, and draw turns each
 * pair into a GeoPoint and projects it.
 */
package au.com.zalsalix.map.kml;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Overlay that draws the line of a Road, in the road's colour and width when they are set.
 */
public class PathOverlay extends Overlay {

	/**
	 * Blue at alpha 150 of 255, so the map stays visible under the line.
	 */
	private static final int DEFAULT_COLOR = Color.argb(150, 0, 0, 255);
	private static final int DEFAULT_WIDTH = 5;
	
	/**
	 * May be null, in which case nothing is drawn.
	 */
	private Road mRoad;
	private Paint mPaint = new Paint();

	/**
	 * Constructor for the path overlay
	 * @param road The road to draw, may be null
	 * @param mapView The map view this overlay is drawn on
	 */
	public PathOverlay(Road road, MapView mapView) {
		mRoad = road;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		if (mRoad != null) {
			// A colour of 0 counts as unset and gets the default; 0 would be fully transparent
			// anyway.
			mPaint.setColor((mRoad.color != 0) ? mRoad.color : DEFAULT_COLOR);
			// A width of 0 or less falls back to 5.
			mPaint.setStrokeWidth((mRoad.width > 0) ? mRoad.width : DEFAULT_WIDTH);
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// A line needs two points, and nothing is drawn in the shadow pass.
		if (shadow || mRoad == null || mRoad.route == null || mRoad.route.length < 2) {
			return;
		}
		Projection projection = mapView.getProjection();
		android.graphics.Point pixel = new android.graphics.Point();
		Path path = new Path();
		for (int i = 0; i < mRoad.route.length; i++) {
			// Each pair is [longitude, latitude], as RoadProvider reads it from the KML.
			GeoPoint point = new GeoPoint((int) (mRoad.route[i][1] * 1E6), (int) (mRoad.route[i][0] * 1E6));
			projection.toPixels(point, pixel);
			if (i == 0) {
				path.moveTo(pixel.x, pixel.y);
			} else {
				path.lineTo(pixel.x, pixel.y);
			}
		}
		canvas.drawPath(path, mPaint);
	}
	
}
