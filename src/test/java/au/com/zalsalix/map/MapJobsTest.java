/*
 * Exercises the app's map screens under Robolectric with native graphics: booking from the map,
 * finding the nearest rank and tracking a car. It also checks directly the private rank choice,
 * the car range check, reverse geocoding and the directions parser. GPS fixes are pushed through
 * the shadow LocationManager. Geocoder answers come from DeviceGeocoder's static place table,
 * which each test fills and setUp clears. Private fields and methods are reached by reflection so
 * their rules can be checked without the UI. Taps are sent as real MotionEvents at projected map
 * pixels, so marker and balloon hits go through the map's own touch handling.
 */
package au.com.zalsalix.map;

import static au.com.zalsalix.AppHost.message;
import static au.com.zalsalix.AppHost.open;
import static au.com.zalsalix.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import au.com.zalsalix.AppHost;
import au.com.zalsalix.DeviceGeocoder;
import au.com.zalsalix.MainMenu;
import au.com.zalsalix.R;
import au.com.zalsalix.booking.BookingSummary;
import au.com.zalsalix.booking.CarLocationMapGson;
import au.com.zalsalix.core.GpsPlotter;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.lib.CcnAddress;
import au.com.zalsalix.lib.GoogleStandardAddress;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.map.gson.GoogleParser;
import au.com.zalsalix.map.gson.Route;
import au.com.zalsalix.map.gson.RouteOverlay;
import au.com.zalsalix.map.gson.RouteProvider;
import au.com.zalsalix.ranks.RankMap;
import au.com.zalsalix.ranks.RankMapGson;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnContact;
import au.com.zalsalix.vo.CcnLocation;
import au.com.zalsalix.vo.CcnRank;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The map jobs as the app joins them, against the booking-service stand-in (which also answers the
 * directions), with GPS fixes and geocoder answers given as the device would; then the rules they
 * rest on. Saves target/map-booking.png, target/rank-map.png and target/car-map.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceGeocoder.class)
public class MapJobsTest {

	/**
	 * Application context set in setUp and used for the DAOs, services and system services.
	 */
	private Application mApp;

	/** A fresh install as Splash and MyDetails leave it: synced, registered, synced again; GPS on. */
	@Before
	public void setUp() throws Exception {
		AppHost.startService();
		AppHost.resetSingletons();
		mApp = RuntimeEnvironment.getApplication();
		AppHost.install();
		AppHost.register("maps@example.com", "Map Tester", "0255501234", "secret");
		AppHost.sync();
		// Declares the location feature present so the map screens go on to ask for fixes.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		// sPlaces is static, so places added by an earlier test are dropped here.
		DeviceGeocoder.sPlaces.clear();
	}

	@After
	public void tearDown() {
		AppHost.stopService();
	}

