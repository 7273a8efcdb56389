/*
 * Drives the favourites screens end to end under Robolectric. Each test opens the list from the
 * main menu, launches the editor that the list started, fills it in, confirms the save dialog and
 * reads back the rows the list redraws. The save helper wraps the editor work in AppHost.answer,
 * so the editor has finished and its result has reached the list before the next assertion runs.
 * The list's forward button steps through modes, which the title shows, and a row tap acts
 * according to the current mode. The last test checks the validation messages the editor joins
 * before it offers its save dialog.
 */
package au.com.zalsalix.favourite;

import static au.com.zalsalix.AppHost.address;
import static au.com.zalsalix.AppHost.answer;
import static au.com.zalsalix.AppHost.mainMenu;
import static au.com.zalsalix.AppHost.message;
import static au.com.zalsalix.AppHost.open;
import static au.com.zalsalix.AppHost.rows;
import static au.com.zalsalix.AppHost.tap;
import static au.com.zalsalix.AppHost.tapRow;
import static au.com.zalsalix.AppHost.text;
import static au.com.zalsalix.AppHost.waitOver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;

import au.com.zalsalix.AppHost;
import au.com.zalsalix.R;
import au.com.zalsalix.dao.FavouriteDAO;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.service.FavouriteService;
import au.com.zalsalix.vo.CcnBooking;
import au.com.zalsalix.vo.CcnFavourite;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The favourite jobs as the app joins them from MainMenu > Bookings, against the booking-service
 * stand-in, then the validation they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteJobsTest {

	/**
	 * Application context set in setUp; the service and DAO singletons used in the assertions are
	 * fetched with it.
	 */
	private Application mApp;

	/** A fresh install as Splash and My Details leave it: synced, registered, synced again. */
	@Before
	public void setUp() throws Exception {
		AppHost.startService();
		AppHost.resetSingletons();
		mApp = RuntimeEnvironment.getApplication();
		AppHost.install();
		AppHost.register("fave@example.com", "Fay Vourite", "0255501234", "secret");
		AppHost.sync();
	}

	@After
	public void tearDown() {
		// Stops the service this test started, so the next setUp can start it afresh.
		AppHost.stopService();
	}

	@Test
	public void addEditDeleteAndSyncFavourites() throws Exception {
		Activity list = favourites();
		// A fresh install has no favourites, so the list holds only its Add Favourite row.
		assertEquals("[Add Favourite]", rows(list));
		tapRow(list, "Add Favourite");
		// First favourite: a name and pickup through fill, then a destination picked in the
		// activity the destination cell starts; answer runs that activity and hands its result
		// back.
		save(list, info -> {
			fill(info, "Home", "Surry Hills", "Crown St", "12");
			info.findViewById(R.id.destAddressCell).performClick();
			answer(info, a -> tap(a, "Bondi Beach"));
		});
		// The second favourite starts from the options menu instead of the row, so both ways into
		// the editor are exercised.
		shadowOf(list).clickMenuItem(R.id.add_favourite_item);
		save(list, info -> {
			fill(info, "Work", "Sydney", "George St", "455");
			info.findViewById(R.id.radioBusiness).performClick();
			((EditText) info.findViewById(R.id.businessNameField)).setText("Acme Pty Ltd");
		});
		// Each row reads name / pickup / destination, and a favourite with no destination shows
		// Going To As Directed.
		assertEquals("[Add Favourite, Home / 12 Crown St Surry Hills / Going To Bondi Beach,"
				+ " Work / 455 George St Sydney / Going To As Directed]", rows(list));

		// One forward press moves the list from Book to Edit mode.
		list.findViewById(R.id.forwardButton).performClick();
		assertEquals("Tap To Edit Favourite", text(list, R.id.screenTitle));
		tapRow(list, "Work");
		// Saving an edit puts the list back in Book mode, and the renamed favourite keeps its
		// place in the rows.
		save(list, info -> ((EditText) info.findViewById(R.id.favouriteNameField)).setText("Office"));
		assertEquals("Tap To Book From Favourite", text(list, R.id.screenTitle));
		assertEquals("[Add Favourite, Home / 12 Crown St Surry Hills / Going To Bondi Beach,"
				+ " Office / 455 George St Sydney / Going To As Directed]", rows(list));

		// Two more presses step on through Edit to Delete mode.
		list.findViewById(R.id.forwardButton).performClick();
		list.findViewById(R.id.forwardButton).performClick();
		assertEquals("Tap To Delete Favourite", text(list, R.id.screenTitle));
		tapRow(list, "Home");
		// In Delete mode a row tap asks for confirmation first; waitOver lets the delete finish
		// before the rows are read.
		assertEquals("This Favourite Will Be Deleted. Are You Sure?", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		waitOver();
		// The Delete-mode list has no Add Favourite row, so only the remaining favourite shows.
		assertEquals("[Office / 455 George St Sydney / Going To As Directed]", rows(list));

		// A favourite saved on another phone reaches this one with a sync.
		CcnFavourite other = new CcnFavourite();
		// Built directly from location IDs and saved at the service through FavouriteService, not
		// through the editor.
		other.favouriteName = "Gym";
		other.puLocation.region.regionID = 1;
		other.puLocation.suburb.suburbID = 104;
		other.puLocation.street.streetID = 1031;
		other.puLocation.streetNumber = "7";
		other.puLocation.numberOfPassengers = 1;
		assertTrue(FavouriteService.getInstance(mApp).saveFavourite(other).isSuccess());
		// Removing it from the local DAO leaves it only at the service, so it can reach the list
		// only by way of the sync.
		FavouriteDAO.getInstance(mApp).deleteFavourite(other.favouriteID);
		shadowOf(list).clickMenuItem(R.id.sync_item);
		waitOver();
		// After the sync the list is back in Book mode with its Add row, and the fetched favourite
		// follows the existing one.
		assertEquals("[Add Favourite, Office / 455 George St Sydney / Going To As Directed,"
				+ " Gym / 7 Harris St Pyrmont / Going To As Directed]", rows(list));
	}

	@Test
	public void bookFromAFavourite() throws Exception {
		Activity list = favourites();
		tapRow(list, "Add Favourite");
		save(list, info -> {
			fill(info, "Work", "Sydney", "George St", "455");
			info.findViewById(R.id.radioBusiness).performClick();
			((EditText) info.findViewById(R.id.businessNameField)).setText("Acme Pty Ltd");
			info.findViewById(R.id.radioWagon).performClick();
			info.findViewById(R.id.puRemarksCell).performClick();
			answer(info, a -> tap(a, "Meet at reception"));
			info.findViewById(R.id.destAddressCell).performClick();
			answer(info, a -> tap(a, "Bondi Beach"));
		});
		// What the form is filled from has been to the stand-in and back.
		shadowOf(list).clickMenuItem(R.id.sync_item);
		// Lets the sync finish before the editor reads the favourite back.
		waitOver();
		// The description the booking form must contain: pickup, building type, business section,
		// car type, notes and destination, each heading followed by indented values.
		String filled = "Pick Up\n  455 George St Sydney\n  Building\n  House\n  Business\n  Business\n  Acme Pty Ltd\n"
				+ "  Car Type\n  Any\n  Wagon\n  Notes\n  Meet at reception\n  Destination\n  Bondi Beach\n";

		// From the editor's Book item...
		shadowOf(list).clickMenuItem(R.id.edit_favourites_item);
		// In Edit mode a row tap starts the editor, which is launched here from the intent the
		// list started.
		tapRow(list, "Work");
		Activity info = AppHost.launch(FavouriteInfo.class, shadowOf(list).getNextStartedActivity());
		// The editor's Book item finishes the editor and starts the booking form; follow launches
		// that next activity.
		shadowOf(info).clickMenuItem(R.id.book_item);
		assertTrue(info.isFinishing());
		Activity form = AppHost.follow(info);
		assertTrue(AppHost.describe(form), AppHost.describe(form).contains(filled));

		// ...or a tap in Book mode, which closes the list; booking goes on as by address.
		shadowOf(list).clickMenuItem(R.id.book_item);
		tapRow(list, "Work");
		// In Book mode the list itself finishes, because the booking form takes its place.
		assertTrue(list.isFinishing());
		form = AppHost.follow(list);
		assertTrue(AppHost.describe(form), AppHost.describe(form).contains(filled));
		// Forward on the form asks for confirmation; confirming and waitOver let the booking reach
		// the service.
		form.findViewById(R.id.forwardButton).performClick();
		assertEquals("Book a Taxi?", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		waitOver();
		assertEquals("Your Taxi is Booked", message());
		CcnBooking held = new CcnBooking(mApp);
		// Reads the booking back from the service and checks that pickup, business name, notes,
		// destination and vehicle category all came through, joined with a bar.
		assertTrue(BookingService.getInstance(mApp).getBooking(100001, held).isSuccess());
		assertEquals("455 George St Sydney|Acme Pty Ltd|Meet at reception|Bondi Beach|1", held.puLocation.getFullAddress() + "|"
				+ held.puLocation.organisationName + "|" + held.puLocation.details.remarkText + "|"
				+ held.destLocation.getFullAddress() + "|" + held.vehicleCategoryID);
	}

	@Test
	public void aFavouriteNeedsANameAndAWholePickup() throws Exception {
		Activity list = favourites();
		tapRow(list, "Add Favourite");
		Activity info = AppHost.launch(FavouriteInfo.class, shadowOf(list).getNextStartedActivity());
		// An empty form labels the pickup as Required before any save is tried.
		assertEquals("Required", text(info, R.id.puAddressLabel));
		info.findViewById(R.id.forwardButton).performClick();
		// With nothing filled in, both problems appear in one message, separated by a blank line.
		assertEquals("Favourite Name Required\n\nPickup Street Number, Name and Suburb Must Be Provided", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Each try shows only what is still missing, not the earlier messages again.
		fill(info, "Home", "Surry Hills", "Crown St", "");
		info.findViewById(R.id.forwardButton).performClick();
		// The name is present now but the street number is empty, so only the pickup message
		// remains.
		assertEquals("Pickup Street Number, Name and Suburb Must Be Provided", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		fill(info, "Home", "Surry Hills", "Crown St", "12");
		info.findViewById(R.id.forwardButton).performClick();
		// Once every part is given, validation passes and the editor asks to save instead.
		assertEquals("Save Favourite?", message());
	}

	// ---------------------------------------------------------------- helpers

	/** MainMenu > Bookings > Favourites. */
	private Activity favourites() {
		// open taps the given cell and returns the activity it started, so this chains MainMenu to
		// Bookings to Favourites.
		return open(open(mainMenu(), R.id.bookingsCell), R.id.favouritesCell);
	}

	/** Fills the name and the pickup chain: suburb, street, number. */
	private static void fill(Activity info, String name, String suburb, String street, String number) {
		((EditText) info.findViewById(R.id.favouriteNameField)).setText(name);
		// An empty number leaves the pickup incomplete, which the validation test relies on.
		address(info, R.id.puAddressCell, suburb, street, number);
	}

	/** Opens the editor the list started, lets edit work on it, saves it and returns it to the list. */
	private static void save(Activity list, Consumer<Activity> edit) {
		// answer launches what the list started, runs the lambda on it and hands its result back
		// to the list.
		answer(list, info -> {
			edit.accept(info);
			info.findViewById(R.id.forwardButton).performClick();
			assertEquals("Save Favourite?", message());
			AppHost.press(AlertDialog.BUTTON_POSITIVE);
			// The editor finishes only after the confirmed save runs, so this waits up to 10000 ms
			// before answer returns the result.
			assertTrue(AppHost.runUntil(info::isFinishing, 10000));
		});
	}
}
