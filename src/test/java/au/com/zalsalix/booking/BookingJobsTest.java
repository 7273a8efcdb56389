/*
 * Drives the booking screens end to end under Robolectric. Each test walks from the main menu to a
 * form or list, fills it through views and child activities, and answers dialogs. It then checks
 * both the screen and the record the booking service holds, read back with the app's own calls.
 * setUp gives every test a freshly registered user, and tearDown stops the service, so each test's
 * first booking is numbered 100001 and the next 100002. The later tests check validation,
 * read-back, the date picker and the suburb list rules directly. The helpers chain bookingMenu,
 * bookingForm, book and booked, and held reads the server copy.
 */
package au.com.zalsalix.booking;

import static au.com.zalsalix.AppHost.address;
import static au.com.zalsalix.AppHost.answer;
import static au.com.zalsalix.AppHost.items;
import static au.com.zalsalix.AppHost.mainMenu;
import static au.com.zalsalix.AppHost.message;
import static au.com.zalsalix.AppHost.open;
import static au.com.zalsalix.AppHost.tap;
import static au.com.zalsalix.AppHost.text;
import static au.com.zalsalix.AppHost.waitOver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.TimePicker;

import au.com.zalsalix.AppHost;
import au.com.zalsalix.BookingMenu;
import au.com.zalsalix.DeviceGeocoder;
import au.com.zalsalix.R;
import au.com.zalsalix.core.CombinedSuburbList;
import au.com.zalsalix.dao.BookingDAO;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.CcnLocation;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.ksoap2.serialization.SoapObject;