	@Test
	public void bookFromTheMap() throws Exception {
		// Each entry gives the address text, latitude and longitude, then the number, street and
		// suburb of the result.
		DeviceGeocoder.add("455 George Street, Sydney", -33.8731, 151.2070, "455", "George Street", "Sydney");
		DeviceGeocoder.add("12 Pitt Street, Sydney", -33.8722, 151.2082, "12", "Pitt Street", "Sydney");
		Activity bookings = open(AppHost.launch(MainMenu.class, new Intent()), R.id.bookingsCell);
		Activity map = open(bookings, R.id.mapBookingCell);

		// A fix accurate only to 60 m is not taken, and the map offers Retry.
		fix(-33.8731, 151.2070, 60);
		assertTrue(AppHost.describe(map), AppHost.describe(map).startsWith("Dialog: Unable To Locate / Unable To Locate [Retry]"));
		// 20 s before Retry plus 11 s after it makes 31 s since the first attempt began, past its
		// 30 s watchdog, yet no dialog appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// The first attempt's 30 s watchdog does not cut the retry short.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertNull(AppHost.userDialog());
		// An 8 m fix is taken, and its reverse geocode fills the header.
		fix(-33.8731, 151.2070, 8);
		assertTrue(AppHost.runUntil(() -> text(map, R.id.headerTitle).equals("455 George St SYDNEY"), 5000));

		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		// GeoPoint takes microdegrees, so -33.8722 becomes -33872200.
		GeoPoint pitt = new GeoPoint(-33872200, 151208200);
		Point p = mapView.getProjection().toPixels(pitt, null);
		// The touch is held for a second between down and up, and the header then shows the
		// address of the tapped point.
		tap(mapView, p.x, p.y, Duration.ofSeconds(1));
		assertTrue(AppHost.runUntil(() -> text(map, R.id.headerTitle).equals("12 Pitt St SYDNEY"), 5000));

		// The marker now at that point opens a balloon whose header, street and suburb lines end
		// the screen's description.
		View balloon = tapMarker(mapView, pitt);
		assertTrue(AppHost.describe(map).endsWith("12 Pitt St SYDNEY\n  12 Pitt St\n  Sydney\n"));
		AppHost.savePng(map, "target/map-booking.png");
		View book = balloon.findViewById(R.id.disclosure_img_button);
		// The balloon's disclosure button finishes the map and starts the booking form.
		tap(book, book.getWidth() / 2, book.getHeight() / 2, Duration.ZERO);
		assertTrue(map.isFinishing());
		Activity form = AppHost.follow(map);
		// follow has already taken the started intent, so an empty queue shows that only one form
		// was started.
		assertNull(shadowOf(map).getNextStartedActivity()); // one form for one tap
		assertTrue(AppHost.describe(form), AppHost.describe(form).contains("Pick Up\n  12 Pitt St Sydney\n"));
	}

