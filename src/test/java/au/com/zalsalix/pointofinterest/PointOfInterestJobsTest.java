/*
 * Drives the point-of-interest screens under Robolectric, starting from the bookings menu. The
 * tests filter the list as the user types, choose pickup or drop-off for a tapped point, search
 * the server with paging, and book a taxi from a chosen point. Each test opens the list through
 * bookings() and points(), then acts on views and dialogs through the AppHost helpers. It checks
 * the shown rows, dialog messages and the booking form's description. setUp runs install, register
 * and sync in that order on a freshly reset host before any screen opens, and tearDown stops the
 * service that setUp starts first.
 */
package au.com.zalsalix.pointofinterest;

import static au.com.zalsalix.AppHost.answer;
import static au.com.zalsalix.AppHost.mainMenu;
import static au.com.zalsalix.AppHost.message;
import static au.com.zalsalix.AppHost.open;
import static au.com.zalsalix.AppHost.rows;
import static au.com.zalsalix.AppHost.shown;
import static au.com.zalsalix.AppHost.tapRow;
import static au.com.zalsalix.AppHost.waitOver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import au.com.zalsalix.AppHost;
import au.com.zalsalix.R;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnBooking;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The point-of-interest jobs as the app joins them from MainMenu > Bookings, against the
 * booking-service stand-in, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PointOfInterestJobsTest {

	private Application mApp;

	/** A fresh install as Splash and My Details leave it: synced, registered, synced again. */
	@Before
	public void setUp() throws Exception {
		AppHost.startService();
		// Singletons are reset before the application is fetched and installed, so nothing held
		// from an earlier test reaches this test's install.
		AppHost.resetSingletons();
		mApp = RuntimeEnvironment.getApplication();
		AppHost.install();
		AppHost.register("poi@example.com", "Poppy Point", "0255501234", "secret");
		AppHost.sync();
	}

	@After
	public void tearDown() {
		AppHost.stopService();
	}

	@Test
	public void bookFromAPointOfInterest() throws Exception {
		Activity list = points(bookings());
		type(list, "Sydney T");
		// The one-letter row "S" heads the two matches; type accepts rows one character long
		// alongside rows that start with the typed text.
		assertEquals("[S, Sydney Tower Eye / 100 Market St Sydney, Sydney Town Hall / 483 George St Sydney]", rows(list));
		tapRow(list, "Sydney Town Hall");
		// An ordinary point offers both pickup and drop-off, unlike the no-pickup point in
		// aPointThatIsNoPickupOffersOnlyDropOff.
		assertEquals("[Pickup From This Point, Drop Off At This Point, Cancel]", choices());
		choose("Pickup From This Point");
		Activity form = AppHost.follow(list);
		assertTrue(AppHost.describe(form), AppHost.describe(form).contains("Pick Up\n  483 George St Sydney\n"));
		form.findViewById(R.id.forwardButton).performClick();
		assertEquals("Select destination suburb before booking a Taxi?", message());
		// Answering No to the destination-suburb question books without a destination; waitOver
		// lets the booking finish before its confirmation is read.
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);
		waitOver();
		assertEquals("Your Taxi is Booked", message());
		CcnBooking held = new CcnBooking(mApp);
		// The booking is read back by number 100001 to check that the pickup kept both the street
		// address and the point's name as its organisation.
		assertTrue(BookingService.getInstance(mApp).getBooking(100001, held).isSuccess());
		assertEquals("483 George St Sydney|Sydney Town Hall", held.puLocation.getFullAddress() + "|" + held.puLocation.organisationName);
	}

	@Test
	public void searchPointsOfInterestOnTheServer() throws Exception {
		Activity bookings = bookings();
		Activity list = points(bookings);
		list.findViewById(R.id.forwardButton).performClick();
		// answerSearch first checks that the forward button started PointOfInterestSearch, then
		// runs these steps on that search and returns its result to the list.
		answerSearch(list, search -> {
			search(search, "zzz");
			assertEquals("No Results Have Been Found", message());
			AppHost.press(AlertDialog.BUTTON_POSITIVE);
			search(search, "sydney");
			// "sydney" gives eleven matches: page one shows ten with only next visible, and page
			// two shows the eleventh with only previous visible.
			assertEquals(10, shown(search).size());
			assertEquals("Museum of Sydney / 37 Pitt St Sydney|next", shown(search).get(0) + "|" + nav(search));
			search.findViewById(R.id.nextButton).performClick();
			waitOver();
			assertEquals("[Sydney Town Hall / 483 George St Sydney]|previous", rows(search) + "|" + nav(search));
			search.findViewById(R.id.previousButton).performClick();
			waitOver();
			assertEquals("Sydney Tower Eye / 100 Market St Sydney|next", shown(search).get(9) + "|" + nav(search));
			use(search, "Sydney Tower Eye");
		});
		choose("Pickup From This Point");
		Activity form = AppHost.follow(list);
		assertTrue(AppHost.describe(form), AppHost.describe(form).contains("Pick Up\n  100 Market St Sydney\n"));

		// The second round reopens the list from the same bookings screen and starts the search
		// from the menu item instead of the button.
		list = points(bookings);
		shadowOf(list).clickMenuItem(R.id.search_item);
		answerSearch(list, search -> {
			search(search, "airport");
			assertEquals("[Sydney Airport T1 International / 1 Airport Dr Mascot, Sydney Airport T2 Domestic / 2 Airport Dr Mascot]",
					rows(search));
			use(search, "Sydney Airport T2 Domestic");
		});
		choose("Drop Off At This Point");
		form = AppHost.follow(list);
		// A drop-off fills Destination with the point's suburb alone, Mascot, and leaves Pick Up
		// marked Required.
		assertTrue(AppHost.describe(form), AppHost.describe(form).contains("Pick Up\n  Required\n")
				&& AppHost.describe(form).contains("Destination\n  Mascot\n"));
	}

	@Test
	public void aPointThatIsNoPickupOffersOnlyDropOff() throws Exception {
		Activity list = points(bookings());
		tapRow(list, "Circular Quay Ferry Wharf");
		assertEquals("[Drop Off At This Point, Cancel]", choices());
		choose("Cancel");
		// Cancel must leave the list open without starting any screen.
		assertFalse(list.isFinishing());
		assertNull(shadowOf(list).peekNextStartedActivity());
	}

	@Test
	public void searchPagesEndWhereTheResultsDo() throws Exception {
		Activity list = points(bookings());
		list.findViewById(R.id.forwardButton).performClick();
		Activity search = AppHost.follow(list);
		search(search, "museum");
		assertEquals(3, shown(search).size());
		assertEquals("", nav(search));
		search(search, "sydney");
		// Moving to page two means the later menu search starts from a page other than the first,
		// so its reset to page one can be seen.
		search.findViewById(R.id.nextButton).performClick();
		waitOver();
		// A new search from the menu starts at page 1, as from the button.
		((EditText) search.findViewById(R.id.searchField)).setText("museum");
		shadowOf(search).clickMenuItem(R.id.search_item);
		waitOver();
		assertEquals(3, shown(search).size());
		assertEquals("", nav(search));
	}

	// ---------------------------------------------------------------- helpers

	/** MainMenu > Bookings. */
	private static Activity bookings() {
		return open(mainMenu(), R.id.bookingsCell);
	}

	/** Bookings > Points Of Interest. */
	private static Activity points(Activity bookings) {
		return open(bookings, R.id.poiCell);
	}

	/** Types into the list's search field and waits for the filter it runs half a second later. */
	private static void type(Activity list, String text) {
		((EditText) list.findViewById(R.id.searchField)).setText(text);
		// Advancing the main looper by 500 ms runs the delayed filter; runUntil then waits, up to
		// the 5000 limit it is given, until every row is a one-letter heading or starts with the
		// text. An empty list passes as well, so callers check the rows afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(AppHost.runUntil(() -> shown(list).stream().allMatch(r -> r.length() == 1 || r.startsWith(text)), 5000));
	}

	/** Taps a search result and answers Yes to using it, which returns it to the list. */
	private static void use(Activity search, String name) {
		tapRow(search, name);
		assertEquals("Use This Point For Bookings?", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Being finished shows that the search closed itself after Yes, which hands the chosen
		// point back to the list.
		assertTrue(search.isFinishing());
	}

	/** Opens the search the list started, lets act work on it, then returns its result to the list. */
	private static void answerSearch(Activity list, Consumer<Activity> act) {
		// If the list started nothing, peekNextStartedActivity gives null and the test fails here
		// with an exception instead of opening a wrong screen.
		assertEquals(PointOfInterestSearch.class.getName(), shadowOf(list).peekNextStartedActivity().getComponent().getClassName());
		answer(list, act);
	}

	private static void search(Activity search, String phrase) {
		((EditText) search.findViewById(R.id.searchField)).setText(phrase);
		search.findViewById(R.id.searchButton).performClick();
		// waitOver follows each click so that results or messages are in place before the caller
		// reads them.
		waitOver();
	}

	/** Which of the search's page buttons show. */
	private static String nav(Activity search) {
		// Gives "" when neither button shows and "previousnext" when both do; the tests compare
		// against "previous", "next" and "".
		return (search.findViewById(R.id.previousButton).getVisibility() == View.VISIBLE ? "previous" : "")
				+ (search.findViewById(R.id.nextButton).getVisibility() == View.VISIBLE ? "next" : "");
	}

	private static String choices() {
		CharSequence[] items = shadowOf(AppHost.userDialog()).getItems();
		// Arrays.toString gives the "[a, b, c]" form that the tests compare against.
		return Arrays.toString(items);
	}

	private static void choose(String choice) {
		AlertDialog d = AppHost.userDialog();
		assertEquals("Please Select", String.valueOf(shadowOf(d).getTitle()));
		// The item is picked by the position of its label; idling the main looper afterwards runs
		// what the choice posts before the caller follows or checks the list.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(choice));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