/**
 * The booking jobs as the app joins them from MainMenu, against the booking-service stand-in, then
 * the rules they rest on. The user is registered and the static data synced through the app's own
 * services, as the start chain and My Details do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceGeocoder.class)
public class BookingJobsTest {

	/**
	 * The Robolectric application, fetched anew in setUp and passed to every CcnBooking, service
	 * and DAO lookup.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		AppHost.startService();
		// Singletons are reset before install and register, so the registration below is the state
		// every test starts from.
		AppHost.resetSingletons();
		// The geocoder shadow's static places are cleared so entries from an earlier test cannot
		// answer lookups in this one.
		DeviceGeocoder.sPlaces.clear();
		mApp = RuntimeEnvironment.getApplication();
		AppHost.install();
		// This name and phone are what the held bookings carry as bookerName and
		// bookerPhoneNumber, as bookByAddress checks.
		AppHost.register("booker@example.com", "Bea Booker", "0255501234", "secret");
	}

	@After
	public void tearDown() {
		// Stopping the service after each test pairs with startService in setUp;
		// failedCancelLeavesTheBookingAsItWas also stops it early on purpose.
		AppHost.stopService();
	}

	/**
	 * Runs at a 640dp-high screen, the size the saved PNGs of the form and summary are taken at.
	 */
	@Test
	@Config(qualifiers = "h640dp")
	public void bookByAddress() throws Exception {
		Activity form = bookingForm();
		address(form, R.id.puAddressCell, "Sydney", "George St", "455");
		form.findViewById(R.id.puRemarksCell).performClick();
		// answer passes the activity the last click opened to the lambda; here the remark row is
		// tapped and becomes the pickup remark.
		answer(form, a -> tap(a, "Front entrance"));
		form.findViewById(R.id.radioLater).performClick();
		// Tomorrow at 10:30 is inside the picker's window: not in the past and no more than 7 days
		// ahead.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_YEAR, 1);
		answer(form, a -> pickTime(a, when, 10, 30));
		// Choosing business and typing a name is what gives the held pickup location its
		// organisationName.
		form.findViewById(R.id.radioBusiness).performClick();
		((EditText) form.findViewById(R.id.businessNameField)).setText("Acme Pty Ltd");
		form.findViewById(R.id.radioWagon).performClick();
		form.findViewById(R.id.destAddressCell).performClick();
		answer(form, a -> tap(a, "Bondi Beach"));
		AppHost.savePng(form, "target/booking-form.png");

		// With a destination already chosen, forward asks only "Book a Taxi?" instead of the
		// destination question seen in the next test.
		form.findViewById(R.id.forwardButton).performClick();
		assertEquals("Book a Taxi?", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		Activity summary = booked(form);
		AppHost.savePng(summary, "target/booking-summary.png");
		// The summary shows the day as dd/mm/yyyy, so the expected text is built from the same
		// calendar the picker was given.
		String day = String.format("%1$td/%1$tm/%1$tY", when);
		assertEquals("100001|455 George St\nSydney|Bondi Beach|" + day + " 10:30AM|Business|Front entrance|Wagon|Booked, Awaiting Dispatch",
				texts(summary, R.id.bookingIDLabel, R.id.puAddressLabel, R.id.destAddressLabel, R.id.puDateTimeLabel,
						R.id.buildingTypeValue, R.id.puRemarksLabel, R.id.carTypeLabel, R.id.statusLabel));
		// timeRequired is cut to 16 characters, yyyy-MM-ddTHH:mm, so the seconds the server adds
		// do not matter; the server keeps Dispatching while the summary words it "Booked, Awaiting
		// Dispatch", and wagon is vehicle category 1.
		CcnBooking held = held(100001);
		assertEquals("455 George St Sydney|Acme Pty Ltd|Front entrance|Bondi Beach|false|" + String.format("%1$tY-%1$tm-%1$td", when)
				+ "T10:30|1|Bea Booker|0255501234|Dispatching", held.puLocation.getFullAddress() + "|" + held.puLocation.organisationName
				+ "|" + held.puLocation.details.remarkText + "|" + held.destLocation.getFullAddress() + "|" + held.isAsap + "|"
				+ held.timeRequired.substring(0, 16) + "|" + held.vehicleCategoryID + "|" + held.bookerName + "|" + held.bookerPhoneNumber + "|" + held.status);
	}

	/**
	 * Without a destination the form asks first: Yes opens the suburb list, and No books at once.
	 */
	@Test
	public void bookWithoutDestinationAnsweringThePromptBothWays() throws Exception {
		Activity form = bookingForm();
		address(form, R.id.puAddressCell, "Surry Hills", "Crown St", "12");
		form.findViewById(R.id.forwardButton).performClick();
		assertEquals("Select destination suburb before booking a Taxi?", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Yes opens the destination suburbs; leaving them changes nothing.
		answer(form, a -> {
			// The extra defaults to true here, so this passes only if the form put false, opening
			// the list for the destination.
			assertFalse(a.getIntent().getBooleanExtra("SuburbIsPickup", true));
			a.findViewById(R.id.backButton).performClick();
		});
		// Backing out of the list picks nothing, so the destination label stays empty.
		assertEquals("", ((TextView) form.findViewById(R.id.destAddressLabel)).getText().toString());
		form.findViewById(R.id.forwardButton).performClick();
		assertEquals("Select destination suburb before booking a Taxi?", message());
		// No sends the booking without a destination.
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);
		Activity summary = booked(form);
		assertEquals("12 Crown St\nSurry Hills||ASAP|Residential|No Notes|Any", texts(summary, R.id.puAddressLabel,
				R.id.destAddressLabel, R.id.puDateTimeLabel, R.id.buildingTypeValue, R.id.puRemarksLabel, R.id.carTypeLabel));
		CcnBooking held = held(100001);
		// With no destination the held destination suburb ID is 0, and with no later time picked
		// the booking is ASAP.
		assertEquals("12 Crown St Surry Hills|0|true", held.puLocation.getFullAddress() + "|" + held.destLocation.suburb.suburbID + "|" + held.isAsap);
	}

	@Test
	public void bookingRefusedByValidation() throws Exception {
		// Only a destination is given, so the pickup check in CcnBooking refuses the booking
		// before anything is sent.
		Activity form = bookingForm();
		form.findViewById(R.id.destAddressCell).performClick();
		answer(form, a -> tap(a, "Glebe"));
		form.findViewById(R.id.forwardButton).performClick();
		assertEquals("Pickup Street Number, Name and Suburb Must Be Provided", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Refused validation starts no activity and leaves the form open for correction.
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(form.isFinishing());
		// The service has no 100001, which proves no booking request went out.
		assertTrue(BookingService.getInstance(mApp).getBooking(100001, new CcnBooking(mApp)).errorMessage.startsWith("Booking 100001 was not found"));
	}

	/** A booking the service timed out is retried, and the first attempt's timeout does not cut the retry short. */
	@Test
	public void timedOutBookingRetries() throws Exception {
		Activity form = bookingForm();
		address(form, R.id.puAddressCell, "Surry Hills", "Crown St", "12");
		// The paused executor holds the form's AsyncTask, so the first request stays queued and
		// never reaches the service.
		PausedExecutorService first = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(first);
		try {
			form.findViewById(R.id.forwardButton).performClick();
			AppHost.press(AlertDialog.BUTTON_NEGATIVE);
			// The first request never reaches the service; the time-out comes back as its reply.
			first.shutdownNow();
			((BookingInfoBase) form).bookingStatusUpdated(new CcnError(20020), new CcnBooking(mApp));
			// The error reported in place of a reply is shown as a time-out dialog.
			assertEquals("Request Timed Out", message());
			// A fresh paused executor holds the retry, so its timing can be checked before it
			// runs.
			PausedExecutorService retry = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor(retry);
			// The retry is not started until the main looper has advanced 30 s with the time-out
			// dialog still open.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			// Positive on the time-out dialog sends again, which asks the destination question
			// once more; negative books without one.
			AppHost.press(AlertDialog.BUTTON_POSITIVE);
			AppHost.press(AlertDialog.BUTTON_NEGATIVE);
			// The clock has now moved 61 s in all, and no dialog may show while the retry is still
			// held.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
			assertNull(message());
			// Only now does the retry reach the service and produce booking 100001.
			retry.runAll();
		} finally {
			// The executor override is cleared in finally so later tests run AsyncTasks normally,
			// even after a failed assertion.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		booked(form);
		assertEquals("12 Crown St Surry Hills", held(100001).puLocation.getFullAddress());
	}

	@Test
	public void summaryStatusChecks() throws Exception {
		// A new booking shows "Waiting For Driver To Accept" and has a cancel row.
		Activity summary = book("Pyrmont", "Harris St", "8");
		assertEquals("Waiting For Driver To Accept", text(summary, R.id.statusLabel));
		String[] shown = new String[3];
		// Each tap asks the service for the status again, and the expected results move one step
		// per check: accepted, picked up, completed.
		for (int i = 0; i < 3; i++) {
			summary.findViewById(R.id.statusCell).performClick();
			waitOver();
			// The cancel row exists only while the booking is accepted in these three reads; after
			// pickup it is removed from the layout.
			shown[i] = text(summary, R.id.statusLabel) + (summary.findViewById(R.id.cancelCell) != null ? " +cancel" : "");
		}
		assertEquals("Accepted By Car # 237 +cancel|Picked Up Booked Passenger|Completed", String.join("|", shown));
		// Once Completed, the status row loses its listener, so no further checks can be made.
		assertFalse(summary.findViewById(R.id.statusCell).hasOnClickListeners());
		assertEquals("Completed", held(100001).status);
	}

	@Test
	public void cancelBooking() throws Exception {
		Activity summary = book("Pyrmont", "Harris St", "8");
		// The confirmed cancel goes to the service, the label changes, and the cancel row is
		// removed.
		summary.findViewById(R.id.cancelCell).performClick();
		assertEquals("Cancel This Booking?", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		waitOver();
		assertEquals("Your booking has been cancelled", message());
		assertEquals("Cancelled", text(summary, R.id.statusLabel));
		assertNull(summary.findViewById(R.id.cancelCell));
		assertEquals("Cancelled", held(100001).status);
	}

	@Test
	public void rebook() throws Exception {
		Activity summary = book("Pyrmont", "Harris St", "8");
		// The cancel is made at the service only, so the summary still believes the booking is
		// active until it asks.
		cancelElsewhere(100001);
		summary.findViewById(R.id.statusCell).performClick();
		waitOver();
		// A cancelled status found on refresh offers to book the same trip again, under the
		// "Refresh Booking" title.
		assertEquals("Refresh Booking / This booking was cancelled. Would you like to book the same trip again?", title() + " / " + message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		waitOver();
		// Yes closes this summary and opens a new one for the same pickup, numbered 100002.
		assertTrue(summary.isFinishing());
		Activity renewed = AppHost.follow(summary);
		waitOver();
		assertEquals("100002|8 Harris St\nPyrmont", texts(renewed, R.id.bookingIDLabel, R.id.puAddressLabel));
		CcnBooking held = held(100002);
		assertEquals("8 Harris St Pyrmont|Dispatching", held.puLocation.getFullAddress() + "|" + held.status);
	}

	@Test
	public void bookingHistoryAndSync() throws Exception {
		// Two bookings exist only at the service: 100001 cancelled, 100002 active; local tables
		// are emptied, so history starts with 0 rows.
		bookOnAnotherPhone(101, 1002, "3", true);
		bookOnAnotherPhone(104, 1031, "20", false);
		Activity menu = mainMenu();
		menu.findViewById(R.id.bookingHistoryCell).performClick();
		ListActivity history = (ListActivity) AppHost.follow(menu);
		assertEquals(0, history.getListAdapter().getCount());
		// Forward syncs the history from the service.
		history.findViewById(R.id.forwardButton).performClick();
		waitOver();
		assertEquals("Sync Complete", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		AppHost.savePng(history, "target/booking-history.png");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < history.getListAdapter().getCount(); i++) {
			View row = history.getListAdapter().getView(i, null, history.getListView());
			// Each row is read as its four labels, plus " tinted" when the row background has a
			// colour filter.
			rows.add(texts(row, R.id.bookingID_item, R.id.address_item, R.id.destination_item, R.id.datetime_item)
					+ (row.getBackground().getColorFilter() != null ? " tinted" : ""));
		}
		// Rows are newest first; of the two, only the booking left uncancelled carries the tint.
		assertEquals("[# 100002|20 Harris St Pyrmont|Going To As Directed|ASAP tinted, # 100001|3 Pitt St Sydney|Going To As Directed|ASAP]",
				rows.toString());
		// Position 1 is the second row, booking 100001, whose summary shows Cancelled.
		history.getListView().performItemClick(null, 1, 1);
		Activity summary = AppHost.follow(history);
		assertEquals("100001|Cancelled", texts(summary, R.id.bookingIDLabel, R.id.statusLabel));
	}

	@Test
	public void bookFromPreviousLocations() throws Exception {
		Activity bookings = bookingMenu();
		AppHost.savePng(bookings, "target/booking-menu.png");
		// This booking is made after the menu is open, and local tables are cleared, so previous
		// locations start empty until a sync.
		bookOnAnotherPhone(102, 1012, "7", false);
		bookings.findViewById(R.id.previousLocationsCell).performClick();
		ListActivity locations = (ListActivity) AppHost.follow(bookings);
		assertEquals(0, locations.getListAdapter().getCount());
		locations.findViewById(R.id.forwardButton).performClick();
		waitOver();
		assertEquals("Sync Complete", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, locations.getListAdapter().getCount());
		assertEquals("7 Bourke St Surry Hills", locations.getListAdapter().getItem(0).toString());
		// Picking a location closes the list and opens the form with that pickup filled in.
		locations.getListView().performItemClick(null, 0, 0);
		assertTrue(locations.isFinishing());
		Activity form = AppHost.follow(locations);
		assertEquals("7 Bourke St Surry Hills", text(form, R.id.puAddressLabel));
		form.findViewById(R.id.forwardButton).performClick();
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);
		booked(form);
		// The booking made elsewhere took 100001, so this one is 100002.
		assertEquals("7 Bourke St Surry Hills", held(100002).puLocation.getFullAddress());
	}

	@Test
	public void bookFromContactAddress() throws Exception {
		Activity bookings = bookingMenu();
		// Two postal rows give a chooser dialog instead of a form, so pickContact returns null.
		assertNull(pickContact(bookings, "12 Oxford Street, Darlinghurst", "1 Harris Street, Pyrmont"));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Select", shadowOf(choice).getTitle());
		assertEquals(2, choice.getListView().getCount());
		// The chooser shows each address shortened, with Street written as St and the comma
		// dropped.
		assertEquals("12 Oxford St Darlinghurst", choice.getListView().getAdapter().getItem(0).toString());
		assertEquals("1 Harris St Pyrmont", choice.getListView().getAdapter().getItem(1).toString());
		// Choosing the second row opens the form with that address as the pickup.
		shadowOf(choice).clickOnItem(1);
		Activity form = AppHost.follow(bookings);
		assertEquals("1 Harris St Pyrmont", text(form, R.id.puAddressLabel));
		form.findViewById(R.id.forwardButton).performClick();
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);
		booked(form);
		assertEquals("1 Harris St Pyrmont", held(100001).puLocation.getFullAddress());
	}

	// ---------------------------------------------------------------- the rules the jobs rest on

	@Test
	public void contactWithOneOrNoValidAddress() throws Exception {
		Activity bookings = bookingMenu();
		// A single valid address skips the chooser: double spaces collapse, Parade becomes Pde,
		// and the suburb takes the list's full name.
		Activity form = pickContact(bookings, "5 Campbell  Parade, Bondi");
		assertEquals("5 Campbell Pde Bondi Beach", text(form, R.id.puAddressLabel));
		// None of these three addresses is accepted, so no form opens and the user is told.
		assertNull(pickContact(bookings, "PO Box 12, Nowhere", "5 Nosuch Road, Glebe", "No city here"));
		assertEquals("Contact does not have a valid address", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);

		// Without stored details the row asks for them first, as every other option does.
		new CcnAuthentication(mApp).resetAuthentication();
		// With the stored details reset, the address book row shows the details prompt and starts
		// no picker.
		bookings.findViewById(R.id.addressBookCell).performClick();
		assertEquals("Your Details Are Required For This Option", message());
		assertNull(shadowOf(bookings).getNextStartedActivity());
	}

	@Test
	public void bookingValidationMessages() {
		// An empty booking lists all four errors, in this order, separated by blank lines.
		CcnBooking booking = new CcnBooking(mApp);
		assertFalse(booking.isValid());
		assertEquals("Contact Name Required\n\nContact Phone Required\n\nPickup Street Number, Name and Suburb Must Be Provided"
				+ "\n\nNumber Of Passengers Must Be Between 1 and 4", booking.getError());
		booking.bookerName = "Bea";
		booking.bookerPhoneNumber = "0255501234";
		booking.puLocation.numberOfPassengers = 5;
		// A landmark booking skips the street and suburb check, so only the passenger count of 5
		// is refused.
		booking.isLandmark = true;
		assertFalse(booking.isValid());
		assertEquals("Number Of Passengers Must Be Between 1 and 4", booking.getError());
		// 4 is the highest count accepted; a valid booking reports an empty error.
		booking.puLocation.numberOfPassengers = 4;
		assertTrue(booking.isValid());
		assertEquals("", booking.getError());
		booking.isLandmark = false;
		// Suburb and street IDs without a street number still fail the pickup check.
		booking.puLocation.suburb.suburbID = 101;
		booking.puLocation.street.streetID = 1001;
		assertFalse(booking.isValid());
		assertEquals("Pickup Street Number, Name and Suburb Must Be Provided", booking.getError());
		booking.puLocation.streetNumber = "1";
		assertTrue(booking.isValid());
	}

	/**
	 * What a booking reads back: local time is eastern Australia's, a past pickup waits for a
	 * driver, the display date counts months from 1, and a location keeps its additional remarks.
	 */
	@Test
	public void bookingReadBackRules() throws Exception {
		// The app's local date must match a Sydney-zone calendar at the same instant, by day of
		// month and hour.
		GregorianCalendar local = Utilities.getLocalDate();
		Calendar sydney = Calendar.getInstance(TimeZone.getTimeZone("Australia/Sydney"));
		sydney.setTimeInMillis(local.getTimeInMillis());
		assertEquals(sydney.get(Calendar.DAY_OF_MONTH) + " " + sydney.get(Calendar.HOUR_OF_DAY),
				local.get(Calendar.DAY_OF_MONTH) + " " + local.get(Calendar.HOUR_OF_DAY));
		// A pickup in the last minute of the previous year is in the past, yet a Dispatching
		// booking still reads as waiting for a driver.
		String lastYear = (local.get(Calendar.YEAR) - 1) + "-12-31T23:59:00";
		assertEquals("Waiting For Driver To Accept", Utilities.getStatusDescription("Dispatching", false, lastYear, ""));
		// Calendar.DECEMBER is 11, but the display shows 12; hour and minute are written unpadded,
		// as "9 5".
		assertEquals("15/12/2026 9 5", Utilities.toDisplayDateString(new GregorianCalendar(2026, Calendar.DECEMBER, 15, 9, 5)));

		SoapObject soap = new SoapObject("", "Location");
		soap.addProperty("SequenceNumber", "1");
		soap.addProperty("Details", "Front entrance; Gate 3");
		// The Details property is split at the semicolon: the first part becomes remarkText and
		// the rest additionalRemarks, without the separator or the space.
		CcnLocation location = new CcnLocation(mApp, soap);
		assertEquals("Front entrance|Gate 3", location.details.remarkText + "|" + location.additionalRemarks);
	}

	@Test
	public void dateTimePickerRefusesThePastAndMoreThanSevenDaysAhead() {
		// The picker is launched alone, with no extras, and each pickTime presses forward to run
		// its checks.
		Activity picker = AppHost.launch(DateTimePicker.class, new Intent());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -1);
		// Yesterday at noon is refused as being in the past.
		pickTime(picker, day, 12, 0);
		assertEquals("Invalid Date and Time / Bookings Cannot Be Made In The Past", title() + " / " + message());
		// the refused choice is not kept
		assertFalse(day.get(Calendar.DAY_OF_MONTH) == ((DatePicker) picker.findViewById(R.id.datePickerCell)).getDayOfMonth());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Yesterday plus 9 days is 8 days ahead, one more than the limit allows.
		day.add(Calendar.DAY_OF_YEAR, 9);
		pickTime(picker, day, 12, 0);
		assertEquals("Invalid Date / Bookings Cannot Be Made More Than 7 Days In Advance", title() + " / " + message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(picker.isFinishing());
		// 8 days minus 2 is 6 days ahead, inside the limit, so the picker returns a result.
		day.add(Calendar.DAY_OF_YEAR, -2);
		pickTime(picker, day, 12, 0);
		// Result code 4 is returned both when a date is chosen and on back, so only the datetime
		// extra tells them apart.
		assertEquals(4, shadowOf(picker).getResultCode());
		Calendar chosen = (Calendar) shadowOf(picker).getResultIntent().getSerializableExtra("datetime");
		assertEquals(day.get(Calendar.DAY_OF_YEAR) + " 12:00", chosen.get(Calendar.DAY_OF_YEAR) + String.format(" %1$tH:%1$tM", chosen));
		// Back without a date given returns none, which the form takes as ASAP.
		Activity back = AppHost.launch(DateTimePicker.class, new Intent());
		back.findViewById(R.id.backButton).performClick();
		assertEquals(4, shadowOf(back).getResultCode());
		assertNull(shadowOf(back).getResultIntent().getSerializableExtra("datetime"));
	}

	@Test
	public void cancelAlreadyCancelledShowsTheStatus() throws Exception {
		// Cancelling a booking already cancelled at the service shows the refreshed status instead
		// of an error.
		Activity summary = book("Pyrmont", "Harris St", "8");
		cancelElsewhere(100001);
		summary.findViewById(R.id.cancelCell).performClick();
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		waitOver();
		// Error 15 is not shown; the status is fetched from the server, which offers a rebook.
		assertEquals("This booking was cancelled. Would you like to book the same trip again?", message());
		assertEquals("Cancelled", text(summary, R.id.statusLabel));
		assertNull(summary.findViewById(R.id.cancelCell));
	}

	@Test
	public void failedCancelLeavesTheBookingAsItWas() throws Exception {
		Activity summary = book("Pyrmont", "Harris St", "8");
		// With the service stopped, the cancel returns an error message, which is kept to compare
		// with the next one.
		AppHost.stopService();
		summary.findViewById(R.id.cancelCell).performClick();
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		waitOver();
		String error = message();
		assertNotNull(error);
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Still not terminated, so a tap on the status asks the server again.
		summary.findViewById(R.id.statusCell).performClick();
		waitOver();
		assertEquals(error, message());
		assertEquals("Waiting For Driver To Accept", text(summary, R.id.statusLabel));
		assertNotNull(summary.findViewById(R.id.cancelCell));
	}

	@Test
	public void suburbListHeadingsAndFilter() throws Exception {
		// The list is opened for a pickup suburb.
		Intent intent = new Intent().putExtra("SuburbIsPickup", true);
		ListActivity list = (ListActivity) AppHost.launch(CombinedSuburbList.class, intent);
		// Building the list is asynchronous, so the looper is advanced and polled for up to 5 s
		// until more than 13 rows show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AppHost.runUntil(() -> list.getListAdapter().getCount() > 13, 5000);
		// Three suburbs come first, then a letter heading before each group in alphabetical order.
		assertEquals("[Bondi Beach, Mascot, Sydney, D, Darlinghurst, G, Glebe, H, Haymarket, M, Moore Park, N, Newtown, P, Pyrmont, S, Surry Hills]",
				items(list));
		((EditText) list.findViewById(R.id.searchField)).setText("s");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AppHost.runUntil(() -> list.getListAdapter().getCount() == 3, 5000);
		assertEquals("[Sydney, S, Surry Hills]", items(list));
		// Another filter works on its own list: the rows shown stay until its result is published.
		Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
		filtering.setAccessible(true);
		filtering.invoke(((Filterable) list.getListAdapter()).getFilter(), "");
		assertEquals("[Sydney, S, Surry Hills]", items(list));
		// Tapping a heading neither picks nor closes the list.
		tap(list, "S");
		assertFalse(list.isFinishing());
		tap(list, "Surry Hills");
		// Tapping a suburb ends the list with result code 1.
		assertEquals(1, shadowOf(list).getResultCode());
	}

	// ---------------------------------------------------------------- helpers

	private Activity bookingMenu() {
		// Opens the Bookings row of the main menu and returns the activity it starts.
		return open(mainMenu(), R.id.bookingsCell);
	}

	private Activity bookingForm() {
		// The manual booking row of the booking menu opens the form.
		return open(bookingMenu(), R.id.manualBookingCell);
	}

	/** An ASAP booking with no destination made on the form; returns its summary. */
	private Activity book(String suburb, String street, String number) throws Exception {
		Activity form = bookingForm();
		address(form, R.id.puAddressCell, suburb, street, number);
		form.findViewById(R.id.forwardButton).performClick();
		// Negative answers the destination question, so the booking is sent ASAP without a
		// destination.
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);
		return booked(form);
	}

	/** Confirms the booking sent from the form and follows to its summary. */
	private static Activity booked(Activity form) {
		// The first wait lets the booking request finish before the confirmation is read.
		waitOver();
		assertEquals("Your Taxi is Booked", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Confirming closes the form, and follow returns the summary it started; the second wait
		// lets the summary's own request finish.
		assertTrue(form.isFinishing());
		Activity summary = AppHost.follow(form);
		waitOver();
		return summary;
	}

	/** A booking the same user made on another phone: at the stand-in only. */
	private void bookOnAnotherPhone(int suburbID, int streetID, String number, boolean cancel) throws Exception {
		// The booking is built directly from IDs and sent through the service, never through the
		// app's screens.
		CcnBooking booking = new CcnBooking(mApp);
		booking.bookerName = "Bea Booker";
		booking.bookerPhoneNumber = "0255501234";
		booking.puLocation.region.regionID = 1;
		booking.puLocation.suburb.suburbID = suburbID;
		booking.puLocation.street.streetID = streetID;
		booking.puLocation.streetNumber = number;
		booking.puLocation.numberOfPassengers = 1;
		assertTrue(BookingService.getInstance(mApp).makeBooking(booking).isSuccess());
		if (cancel) {
			cancelElsewhere(booking.bookingID);
		}
		// Emptying both local tables means the app learns of this booking only through a sync.
		BookingDAO.getInstance(mApp).deleteBookings();
		BookingDAO.getInstance(mApp).deleteLocations();
	}

	/** Cancels a booking at the stand-in as another phone (or the call centre) would. */
	private void cancelElsewhere(long bookingID) {
		// Only the ID is set; that is all the service's cancel call is given.
		CcnBooking other = new CcnBooking(mApp);
		other.bookingID = bookingID;
		assertTrue(BookingService.getInstance(mApp).cancelBooking(other).isSuccess());
	}

	/** The booking as the stand-in holds it, read with the app's own GetBooking call. */
	private CcnBooking held(long bookingID) throws Exception {
		// Fails the test if the service cannot return the booking, so callers can read its fields
		// directly.
		CcnBooking booking = new CcnBooking(mApp);
		assertTrue(BookingService.getInstance(mApp).getBooking(bookingID, booking).isSuccess());
		return booking;
	}

	/**
	 * Taps the address book row, answers the contacts picker with a contact whose postal rows are
	 * the given formatted addresses (kept behind the contacts authority by a provider), and returns
	 * the booking form opened, or null when none was.
	 */
	private static Activity pickContact(Activity bookings, String... postal) {
		// The provider is registered under the contacts authority so the app's contact queries
		// reach Contacts below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// The rows are kept in a static field because the provider instance is created by
		// Robolectric, not by the test.
		Contacts.sPostal = postal;
		bookings.findViewById(R.id.addressBookCell).performClick();
		Intent pick = shadowOf(bookings).getNextStartedActivity();
		// The address book row must start a contact pick by action and contact type.
		assertEquals(Intent.ACTION_PICK + " " + ContactsContract.Contacts.CONTENT_TYPE, pick.getAction() + " " + pick.getType());
		// Contact 7 is the ID the provider answers with postal rows.
		Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
		shadowOf(bookings).receiveResult(pick, Activity.RESULT_OK, picked);
		// Idling the main looper lets the app handle the pick result before follow looks for an
		// activity it started.
		shadowOf(Looper.getMainLooper()).idle();
		return AppHost.follow(bookings);
	}

	/** The device's contacts: contact 7 and its postal rows. */
	public static class Contacts extends ContentProvider {
		/**
		 * Empty unless pickContact set it; each string becomes one home postal row of contact 7.
		 */
		static String[] sPostal = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A contact lookup returns a single row echoing the ID from the URI's last segment.
			if (uri.getPath().startsWith("/contacts/")) {
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
				c.addRow(new Object[] {uri.getLastPathSegment(), "Cara Contact"});
				return c;
			}
			// Any other query is treated as the postal data query, with the contact ID as its
			// first selection argument.
			MatrixCursor c = new MatrixCursor(new String[] {StructuredPostal.CONTACT_ID, StructuredPostal.FORMATTED_ADDRESS,
					StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.TYPE});
			// Only contact 7 has rows; street and city are null, so the formatted address is the
			// only source of street and suburb.
			if ("7".equals(args[0])) {
				for (String p : sPostal) {
					c.addRow(new Object[] {7, p, null, null, "NSW", StructuredPostal.TYPE_HOME});
				}
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Sets the date and time pickers and presses forward. */
	private static void pickTime(Activity picker, Calendar day, int hour, int minute) {
		((DatePicker) picker.findViewById(R.id.datePickerCell)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		((TimePicker) picker.findViewById(R.id.timePickerCell)).setCurrentHour(hour);
		((TimePicker) picker.findViewById(R.id.timePickerCell)).setCurrentMinute(minute);
		// Forward is what runs the picker's checks and either shows a dialog or returns a result.
		picker.findViewById(R.id.forwardButton).performClick();
	}

	private static String title() {
		// Fails with a clear message when no dialog is showing, rather than on a null shadow.
		assertNotNull("no dialog showing", AppHost.userDialog());
		return String.valueOf(shadowOf(AppHost.userDialog()).getTitle());
	}

	private static String texts(Activity a, int... ids) {
		// Reads the labels from the whole window, so any view in the activity can be named.
		return texts(a.getWindow().getDecorView(), ids);
	}

	private static String texts(View v, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			// Labels are joined by "|" with none before the first; an ID that is not a TextView
			// fails on the cast.
			sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
		}
		return sb.toString();
	}
}
