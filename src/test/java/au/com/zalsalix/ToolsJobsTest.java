/*
 * Tests the tool jobs by walking the screens a user would, starting from a logged-in MainMenu that
 * startLoggedIn builds. That means a new database, details registered at BookingServiceStub, and
 * Splash run with push declined. Each test clears singletons and starts a fresh stub first.
 * Screens are opened with open and answered with answer and address from AppHost, so each child
 * screen's result goes back to the form that started it.
 */
package au.com.zalsalix;

import static au.com.zalsalix.AppHost.address;
import static au.com.zalsalix.AppHost.answer;
import static au.com.zalsalix.AppHost.message;
import static au.com.zalsalix.AppHost.open;
import static au.com.zalsalix.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import au.com.zalsalix.booking.BookingInfo;
import au.com.zalsalix.booking.BookingSummary;
import au.com.zalsalix.core.HelpViewer;
import au.com.zalsalix.dao.DatabaseHelper;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.fareestimator.FareEstimatorForm;
import au.com.zalsalix.lib.CcnFeaturePermissions;
import au.com.zalsalix.lib.Parameter;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnAuthentication;

/**
 * Help page, Call the taxi company, Resync static data through a browser link, Message of the day
 * and Estimate a fare, against the booking-service stand-in, each from the screen the user starts
 * from.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {
	/**
	 * The message of the day the stub's sync delivers; it is checked both as MainMenu's dialog and
	 * as the stored parameter.
	 */
	private static final String MOTD = "Welcome to the test booking service.";
	private final Context mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.resetSingletons();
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
		// The help page address points at localhost on SERVICE_PORT, so the page comes from the
		// stub.
		assertEquals("http://localhost:" + AppHost.SERVICE_PORT + "/help.html", shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * MainMenu > Call (shown with telephony and a region number) calls the active region's number;
	 * after a city change the menu calls the new city's number.
	 */
	@Test
	public void callTheTaxiCompany() throws Exception {
		// Telephony must be reported before MainMenu is built, because the call row's visibility
		// is checked right after setup.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		startLoggedIn();
		// A controller is kept, not just the activity, so the same MainMenu can be paused and
		// resumed after the region changes.
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class, new Intent()).setup();
		MainMenu menu = controller.get();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.makeCallCell).getVisibility());
		assertEquals(Uri.parse("tel:02 5550 1000"), call(menu));

		Utilities.setActiveRegion(mApp, LocationDAO.getInstance(mApp).getRegion(2));
		// Pause then resume is what makes the menu pick up the new region's number, which the
		// second call shows.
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
		// Removing the stored message first shows that the resync link stores it again.
		ParameterDAO.getInstance(mApp).deleteParameter("message_of_the_day");

		Activity splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://cabapp.example/resync.do")));
		assertTrue(AppHost.settle(splash));
		// With the resync link, Splash asks nothing and goes straight on to MainMenu.
		assertNull(AppHost.userDialog());
		assertTrue(AppHost.follow(splash) instanceof MainMenu);
		assertEquals(MOTD, message());
		assertEquals(MOTD, ParameterDAO.getInstance(mApp).getParameterValue("message_of_the_day"));
		AppHost.press(AlertDialog.BUTTON_POSITIVE);

		CcnAuthentication stored = new CcnAuthentication(mApp);
		// Only the stored password changes; the stub still holds the registered one, so this
		// resync gets 12 and resets the details.
		stored.encryptPassword("not the password");
		stored.saveLocally();
		splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://cabapp.example/resync.do")));
		assertTrue(AppHost.settle(splash));
		assertTrue(message(), message().endsWith("(12)"));
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", new CcnAuthentication(mApp).emailAddress);
		assertTrue(AppHost.follow(splash) instanceof MyDetails);

		// Any other path on the same host shows the not-supported message and finishes without
		// starting anything.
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

		// An empty value, not a missing one, is enough for MainMenu to show no dialog.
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
		// loadPermissions is called after each change so CcnFeaturePermissions reads the new
		// can_estimate_fair value before the tools screen is built.
		CcnFeaturePermissions.getInstance(mApp).loadPermissions();
		// ToolsMenu is launched on its own here only to read the row's visibility while the
		// feature is off.
		assertEquals(View.GONE, AppHost.launch(ToolsMenu.class, new Intent()).findViewById(R.id.fareEstimatorCell).getVisibility());
		ParameterDAO.getInstance(mApp).saveParameter(new Parameter("can_estimate_fair", "true"));
		CcnFeaturePermissions.getInstance(mApp).loadPermissions();

		Activity form = open(open(menu, R.id.toolsCell), R.id.fareEstimatorCell);
		assertTrue(form instanceof FareEstimatorForm);
		address(form, R.id.puAddressCell, "Sydney", "George St", "1");
		address(form, R.id.destAddressCell, "Surry Hills", "Crown St", "10");
		// Address labels read number, street, then suburb.
		assertEquals("1 George St Sydney", text(form, R.id.puAddressLabel));
		assertEquals("10 Crown St Surry Hills", text(form, R.id.destAddressLabel));
		// Expected end of the estimate message, including the two spaces after "for".
		String trip = "\nfor  1 George St Sydney\nto 10 Crown St Surry Hills\n\nDo you wish to make a booking?";
		String answer = estimate(form);
		// The question mark is escaped so the regular expression matches it literally; the fare
		// can be any whole number of dollars.
		assertTrue(answer, answer.matches("The fare estimate is \\$\\d+" + trip.replace("?", "\\?")));
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);

		form.findViewById(R.id.radioLater).performClick();
		// Later opens the date picker from the form, and forward accepts its time as shown.
		answer(form, picker -> picker.findViewById(R.id.forwardButton).performClick());
		// The label must read as two digits, two digits and four digits separated by slashes, then
		// hour:minutes followed by AM or PM.
		assertTrue(text(form, R.id.puDateTimeLabel), text(form, R.id.puDateTimeLabel).matches("\\d\\d/\\d\\d/\\d{4} \\d+:\\d\\d[AP]M"));
		answer = estimate(form);
		assertTrue(answer, answer.matches("The fare estimate is \\$\\d+" + trip.replace("?", "\\?")));
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);

		form.findViewById(R.id.puDateTimeCell).performClick();
		// Back from the picker returns the form to ASAP.
		answer(form, picker -> picker.findViewById(R.id.backButton).performClick());
		assertEquals("ASAP", text(form, R.id.puDateTimeLabel));
		estimate(form);
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Yes to the booking offer starts BookingInfo from the form, carrying the pickup address
		// over.
		Activity booking = AppHost.follow(form);
		assertTrue(booking instanceof BookingInfo);
		assertEquals("1 George St Sydney", text(booking, R.id.puAddressLabel));
		booking.findViewById(R.id.forwardButton).performClick();
		// Forward asks for confirmation before anything is sent.
		assertEquals("Book a Taxi?", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Settle waits for the booking call to reach the stub and for its answer dialog.
		assertTrue(AppHost.settle(booking));
		assertEquals("Your Taxi is Booked", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// BookingSummary is only checked by name here, not launched.
		assertEquals(BookingSummary.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * A new install with valid details (registered at the stand-in through the app's own classes)
	 * started up to MainMenu, declining push; returns MainMenu with its message of the day shown.
	 */
	private Activity startLoggedIn() throws Exception {
		// The database is created and the details registered before Splash runs, so Splash finds
		// stored, valid details.
		new DatabaseHelper(mApp).createDatabase();
		AppHost.register("bob@example.com", "Bob Example", "0411 222 333", "bobs password");
		Activity splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		// The first settle stops at the push offer; the second, after No, runs until MainMenu is
		// started.
		AppHost.settle(splash);
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(AppHost.settle(splash));
		Activity menu = AppHost.follow(splash);
		assertTrue(menu instanceof MainMenu);
		assertEquals(MOTD, message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		return menu;
	}

	/** Taps MainMenu's call row and returns the number the started call dials. */
	private static Uri call(Activity menu) {
		menu.findViewById(R.id.makeCallCell).performClick();
		// The intent is taken off the queue, so each call reads the newly started one.
		Intent call = shadowOf(menu).getNextStartedActivity();
		// Only ACTION_CALL is accepted; its data is the tel: URI that is dialled.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData();
	}

	/** Presses the form's estimate button and waits for the answer; returns its message. */
	private static String estimate(Activity form) {
		form.findViewById(R.id.forwardButton).performClick();
		// The estimate comes back from the stub in the background, so settle waits for the answer
		// dialog.
		assertTrue(AppHost.settle(form));
		return message();
	}
}
