/*
 * Draws a Route's points as one stroked path in the colour given to the constructor; the paint is
 * set up once and reused on every draw.
 */
package au.com.zalsalix.map.gson;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Overlay that draws the line of a Route in one colour.
 */
public class RouteOverlay extends Overlay {

	private Route mRoute;
	private Paint mPaint = new Paint();

	/**
	 * Constructor for the route overlay
	 * @param route The route to draw
	 * @param color The colour of the line
	 */
	public RouteOverlay(Route route, int color) {
		mRoute = route;
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(5);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// A line needs two points, and nothing is drawn in the shadow pass.
		if (shadow || mRoute == null || mRoute.getPoints().size() < 2) {
			return;
		}
		// Points are projected on every draw, so the line follows panning and zooming.
		Projection projection = mapView.getProjection();
		// One Point is reused for each projection; its values are copied into the path at once.
		Point pixel = new Point();
		Path path = new Path();
		for (int i = 0; i < mRoute.getPoints().size(); i++) {
			projection.toPixels(mRoute.getPoints().get(i), pixel);
			// For three points the path gets one moveTo and two lineTo calls, giving two joined
			// strokes.
			if (i == 0) {
				path.moveTo(pixel.x, pixel.y);
			} else {
				path.lineTo(pixel.x, pixel.y);
			}
		}
		canvas.drawPath(path, mPaint);
	}
	
}
