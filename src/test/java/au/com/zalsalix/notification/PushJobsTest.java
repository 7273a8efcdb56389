/*
 * Runs start-up, MyDetails with its advanced settings, and the push receiver under Robolectric. It
 * reads the service's stored token by reflection to see which registrations reached it. Each test
 * resets singletons and starts the service; most then log in and run Splash through start, which
 * answers the push offer and follows start-up to its next screen. Push messages go out as ordered
 * RECEIVE broadcasts whose extras mirror GCM's, and the notifications they raise are read back
 * from the shadow NotificationManager. Two tests pause background tasks so that timeouts fire
 * before the work runs.
 */
package au.com.zalsalix.notification;

import static au.com.zalsalix.AppHost.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import au.com.zalsalix.AppHost;
import au.com.zalsalix.MainMenu;
import au.com.zalsalix.MyDetails;
import au.com.zalsalix.R;
import au.com.zalsalix.Splash;
import au.com.zalsalix.booking.BookingSummary;
import au.com.zalsalix.core.AdvancedSettings;
import au.com.zalsalix.dao.BookingDAO;
import au.com.zalsalix.dao.DatabaseHelper;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;

import stub.booking.BookingServiceStub;

/**
 * Opt in to push notifications, Advanced settings and Push notification on a booking's status,
 * against the booking-service stand-in and the GCM stand-in; then the rules they rest on: the push
 * error codes, the receiver's message types, and the region switch.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	/**
	 * Dialog text shown at start while push has not yet been offered.
	 */
	private static final String OFFER = "Would you like Push Notifications for approaching taxis?";
	/**
	 * Shown followed by a newline and the error code in parentheses.
	 */
	private static final String PUSH_FAILED = "Sorry, Push notifications failed to activate, SMS will be used instead";
	/**
	 * Used both to register and as the key for the service's stored user.
	 */
	private static final String EMAIL = "bob@example.com";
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

	/**
	 * A user with details is offered push at start: No goes on without it; Yes registers with GCM
	 * and the service and goes on; the next start registers again without asking.
	 */
	@Test
	public void offerPushAnsweredNoThenYes() throws Exception {
		// A Google account is present, so registration can go ahead when asked.
		addGoogleAccount();
		login();
		// Answering No: start-up still reaches MainMenu, push stays off and the service holds no
		// token.
		assertTrue(start(AlertDialog.BUTTON_NEGATIVE) instanceof MainMenu);
		CcnNotificationSettings settings = CcnNotificationSettings.getInstance(mApp);
		assertFalse(settings.notificationsEnabled);
		assertNull(serverToken());

		// Clearing the offered flag makes the next start ask again.
		settings.setNotificationOffered(false);
		assertTrue(start(AlertDialog.BUTTON_POSITIVE) instanceof MainMenu);
		assertTrue(settings.notificationsEnabled);
		// Answering Yes stores a non-empty token locally, and the service holds the same value.
		String token = ParameterDAO.getInstance(mApp).getParameterValue("push_notification_token");
		assertFalse(token.isEmpty());
		assertEquals(token, serverToken());

		// goOn fails on any dialog, so this start asks nothing and the token stays the same.
		assertTrue(goOn(AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN))) instanceof MainMenu);
		assertEquals(token, serverToken());
	}

	/**
	 * Push errors show the SMS message and start-up goes on: without a Google account (20024)
	 * through the app, then the timeout (20021), other failure (20022), no GCM service (20023) and
	 * empty token (20025) as the registration task reports them.
	 */
	@Test
	public void pushErrorsShowSmsMessageAndGoOn() throws Exception {
		// No account and no login: the first dialog is answered Yes, and the missing account ends
		// in the 20024 message.
		Activity splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		AppHost.settle(splash);
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppHost.settle(splash));
		assertEquals(PUSH_FAILED + "\n (20024)", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// With no details stored, start-up goes on to MyDetails.
		assertTrue(AppHost.follow(splash) instanceof MyDetails);
		// The failure leaves no token and push stored as disabled.
		assertEquals("", ParameterDAO.getInstance(mApp).getParameterValue("push_notification_token"));
		assertEquals("false", ParameterDAO.getInstance(mApp).getParameterValue("push_notification_enabled"));

		for (int code : new int[] {20021, 20022, 20023, 20025}) {
			// Push is turned on again with no token before each new start.
			CcnNotificationSettings.getInstance(mApp).updatePushToken(true, null);
			splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
			assertTrue(AppHost.settle(splash));
			((Splash) splash).gcmRegistrationUpdated(new CcnError(code));
			assertEquals(PUSH_FAILED + "\n (" + code + ")", message());
			AppHost.press(AlertDialog.BUTTON_POSITIVE);
			// Each failure still moves start-up on to MyDetails.
			assertEquals(MyDetails.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * MyDetails > advanced settings: the city changes to Newcastle and status updates are turned
	 * off (unregistered at the service), then on again; the row shows the city and the state.
	 */
	@Test
	public void advancedSettingsChangeCityAndTurnPushOffAndOn() throws Exception {
		addGoogleAccount();
		login();
		start(AlertDialog.BUTTON_POSITIVE);
		Activity details = AppHost.launch(MyDetails.class, new Intent());
		// The row joins the city and the push state.
		assertEquals("City: Sydney, Status Updates: Enabled", rowText(details));

		Activity settings = openAdvancedSettings(details);
		assertEquals("Newcastle", pickCity(settings, "Newcastle"));
		((CheckBox) settings.findViewById(R.id.activateStatusUpdates)).setChecked(false);
		// Unchecking and saving unregisters, so the service no longer holds a token.
		saveSettings(details, settings);
		assertEquals("City: Newcastle, Status Updates: Disabled", rowText(details));
		assertNull(serverToken());

		settings = openAdvancedSettings(details);
		// The picked city was stored and is shown when the screen reopens.
		assertEquals("Newcastle", ((TextView) settings.findViewById(R.id.activeRegion)).getText().toString());
		((CheckBox) settings.findViewById(R.id.activateStatusUpdates)).setChecked(true);
		saveSettings(details, settings);
		assertEquals("City: Newcastle, Status Updates: Enabled", rowText(details));
		assertNotNull(serverToken());
	}

	/**
	 * The region switch: the list holds the active cities only and a city is stored only once
	 * picked; a timed-out request offers a retry of itself, so an unregistration that the
	 * service's time-out (20020) ends is retried as an unregistration.
	 */
	@Test
	public void regionSwitchAndTimedOutRequestRetry() throws Exception {
		addGoogleAccount();
		login();
		start(AlertDialog.BUTTON_POSITIVE);
		Activity details = AppHost.launch(MyDetails.class, new Intent());

		Activity settings = openAdvancedSettings(details);
		settings.findViewById(R.id.regionCell).performClick();
		// follow launches the city list; only CcnRegion items are counted, so any other rows are
		// skipped.
		ListView list = ((ListActivity) AppHost.follow(settings)).getListView();
		StringBuilder cities = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof CcnRegion) cities.append(list.getAdapter().getItem(i)).append(';');
		}
		assertEquals("Sydney;Newcastle;", cities.toString());
		// Saving without a pick leaves Sydney stored.
		saveSettings(details, settings);
		assertEquals("City: Sydney, Status Updates: Enabled", rowText(details));

		// The unregistration task is queued but not run, so the test can report the 20020 timeout
		// itself.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		settings = openAdvancedSettings(details);
		((CheckBox) settings.findViewById(R.id.activateStatusUpdates)).setChecked(false);
		settings.findViewById(R.id.forwardButton).performClick();
		((AdvancedSettings) settings).gcmRegistrationUpdated(new CcnError(20020));
		assertEquals("Request Timed Out", message());
		// 30 s before Retry plus 31 s after it makes 61 s, past the first attempt's 60 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// The first attempt's 60 s timeout does not cut the retry short.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertNull(AppHost.userDialog());
		// runAll runs the queued tasks, the retried unregistration among them; the executor is
		// restored before returnToDetails waits.
		tasks.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		returnToDetails(details, settings);
		// Push now reads Disabled and the service token is gone, so the retry ran as an
		// unregistration.
		assertEquals("City: Sydney, Status Updates: Disabled", rowText(details));
		assertNull(serverToken());
	}

	/**
	 * A booking status push posts a notification that opens the booking's summary, for a booking
	 * stored on the device and for one fetched with GetBooking; an information push posts one too.
	 */
	@Test
	public void bookingPushOpensItsSummary() throws Exception {
		login();
		start(AlertDialog.BUTTON_NEGATIVE);
		long id = book();

		// Arguments are type, booking id, title, message and badge; badge 7 becomes notification
		// id 7.
		push("3", Long.toString(id), "Taxi on its way", "Car 123 is 5 minutes away", "7");
		Notification n = notification(7);
		assertEquals("Taxi on its way|Car 123 is 5 minutes away", texts(n));
		// The notification's content intent opens BookingSummary with the pushed booking as its
		// extra.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BookingSummary.class.getName(), open.getComponent().getClassName());
		assertEquals(id, ((CcnBooking) open.getSerializableExtra(mApp.getString(R.string.serializable_booking))).bookingID);

		// With the local bookings gone, the receiver must fetch the booking from the service, and
		// it stores it on the device again.
		BookingDAO.getInstance(mApp).deleteBookings();
		push("3", Long.toString(id), "Taxi arrived", "Car 123 is outside", "8");
		open = shadowOf(notification(8).contentIntent).getSavedIntent();
		CcnBooking fetched = (CcnBooking) open.getSerializableExtra(mApp.getString(R.string.serializable_booking));
		assertEquals(id, fetched.bookingID);
		assertEquals("1 George St Sydney", fetched.puLocation.getFullAddress());
		assertEquals(id, BookingDAO.getInstance(mApp).getBooking(id).bookingID);

		// Type 2 carries no booking id, and its notification is still raised.
		push("2", null, "Service news", "Cabs run all night on New Year's Eve", "9");
		assertEquals("Service news|Cabs run all night on New Year's Eve", texts(notification(9)));
		// Three different badges give three separate notifications.
		assertEquals(3, shadowOf(notificationManager()).size());
	}

	/** A later booking's notification leaves the tap of an earlier one opening its own booking. */
	@Test
	public void eachBookingNotificationOpensItsOwnBooking() throws Exception {
		login();
		start(AlertDialog.BUTTON_NEGATIVE);
		long first = book();
		long second = book();
		push("3", Long.toString(first), "Taxi on its way", "Car 123 is 5 minutes away", "7");
		push("3", Long.toString(second), "Taxi on its way", "Car 456 is 5 minutes away", "8");
		// Sending the first notification's intent must start the first booking, so the second
		// notification has not overwritten it.
		notification(7).contentIntent.send();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(first, ((CcnBooking) open.getSerializableExtra(mApp.getString(R.string.serializable_booking))).bookingID);
	}

	/**
	 * The receiver raises notifications for message types 2 and 3 only; other or unreadable types,
	 * an error extra, a registration broadcast and a booking the service does not know raise none;
	 * the alert badge is the notification's id, so a second message with it replaces the first.
	 */
	@Test
	public void receiverMessageTypes() throws Exception {
		login();
		// Types other than 2 and 3, a non-numeric one and a missing one each raise nothing.
		for (String type : new String[] {"0", "1", "4", "x", null}) {
			push(type, "100001", "Title", "Message", "1");
		}
		// Type 2 with an error extra raises nothing.
		Intent error = gcm("com.google.android.c2dm.intent.RECEIVE", "2", null, "Title", "Message", "1").putExtra("error", "MismatchSenderId");
		deliver(error);
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "abc"));
		// A booking id the service does not know raises nothing.
		push("3", "999999", "Title", "Message", "1");
		assertEquals(0, shadowOf(notificationManager()).size());

		// The same badge twice leaves one notification showing the second message.
		push("2", null, "First", "Message", "5");
		push("2", null, "Second", "Message", "5");
		assertEquals(1, shadowOf(notificationManager()).size());
		assertEquals("Second|Message", texts(notification(5)));
	}

	// ------------------------------------------------------------------ helpers

	private void addGoogleAccount() {
		// An account of type com.google, which the push registration looks for.
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("x@gmail.com", "com.google"));
	}

	/** A new install with valid details, registered at the stand-in through the app's own classes. */
	private void login() throws Exception {
		// The database is created before register writes the user's details to it.
		new DatabaseHelper(mApp).createDatabase();
		AppHost.register(EMAIL, "Bob Example", "0411 222 333", "bobs password");
	}

	/** Starts the app, answers the push offer, and returns the screen start-up ends on. */
	private Activity start(int answer) {
		Activity splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		// settle must bring Splash to a waiting point, at which the offer dialog is showing.
		assertTrue(AppHost.settle(splash));
		assertEquals(OFFER, message());
		AppHost.press(answer);
		return goOn(splash);
	}

	/** Runs start-up on to its next screen; MainMenu's message of the day is answered. */
	private Activity goOn(Activity splash) {
		assertTrue(AppHost.settle(splash));
		// Fails with the dialog's text if start-up stopped on a dialog.
		assertNull(message(), AppHost.userDialog());
		Activity next = AppHost.follow(splash);
		// MainMenu opens with the message of the day, which is dismissed here.
		if (next instanceof MainMenu) AppHost.press(AlertDialog.BUTTON_POSITIVE);
		return next;
	}

	/** The notification token the stand-in holds for the user (read from its store). */
	private static String serverToken() throws Exception {
		// Static sStore, then its users map keyed by email, then the notificationToken field; the
		// result is null once the user is unregistered.
		Object store = field(BookingServiceStub.class, null, "sStore");
		Object user = ((Map<?, ?>) field(store.getClass(), store, "users")).get(EMAIL);
		return (String) field(user.getClass(), user, "notificationToken");
	}

	/**
	 * obj is null for a static field.
	 */
	private static Object field(Class<?> cls, Object obj, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	private static String rowText(Activity details) {
		return ((TextView) details.findViewById(R.id.labelDescription)).getText().toString();
	}

	private static Activity openAdvancedSettings(Activity details) {
		details.findViewById(R.id.advancedSettingsRow).performClick();
		// peek leaves the intent queued, so returnToDetails can later take it as the request for
		// receiveResult.
		return AppHost.launch(AdvancedSettings.class, shadowOf(details).peekNextStartedActivity());
	}

	/** Taps the city row, picks the city from the list, hands the result back; returns the city shown. */
	private static String pickCity(Activity settings, String city) {
		settings.findViewById(R.id.regionCell).performClick();
		AppHost.answer(settings, cities -> AppHost.tap(cities, city));
		return AppHost.text(settings, R.id.activeRegion);
	}

	/** Saves the settings, runs the push task, and hands AdvancedSettings' result back to MyDetails. */
	private static void saveSettings(Activity details, Activity settings) {
		settings.findViewById(R.id.forwardButton).performClick();
		returnToDetails(details, settings);
	}

	private static void returnToDetails(Activity details, Activity settings) {
		// Waits up to 30 s for settings to finish, then hands its result code and data back to
		// MyDetails.
		Intent request = shadowOf(details).getNextStartedActivity();
		assertTrue(AppHost.runUntil(settings::isFinishing, 30000));
		shadowOf(details).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
	}

	/** Books a taxi from 1 George St, Sydney through the app's booking service; returns its id. */
	private long book() {
		// Region 1, suburb 101 and street 1001 come from the stored location data; the destination
		// shares the pickup's region.
		LocationDAO locations = LocationDAO.getInstance(mApp);
		CcnBooking booking = new CcnBooking(mApp);
		booking.bookerName = "Bob Example";
		booking.bookerPhoneNumber = "0411 222 333";
		booking.puLocation.region = locations.getRegion(1);
		booking.puLocation.suburb = locations.getSuburb(1, 101);
		booking.puLocation.street = locations.getStreet(1, 101, 1001);
		booking.puLocation.streetNumber = "1";
		booking.puLocation.numberOfPassengers = 1;
		booking.destLocation.region = booking.puLocation.region;
		// errorCode 0 means the service accepted the booking; the id returned is the bookingID the
		// booking holds afterwards.
		assertEquals(0, BookingService.getInstance(mApp).makeBooking(booking).errorCode);
		return booking.bookingID;
	}

	private static Intent gcm(String action, String type, String bookingID, String title, String text, String badge) {
		// Every extra is a string, as GCM delivers them, and a null type or booking id is put as a
		// null extra.
		return new Intent(action).putExtra("MessageTypeID", type).putExtra("BookingID", bookingID)
				.putExtra("NotificationTitle", title).putExtra("NotificationMessage", text)
				.putExtra("AlertSound", "default").putExtra("AlertBadge", badge);
	}

	/** GCM's part: delivers a push message to the app as a RECEIVE broadcast with string extras. */
	private void push(String type, String bookingID, String title, String text, String badge) {
		deliver(gcm("com.google.android.c2dm.intent.RECEIVE", type, bookingID, title, text, badge));
	}

	/** Sends a broadcast ordered, as GCM does, and runs the receiver. */
	private void deliver(Intent intent) {
		// idle runs the receiver before the caller checks notifications.
		mApp.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification notification(int id) {
		// Fails with the id in the message when no notification was posted under it.
		Notification n = shadowOf(notificationManager()).getNotification(id);
		assertNotNull("notification " + id, n);
		return n;
	}

	/** The title and message the notification's layout shows. */
	private String texts(Notification n) {
		// contentView is inflated into a throwaway parent so the title and text views can be read.
		View v = n.contentView.apply(mApp, new FrameLayout(mApp));
		return ((TextView) v.findViewById(R.id.notification_title)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.notification_text)).getText();
	}
}
