/*
 * getUrl builds a KML directions URL from two GeoPoints, and getRoute feeds the KML answer to a
 * SAX handler that gathers the route line, the step placemarks and the names into a Road. The
 * handler collects into lists while parsing and copies them into the Road's arrays only at
 * endDocument, so the Road is complete only after a parse that reaches the end.
 */
package au.com.zalsalix.map.kml;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the KML directions URL between two points and reads the KML answer into a Road.
 */
public class RoadProvider {

	public final static String KML_DIRECTIONS_URL = "http://maps.google.com/maps?f=d&hl=en";

	/**
	 * Gets the KML directions URL, e.g.
	 * http://maps.google.com/maps?f=d&hl=en&saddr=-33.86,151.2&daddr=-33.87,151.21&ie=UTF8&om=0&output=kml
	 * @param from The start of the route
	 * @param to The end of the route
	 * @param walking Whether walking directions (dirflg=w) are wanted rather than driving
	 * @return The URL to read the route from
	 */
	public static String getUrl(GeoPoint from, GeoPoint to, boolean walking) {
		StringBuffer sBuf = new StringBuffer(KML_DIRECTIONS_URL);
		sBuf.append("&saddr=");
		sBuf.append(Utilities.getGeoPointLatitude(from));
		sBuf.append(',');
		sBuf.append(Utilities.getGeoPointLongitude(from));
		sBuf.append("&daddr=");
		sBuf.append(Utilities.getGeoPointLatitude(to));
		sBuf.append(',');
		sBuf.append(Utilities.getGeoPointLongitude(to));
		sBuf.append("&ie=UTF8&om=0&output=kml");
		if (walking)
			sBuf.append("&dirflg=w");
		
		LogHelper.Debug("zalsaLix", "Got url [" + sBuf.toString() + "]");
		return sBuf.toString();
	}

	/**
	 * Reads a KML route, closing the stream afterwards. The route line goes into Road.route as
	 * [longitude, latitude] pairs and its placemark's description into Road.description; the
	 * other placemarks go into Road.points.
	 * @param is The KML to read, may be null
	 * @return The road, or null when the stream is null or cannot be parsed
	 */
	public static Road getRoute(InputStream is) {
		Road road = null;
		if (is == null) {
			LogHelper.Warn("zalsaLix", "No KML stream to read a route from");
			return road;
		}
		try {
			KmlHandler handler = new KmlHandler();
			SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
			road = handler.mRoad;
		} catch (Exception ex) {
			// A parse failure leaves road null, so the caller gets no partial route.
			LogHelper.Warn("zalsaLix", ex);
		} finally {
			try {
				// The stream is closed on both paths, so the caller must not reuse it.
				is.close();
			} catch (IOException ex) {
				LogHelper.Warn("zalsaLix", ex);
			}
		}
		return road;
	}

	/**
	 * SAX handler filling a Road from the Document name and its Placemarks. A Placemark with a
	 * LineString is the route; one with a Point is a step.
	 */
	private static class KmlHandler extends DefaultHandler {

		private Road mRoad = new Road();
		private List<double[]> mRoute = new ArrayList<double[]>();
		private List<Point> mPoints = new ArrayList<Point>();
		/**
		 * Holds the text since the last start or end tag; characters can arrive in several pieces,
		 * so the text is gathered here and read in endElement.
		 */
		private StringBuilder mText = new StringBuilder();
		
		/**
		 * The placemark being read, or null outside any Placemark; name and description elements
		 * go to it while it is set.
		 */
		private Point mPlacemark = null;
		private boolean mInLineString = false;
		private boolean mInPoint = false;
		/**
		 * These two flags are set when the current Placemark contained a LineString or a Point,
		 * and read when the Placemark ends.
		 */
		private boolean mIsRoute = false;
		private boolean mIsPoint = false;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// The default factory is not namespace-aware, so localName can be empty and qName is
			// used instead.
			String tag = (localName.length() > 0) ? localName : qName;
			mText.setLength(0);
			if (tag.equals("Placemark")) {
				mPlacemark = new Point();
				mIsRoute = false;
				mIsPoint = false;
			} else if (tag.equals("LineString")) {
				mInLineString = true;
			} else if (tag.equals("Point")) {
				mInPoint = true;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			mText.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String tag = (localName.length() > 0) ? localName : qName;
			String text = mText.toString().trim();
			mText.setLength(0);
			if (tag.equals("name")) {
				// A name outside any placemark goes to the Road, and only the first such name is
				// kept.
				if (mPlacemark != null)
					mPlacemark.name = text;
				else if (mRoad.name == null)
					mRoad.name = text;
			} else if (tag.equals("description")) {
				if (mPlacemark != null)
					mPlacemark.description = text;
			} else if (tag.equals("coordinates")) {
				if (mInLineString) {
					// Tuples are "lon,lat[,alt]" separated by white space.
					for (String tuple : text.split("\\s+")) {
						String[] values = tuple.split(",");
						if (values.length >= 2)
							mRoute.add(new double[] { Double.parseDouble(values[0]), Double.parseDouble(values[1]) });
					}
				} else if (mInPoint && mPlacemark != null) {
					// A value without a comma throws on values[1], which makes getRoute return
					// null.
					String[] values = text.split(",");
					mPlacemark.longitude = Double.parseDouble(values[0]);
					mPlacemark.latitude = Double.parseDouble(values[1]);
				}
			} else if (tag.equals("LineString")) {
				mInLineString = false;
				// Set at the end of the LineString so that the end of the enclosing Placemark
				// knows it held the route.
				mIsRoute = true;
			} else if (tag.equals("Point")) {
				mInPoint = false;
				mIsPoint = true;
			} else if (tag.equals("Placemark")) {
				// If several placemarks hold a LineString, the last one's description wins, while
				// all of their coordinates go into one route list.
				if (mIsRoute)
					mRoad.description = mPlacemark.description;
				else if (mIsPoint)
					mPoints.add(mPlacemark);
				// Cleared so that names and descriptions after this placemark no longer go to it.
				mPlacemark = null;
			}
		}

		@Override
		public void endDocument() {
			// The lists become arrays only here; an empty route list gives a zero-length array,
			// which PathOverlay skips.
			mRoad.route = mRoute.toArray(new double[mRoute.size()][]);
			mRoad.points = mPoints.toArray(new Point[mPoints.size()]);
		}
	}
	
}