	@Test
	public void findTheNearestRank() throws Exception {
		// Between the ranks QVB York St (-33.8718) and Central Station Eddy Ave (-33.8832), nearer QVB.
		DeviceGeocoder.add("600 George Street, Sydney", -33.8760, 151.2066, "600", "George Street", "Sydney");
		// MainMenu > Tools > Ranks opens the rank map.
		Activity tools = open(AppHost.launch(MainMenu.class, new Intent()), R.id.toolsCell);
		Activity map = open(tools, R.id.ranksCell);
		fix(-33.8760, 151.2066, 60);
		// A 60 m fix is not taken here either.
		assertEquals("Unable To Locate", message());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// The first attempt's 30 s timeout does not cut the retry short.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertNull(AppHost.userDialog());
		// A provider's status change may come without extras.
		Field plotter = RankMap.class.getDeclaredField("mPlotter");
		Field listener = GpsPlotter.class.getDeclaredField("mPlotterListener");
		plotter.setAccessible(true);
		listener.setAccessible(true);
		((LocationListener) listener.get(plotter.get(map))).onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		fix(-33.8760, 151.2066, 5);
		// The distance text appears only after the route has been fetched; idle then runs the
		// remaining posted updates.
		assertTrue(AppHost.runUntil(() -> text(map, R.id.distanceView).length() > 0, 5000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("QVB York St", text(map, R.id.rankNameView));
		// Whole metres and whole minutes, with min or mins.
		assertTrue(text(map, R.id.distanceView), text(map, R.id.distanceView).matches("Distance: \\d+ m \\(about \\d+ mins?\\)"));
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		// hasRoute is true only once a RouteOverlay has been added to the map.
		assertTrue(hasRoute(mapView));
		// The marker at the fix position shows the geocoded street and suburb in its balloon.
		tapMarker(mapView, new GeoPoint(-33876000, 151206600));
		assertTrue(AppHost.describe(map).endsWith("\n  600 George St\n  Sydney\n"));
		AppHost.savePng(map, "target/rank-map.png");
	}

	@Test
	public void trackTheCar() throws Exception {
		DeviceGeocoder.add("12 Pitt St, Sydney, Sydney", -33.8690, 151.2085, "12", "Pitt Street", "Sydney");
		// The geocoder places this pickup 8.5 km from where the booking service has it, so from its car.
		DeviceGeocoder.add("455 George St, Sydney, Sydney", -33.9500, 151.2070, "455", "George Street", "Sydney");

		// Pickup near where the car is, so the summary itself starts the car map.
		Activity summary = assignedSummary(1002, "12");
		Intent started = shadowOf(summary).getNextStartedActivity();
		// The summary started the car map and nothing else.
		assertEquals(CarLocationMapGson.class.getName(), started.getComponent().getClassName());
		Activity map = AppHost.launch(CarLocationMapGson.class, started);
		assertTrue(AppHost.runUntil(() -> map.findViewById(R.id.distanceView).isShown(), 5000));
		// The booking extra carries the car number and position used for the marker.
		CcnBooking booking = (CcnBooking) started.getSerializableExtra(mApp.getString(R.string.serializable_booking));
		assertEquals("Taxi " + booking.carNumber, text(map, R.id.carView));
		assertTrue(text(map, R.id.distanceView), text(map, R.id.distanceView).matches("Distance: \\d+ m \\(about \\d+ mins?\\)"));
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		assertTrue(hasRoute(mapView));
		View balloon = tapMarker(mapView, booking.getCarGeoPoint());
		// The car's balloon shows its number and a refresh prompt.
		assertTrue(AppHost.describe(map).endsWith("\n  Car # " + booking.carNumber + "\n  Tap To Refresh\n"));
		AppHost.savePng(map, "target/car-map.png");

		// Tapping the car's balloon asks again; the car has picked up, so the map returns the booking.
		tap(balloon, balloon.getWidth() / 3, balloon.getHeight() / 2, Duration.ZERO);
		assertTrue(AppHost.runUntil(map::isFinishing, 5000));
		// The map finishes with result code 8, and once receiveResult hands it back the summary
		// shows the picked-up status.
		assertEquals(8, shadowOf(map).getResultCode());
		AppHost.receiveResult(summary, map);
		assertEquals("Picked Up Booked Passenger", text(summary, R.id.statusLabel));

		// This pickup geocodes far from the car, so the summary shows the acceptance but starts no
		// map.
		Activity far = assignedSummary(1001, "455");
		assertTrue(text(far, R.id.statusLabel).startsWith("Accepted By Car # "));
		assertNull(shadowOf(far).getNextStartedActivity());
	}

	/** A car map whose pickup lookup stalls times out and offers to go back. */
	@Test
	public void stalledCarMapTimesOut() throws Exception {
		DeviceGeocoder.add("12 Pitt St, Sydney, Sydney", -33.8690, 151.2085, "12", "Pitt Street", "Sydney");
		Intent started = shadowOf(assignedSummary(1002, "12")).getNextStartedActivity();
		// AsyncTasks are queued but never run, so the pickup lookup never completes.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		try {
			Activity map = AppHost.launch(CarLocationMapGson.class, started);
			// 31 s passes the map's 30 s timeout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
			assertEquals("Tap OK To Go Back", message());
			AppHost.press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(map.isFinishing());
		} finally {
			// Restored in finally, so a failed assertion cannot leave the paused executor in place
			// for later tests.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	public void closestRankIsTheNearestActiveRankOfTheRegion() throws Exception {
		RankMapGson map = AppHost.launch(RankMapGson.class, new Intent());
		// Three pickup positions, each paired with the rank expected in the array below.
		double[][] positions = {{-33.8678, 151.1952}, {-33.8658, 151.2062}, {-32.9250, 151.7620}};
		String[] expected = {"The Star",
				"QVB York St", // at Old Wynyard, which is not active
				"Bondi Beach"}; // at a Newcastle rank while Sydney is the region
		// getmClosestRank uses mPuPoint and leaves its choice in mClosestRank, so both are reached
		// by reflection for each position.
		Method closest = RankMap.class.getDeclaredMethod("getmClosestRank");
		closest.setAccessible(true);
		for (int i = 0; i < positions.length; i++) {
			// parseGeoPoint turns degrees into the map's GeoPoint.
			field(RankMap.class, "mPuPoint").set(map, Utilities.parseGeoPoint(positions[i][0], positions[i][1]));
			closest.invoke(map);
			assertEquals(expected[i], ((CcnRank) field(RankMap.class, "mClosestRank").get(map)).rankName);
		}
	}

	@Test
	public void carIsInRangeOnlyWithinTheRangeOfTheGeocodedPickup() throws Exception {
		CcnBooking booking = booking(1002, "12");
		booking.isTerminated = true;
		BookingSummary summary = AppHost.launch(BookingSummary.class,
				new Intent().putExtra(mApp.getString(R.string.serializable_booking), booking));
		// The car position is changed on the booking held in the summary's mBooking field.
		CcnBooking shown = (CcnBooking) field(BookingSummary.class, "mBooking").get(summary);
		Method inRange = BookingSummary.class.getDeclaredMethod("checkRange");
		inRange.setAccessible(true);
		DeviceGeocoder.add("12 Pitt St, Sydney, Sydney", -33.8690, 151.2085, "12", "Pitt Street", "Sydney");
		shown.carLongitude = 151.2085;
		// One degree of latitude is about 111.195 km, so 4.9 / 111.195 puts the car about 4.9 km
		// north of the geocoded pickup, inside the range, and 5.1 km puts it outside.
		shown.carLatitude = -33.8690 + 4.9 / 111.195; // car_location_range is 5 km
		assertEquals(true, inRange.invoke(summary));
		shown.carLatitude = -33.8690 + 5.1 / 111.195;
		assertEquals(false, inRange.invoke(summary));
		// A latitude of zero counts as no car position and gives false.
		shown.carLatitude = 0; // car position unknown
		assertEquals(false, inRange.invoke(summary));
		shown.carLatitude = -33.8690;
		// Without a geocoder answer the pickup has no position, so the check is false even with
		// the car on it.
		DeviceGeocoder.sPlaces.clear(); // pickup not found
		assertEquals(false, inRange.invoke(summary));
	}

	@Test
	public void reverseGeocoderMatchesTheStoredSuburbAndStreet() {
		DeviceGeocoder.add("455 George Street", -33.8731, 151.2070, "455", "George Street", "Sydney");
		DeviceGeocoder.add("Pitt Street", -33.8690, 151.2085, "Pitt Street", "Pitt Street", "Sydney CBD");
		DeviceGeocoder.add("9 Elizabeth Street", -33.8700, 151.2110, "9", "Elizabeth Street", "Sydney");
		DeviceGeocoder.add("1 Church Street", -33.8150, 151.0030, "1", "Church Street", "Parramatta");

		// The result is matched to region 1's stored data, giving the stored street id and a
		// single standard street.
		GoogleStandardAddress a = reverse(-33.8731, 151.2070);
		assertEquals("455 George St|Sydney|1", a.googleStreetAddress + "|" + a.googleSuburbName + "|" + a.stdStreets.size());
		assertEquals(1001, a.street.streetID);
		a = reverse(-33.8690, 151.2085); // a suburb alias, and a feature name that only repeats the street
		assertEquals("Pitt St|Sydney|1", a.googleStreetAddress + "|" + a.googleSuburbName + "|" + a.stdStreets.size());
		// The feature name only repeats the street, so no number is taken from it.
		assertEquals("", a.streetNumber);
		a = reverse(-33.8700, 151.2110); // a street the suburb does not hold
		assertEquals(101, a.suburb.suburbID);
		// The suburb matches, but the street address stays empty and the street id stays 0.
		assertEquals("|0|0", a.googleStreetAddress + "|" + a.stdStreets.size() + "|" + a.street.streetID);
		a = reverse(-33.8150, 151.0030); // a suburb the region does not hold
		assertEquals("0|0", a.suburb.suburbID + "|" + a.stdStreets.size());
		a = reverse(-33.9000, 151.3000); // at sea
		// No place is found at this position, so the full address reads Address Not Found and no
		// suburb is set.
		assertEquals("Address Not Found|0", a.googleFullAddress + "|" + a.suburb.suburbID);
	}

	@Test
	public void googleParserGivesNoRouteUnlessTheStatusIsOk() {
		// %s is the origin; the destination and walking mode stay fixed.
		String url = RouteProvider.JSON_DIRECTIONS_URL + "origin=%s&destination=-33.8718,151.2063&sensor=true&mode=walking";
		// A reachable origin gives a route with a Distance description and more than one point.
		Route ok = new GoogleParser(String.format(url, "-33.876,151.2066")).parse();
		assertTrue(ok.getDiscription().startsWith("Distance: "));
		assertTrue(ok.getPoints().size() > 1);
		assertNull(new GoogleParser(String.format(url, "-33.8718,151.2063")).parse()); // ZERO_RESULTS
		assertNull(new GoogleParser(String.format(url, "here")).parse()); // INVALID_REQUEST
		assertNull(new GoogleParser(url.replace("maps.google.com", "example.com")).parse()); // HTTP error
	}

	/** Creates a booking through the app's service, then opens its summary and taps Status once, so it is Assigned. */
	private Activity assignedSummary(int streetID, String number) {
		Activity summary = AppHost.launch(BookingSummary.class,
				new Intent().putExtra(mApp.getString(R.string.serializable_booking), booking(streetID, number)));
		// Waits for the status a new booking shows before the tap.
		assertTrue(AppHost.runUntil(() -> text(summary, R.id.statusLabel).equals("Waiting For Driver To Accept"), 5000));
		// One tap on the status cell asks the service again, which now reports the booking as
		// accepted.
		summary.findViewById(R.id.statusCell).performClick();
		assertTrue(AppHost.runUntil(() -> text(summary, R.id.statusLabel).startsWith("Accepted"), 5000));
		return summary;
	}

	private CcnBooking booking(int streetID, String number) {
		// Region 1, suburb 101 and the given street, read from the stored location data.
		CcnAddress address = LocationDAO.getInstance(mApp).getSuburbStreetAddress(1, 101, streetID);
		address.streetNumber = number;
		CcnBooking booking = new CcnBooking(mApp);
		booking.puLocation = CcnLocation.fromAddress(address, (short) 1, true, "");
		booking.puLocation.numberOfPassengers = 1;
		CcnContact contact = new CcnContact(mApp);
		booking.bookerName = contact.contactName;
		booking.bookerPhoneNumber = contact.contactPhoneNumber;
		booking.puLocation.addContact(contact);
		// The booking must be accepted by the service, or the test fails here.
		assertTrue(BookingService.getInstance(mApp).makeBooking(booking).isSuccess());
		return booking;
	}

	private GoogleStandardAddress reverse(double lat, double lng) {
		// Reverse geocodes within region 1.
		return ReverseGeocoder.reverseGeocode(1, Utilities.parseGeoPoint(lat, lng), mApp);
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static boolean hasRoute(MapView mapView) {
		for (Overlay o : mapView.getOverlays()) {
			if (o instanceof RouteOverlay) return true;
		}
		return false;
	}

	/** A fix from the GPS receiver, accurate to the given metres. */
	private void fix(double lat, double lng, float accuracy) {
		// The fix is stamped with the current wall time and elapsed time; idle then runs the
		// location callbacks on the main thread.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger on the screen at (x, y) of the view, held for the given time. */
	private static void tap(View v, int x, int y, Duration hold) {
		int[] at = new int[2];
		// Events go to the root view, so the view's x and y are shifted by its position in the
		// window.
		v.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Down and up share one down time; idle after each event runs the posted work, and
			// between them it holds the touch for the given time.
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
			v.getRootView().dispatchTouchEvent(e);
			e.recycle();
			shadowOf(Looper.getMainLooper()).idleFor(hold);
		}
	}

	/** Taps the middle of the marker at point and returns the balloon it shows. */
	private static View tapMarker(MapView mapView, GeoPoint point) {
		Point p = mapView.getProjection().toPixels(point, null);
		// The tap lands 10 pixels above the projected point; the balloon is then looked up by id
		// in the map view and must exist.
		tap(mapView, p.x, p.y - 10, Duration.ZERO);
		View balloon = mapView.findViewById(R.id.balloon_main_layout);
		assertNotNull(balloon);
		return balloon;
	}
}
