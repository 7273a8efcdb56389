package au.com.zalsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import au.com.zalsalix.booking.BookingInfo;
import au.com.zalsalix.booking.BookingSummary;
import au.com.zalsalix.core.HelpViewer;
import au.com.zalsalix.dao.BookingDAO;
import au.com.zalsalix.dao.DatabaseHelper;
import au.com.zalsalix.dao.FavouriteDAO;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.dao.PointOfInterestDAO;
import au.com.zalsalix.dao.RankDAO;
import au.com.zalsalix.fareestimator.FareEstimatorForm;
import au.com.zalsalix.lib.CcnFeaturePermissions;
import au.com.zalsalix.lib.Parameter;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.notification.CcnNotificationSettings;
import au.com.zalsalix.service.AuthenticationService;
import au.com.zalsalix.vo.CcnAuthentication;

/**
 * Help page, Call the taxi company, Resync static data through a browser link, Message of the day
 * and Estimate a fare, against the booking-service stand-in, each from the screen the user starts
 * from.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {
	private static final String MOTD = "Welcome to the test booking service.";
	private final Context mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// The app's singletons outlive a test's app data; a new install starts without them.
		for (Class<?> c : new Class<?>[] {ParameterDAO.class, BookingDAO.class, FavouriteDAO.class, LocationDAO.class,
				PointOfInterestDAO.class, RankDAO.class, CcnNotificationSettings.class, CcnFeaturePermissions.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		AppHost.startService();
	}

	@After
	public void tearDown() {
		AppHost.stopService();
	}

	/** MainMenu > Tools > Help opens HelpViewer on the app_helper_url page. */
	@Test
	public void helpPageLoadsHelperUrl() throws Exception {
		Activity tools = open(startLoggedIn(), R.id.toolsCell);
		Activity help = open(tools, R.id.helpCell);
		assertTrue(help instanceof HelpViewer);
		assertEquals("HELP", ((TextView) help.findViewById(R.id.headerTitle)).getText().toString());
		WebView page = (WebView) help.findViewById(R.id.genericWebView);
		assertEquals("http://localhost:" + AppHost.SERVICE_PORT + "/help.html", shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * MainMenu > Call (shown with telephony and a region number) calls the active region's number;
	 * after a city change the menu calls the new city's number.
	 */
	@Test
	public void callTheTaxiCompany() throws Exception {
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		startLoggedIn();
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class, new Intent()).setup();
		MainMenu menu = controller.get();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.makeCallCell).getVisibility());
		assertEquals(Uri.parse("tel:02 5550 1000"), call(menu));

		Utilities.setActiveRegion(mApp, LocationDAO.getInstance(mApp).getRegion(2));
		controller.pause().resume();
		assertEquals(Uri.parse("tel:02 5550 2000"), call(menu));
	}

	/**
	 * A cabapp.example link to /resync.do syncs the static data and goes on as the start does (and,
	 * when the service refuses the stored password, resets the details and opens MyDetails); any
	 * other link says it is not supported and closes.
	 */
	@Test
	public void resyncLinkAndWrongLink() throws Exception {
		startLoggedIn();
		ParameterDAO.getInstance(mApp).deleteParameter("message_of_the_day");

		Activity splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://cabapp.example/resync.do")));
		assertTrue(AppHost.settle(splash));
		assertNull(AppHost.userDialog());
		assertTrue(AppHost.follow(splash) instanceof MainMenu);
		assertEquals(MOTD, message());
		assertEquals(MOTD, ParameterDAO.getInstance(mApp).getParameterValue("message_of_the_day"));
		AppHost.press(AlertDialog.BUTTON_POSITIVE);

		CcnAuthentication stored = new CcnAuthentication(mApp);
		stored.encryptPassword("not the password");
		stored.saveLocally();
		splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://cabapp.example/resync.do")));
		assertTrue(AppHost.settle(splash));
		assertTrue(message(), message().endsWith("(12)"));
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", new CcnAuthentication(mApp).emailAddress);
		assertTrue(AppHost.follow(splash) instanceof MyDetails);

		splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://cabapp.example/book.do?id=1")));
		assertEquals("This feature is not supported in this version of " + mApp.getString(R.string.app_name)
				+ ", please download the latest version from Google Play or Samsung Apps", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** MainMenu shows the synced message of the day; an empty one shows nothing. */
	@Test
	public void messageOfTheDay() throws Exception {
		startLoggedIn();
		AppHost.launch(MainMenu.class, new Intent());
		assertEquals(MOTD, message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);

		ParameterDAO.getInstance(mApp).saveParameter(new Parameter("message_of_the_day", ""));
		AppHost.launch(MainMenu.class, new Intent());
		assertNull(AppHost.userDialog());
	}

	/**
	 * Tools > Fare Estimate (shown when can_estimate_fair is set): pickup and destination by
	 * suburb, street and number; an estimate for now and one for later; the picker's Back goes
	 * back to now; the offer to book opens the booking form, which books the trip.
	 */
	@Test
	public void estimateAFareNowAndLaterThenBook() throws Exception {
		Activity menu = startLoggedIn();
		ParameterDAO.getInstance(mApp).saveParameter(new Parameter("can_estimate_fair", "false"));
		CcnFeaturePermissions.getInstance(mApp).loadPermissions();
		assertEquals(View.GONE, AppHost.launch(ToolsMenu.class, new Intent()).findViewById(R.id.fareEstimatorCell).getVisibility());
		ParameterDAO.getInstance(mApp).saveParameter(new Parameter("can_estimate_fair", "true"));
		CcnFeaturePermissions.getInstance(mApp).loadPermissions();

		Activity form = open(open(menu, R.id.toolsCell), R.id.fareEstimatorCell);
		assertTrue(form instanceof FareEstimatorForm);
		address(form, R.id.puAddressCell, "Sydney", "George St", "1");
		address(form, R.id.destAddressCell, "Surry Hills", "Crown St", "10");
		assertEquals("1 George St Sydney", text(form, R.id.puAddressLabel));
		assertEquals("10 Crown St Surry Hills", text(form, R.id.destAddressLabel));
		String trip = "\nfor  1 George St Sydney\nto 10 Crown St Surry Hills\n\nDo you wish to make a booking?";
		String answer = estimate(form);
		assertTrue(answer, answer.matches("The fare estimate is \\$\\d+" + trip.replace("?", "\\?")));
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);

		form.findViewById(R.id.radioLater).performClick();
		Activity picker = AppHost.follow(form);
		picker.findViewById(R.id.forwardButton).performClick();
		result(form, picker);
		assertTrue(text(form, R.id.puDateTimeLabel), text(form, R.id.puDateTimeLabel).matches("\\d\\d/\\d\\d/\\d{4} \\d+:\\d\\d[AP]M"));
		answer = estimate(form);
		assertTrue(answer, answer.matches("The fare estimate is \\$\\d+" + trip.replace("?", "\\?")));
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);

		form.findViewById(R.id.puDateTimeCell).performClick();
		picker = AppHost.follow(form);
		picker.findViewById(R.id.backButton).performClick();
		result(form, picker);
		assertEquals("ASAP", text(form, R.id.puDateTimeLabel));
		estimate(form);
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		Activity booking = AppHost.follow(form);
		assertTrue(booking instanceof BookingInfo);
		assertEquals("1 George St Sydney", text(booking, R.id.puAddressLabel));
		booking.findViewById(R.id.forwardButton).performClick();
		assertEquals("Book a Taxi?", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppHost.settle(booking));
		assertEquals("Your Taxi is Booked", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(BookingSummary.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------ helpers

	private static String message() {
		AlertDialog dialog = AppHost.userDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A new install with valid details (registered at the stand-in through the app's own classes)
	 * started up to MainMenu, declining push; returns MainMenu with its message of the day shown.
	 */
	private Activity startLoggedIn() throws Exception {
		new DatabaseHelper(mApp).createDatabase();
		CcnAuthentication auth = new CcnAuthentication(mApp);
		auth.contactName = "Bob Example";
		auth.phoneNumber = "0411 222 333";
		auth.emailAddress = "bob@example.com";
		auth.encryptPassword("bobs password");
		assertEquals(0, AuthenticationService.getInstance(mApp).saveUserDetails(auth).errorCode);
		Activity splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		AppHost.settle(splash);
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(AppHost.settle(splash));
		Activity menu = AppHost.follow(splash);
		assertTrue(menu instanceof MainMenu);
		assertEquals(MOTD, message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		return menu;
	}

	/** Taps a row and returns the screen it opens. */
	private static Activity open(Activity from, int row) {
		from.findViewById(row).performClick();
		return AppHost.follow(from);
	}

	/** Taps MainMenu's call row and returns the number the started call dials. */
	private static Uri call(Activity menu) {
		menu.findViewById(R.id.makeCallCell).performClick();
		Intent call = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData();
	}

	/** Picks an address on the fare estimator: suburb, then street from lists, then the number. */
	private static void address(Activity form, int row, String suburb, String street, String number) {
		form.findViewById(row).performClick();
		pick(form, suburb);
		pick(form, street);
		Activity numberScreen = AppHost.follow(form);
		((EditText) numberScreen.findViewById(R.id.street_number)).setText(number);
		numberScreen.findViewById(R.id.forwardButton).performClick();
		result(form, numberScreen);
	}

	/** Follows the list the form opened, taps the row with the text, and hands the choice back. */
	private static void pick(Activity form, String item) {
		ListActivity list = (ListActivity) AppHost.follow(form);
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (item.equals(rows.getAdapter().getItem(i).toString())) {
				shadowOf(rows).performItemClick(i);
				break;
			}
		}
		result(form, list);
	}

	/** Hands a finished screen's result back to the form that started it. */
	private static void result(Activity form, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(form).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Presses the form's estimate button and waits for the answer; returns its message. */
	private static String estimate(Activity form) {
		form.findViewById(R.id.forwardButton).performClick();
		assertTrue(AppHost.settle(form));
		return message();
	}
}
