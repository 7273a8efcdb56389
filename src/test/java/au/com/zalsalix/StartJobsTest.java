/*
 * Tests the start-up chain and the details screen against BookingServiceStub through real
 * activities driven by AppHost. Each test clears the app's singletons and starts a fresh stub, and
 * stops the stub afterwards. The tests follow the app's own order: launch Splash, settle until it
 * waits, answer its dialog, then follow the activity it started. Stored details are read back
 * through CcnAuthentication and ParameterDAO, which is what the next start would see.
 */
package au.com.zalsalix;

import static au.com.zalsalix.AppHost.message;
import static au.com.zalsalix.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


import au.com.zalsalix.dao.DatabaseHelper;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.notification.CcnNotificationSettings;
import au.com.zalsalix.service.AuthenticationService;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnError;

/**
 * Start the app (Splash's chain) and Enter or edit my details (MyDetails), against the
 * booking-service stand-in; then the rules they rest on: the sync error codes that reset the
 * details, and MyDetails' validation messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
	/**
	 * JUnit builds a new test instance per method, so this is the current test's application.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Singletons are cleared before the stub starts and before any activity launches, so
		// nothing built in a previous test is reused.
		AppHost.resetSingletons();
		AppHost.startService();
	}

	@After
	public void tearDown() {
		AppHost.stopService();
	}

	/** A new install: database, sync, the push offer; 'No' leads to MyDetails, whose fields read well. */
	@Test
	public void startTheAppOffersPushThenMyDetails() throws Exception {
		// There is no install step: Splash builds the database and syncs by itself, and its first
		// question is the push offer.
		Activity splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(AppHost.settle(splash));
		assertEquals("Would you like Push Notifications for approaching taxis?", message());
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);

		Activity details = AppHost.follow(splash);
		assertTrue(details instanceof MyDetails);
		String screen = AppHost.describe(details);
		for (String label : new String[] {"MY DETAILS", "Name", "Contact Name", "Phone", "Phone Number", "Email", "Email Address", "Password"}) {
			// Matching two spaces, the label and a newline requires a whole line, so "Name" does
			// not pass just because "Contact Name" is shown.
			assertTrue(label, screen.contains("  " + label + "\n"));
		}
		AppHost.savePng(details, "target/mydetails.png");
	}

	/**
	 * A new user enters name, phone, email and password: registered at the stand-in, resynced,
	 * MainMenu; the next start goes straight to MainMenu; Tools > Contact details edits them.
	 */
	@Test
	public void enterMyDetailsRegistersAndOpensMainMenu() throws Exception {
		Activity splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		AppHost.settle(splash);
		AppHost.press(AlertDialog.BUTTON_NEGATIVE);
		Activity details = AppHost.follow(splash);
		// Before any details are registered, an authenticated call returns 13; after saving, the
		// same call is expected to return 0.
		assertEquals(13, BookingService.getInstance(mApp).getBookings().errorCode);

		type(details, "Ann Example", "0412 345 678", "ann@example.com", "secret");
		save(details);
		assertEquals("Your Details Have Been Saved", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// MyDetails, not Splash, starts MainMenu once the saved-details dialog is answered.
		Activity menu = AppHost.follow(details);
		assertTrue(menu instanceof MainMenu);
		assertEquals("Welcome to the test booking service.", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// The stand-in now knows the stored user and password: an authenticated call succeeds.
		assertEquals(0, BookingService.getInstance(mApp).getBookings().errorCode);
		assertEquals("Ann Example", ParameterDAO.getInstance(mApp).getParameterValue("contact_name"));

		splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		// With details stored, Splash asks nothing and starts MainMenu, so settle ends on the
		// started intent.
		assertTrue(AppHost.settle(splash));
		menu = AppHost.follow(splash);
		assertTrue(menu instanceof MainMenu);
		AppHost.press(AlertDialog.BUTTON_POSITIVE);

		menu.findViewById(R.id.toolsCell).performClick();
		Activity tools = AppHost.follow(menu);
		tools.findViewById(R.id.contactDetailsCell).performClick();
		details = AppHost.follow(tools);
		assertEquals("ann@example.com", text(details, R.id.email));
		// text reads getText, not the hint, so the field holds the word itself rather than the
		// stored password.
		assertEquals("Password", text(details, R.id.pwd));
		((EditText) details.findViewById(R.id.phone_number)).setText("0298 765 432");
		save(details);
		assertEquals("Your Details Have Been Saved", message());
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		// Edited from Tools, MyDetails finishes and starts nothing, unlike the first entry, which
		// opened MainMenu.
		assertTrue(details.isFinishing());
		assertNull(shadowOf(details).getNextStartedActivity());
		assertEquals("0298 765 432", ParameterDAO.getInstance(mApp).getParameterValue("phone"));
		assertEquals(0, BookingService.getInstance(mApp).getBookings().errorCode);
	}

	/**
	 * Sync codes 12, 13, 14, 16 and 17 reset the stored details and open MyDetails; another code
	 * closes the app. 12 comes from the stand-in (a stored password it does not know).
	 */
	@Test
	public void syncAuthErrorsResetDetails() throws Exception {
		DatabaseHelper db = new DatabaseHelper(mApp);
		db.createDatabase();
		// The database is created and opened but not updated or synced, so the sync Splash runs is
		// the first to reach the stub.
		db.openDatabase();
		db.close();
		CcnAuthentication auth = validUser();
		// Registers valid details at the stub, then changes only the locally stored password; the
		// stub still holds the old one, so Splash's sync gets 12.
		assertEquals(0, AuthenticationService.getInstance(mApp).saveUserDetails(auth).errorCode);
		auth.encryptPassword("not the password");
		auth.saveLocally();

		Activity splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(AppHost.settle(splash));
		// The code is in parentheses at the end of the message; the assertion shows the full
		// message on failure.
		assertTrue(message(), message().endsWith("(12)"));
		assertReset(splash, true);

		for (int code : new int[] {13, 14, 16, 17, -1, 20003}) {
			// Each round starts the same way: the offered flag is cleared again, and validUser
			// stores valid details again after the previous round's reset emptied them.
			CcnNotificationSettings.getInstance(mApp).setNotificationOffered(false);
			splash = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
			assertTrue(AppHost.settle(splash));
			validUser();
			((Splash) splash).staticDataSynchronised(new CcnError(code, "Sync failed"));
			// Messages read as the error text, a newline, a space, then the code in parentheses.
			assertEquals("Sync failed\n (" + code + ")", message());
			// Only codes from 1 to 19 reset: 13, 14, 16 and 17 open MyDetails, while -1 and 20003
			// close Splash without starting anything.
			assertReset(splash, code > 0 && code < 20);
		}
	}

	/** MyDetails refuses bad input with "Data Entry Error" and the failed rules, one a line. */
	@Test
	public void myDetailsValidationMessages() throws Exception {
		DatabaseHelper db = new DatabaseHelper(mApp);
		// Only createDatabase runs; MyDetails is launched on its own, outside Splash's chain.
		db.createDatabase();
		Activity details = AppHost.launch(MyDetails.class, new Intent());

		// Each case holds name, phone, email, password and the expected message. As the all-blank
		// case shows, several failures are joined by newlines in the order phone, name, email,
		// password; a seven-digit phone, a letter in the phone, an email without a dot part or
		// with a long ending, and a name that is only a space each fail one rule.
		String[][] cases = {
				{"", "", "", "", "Invalid Phone Number\nName Cannot Be Blank\nInvalid Email Address\nPassword Cannot Be Blank"},
				{"Ann", "1234 567", "ann@example.com", "secret", "Invalid Phone Number"},
				{"Ann", "1234 567x", "ann@example.com", "secret", "Invalid Phone Number"},
				{"Ann", "1234 5678", "ann@example", "secret", "Invalid Email Address"},
				{"Ann", "1234 5678", "ann@example.comau", "secret", "Invalid Email Address"},
				{" ", "1234 5678", "ann@example.com", "secret", "Name Cannot Be Blank"},
		};
		for (String[] c : cases) {
			type(details, c[0], c[1], c[2], c[3]);
			// The error dialog appears straight after the click with no background work, so no
			// settle is needed.
			details.findViewById(R.id.forwardButton).performClick();
			AlertDialog dialog = AppHost.userDialog();
			assertNotNull(c[4], dialog);
			assertEquals("Data Entry Error", shadowOf(dialog).getTitle().toString());
			assertEquals(c[4], message());
			// The dialog is dismissed before the next case types over the fields.
			AppHost.press(AlertDialog.BUTTON_POSITIVE);
		}
		// A reset leaves the password empty, which the same check refuses.
		CcnAuthentication auth = validUser();
		auth.userPassword = "";
		assertFalse(auth.isValid());
		assertEquals("Password Cannot Be Blank", auth.getErrorMessage());
	}

	/**
	 * setText replaces whatever the previous case left in each of the four fields.
	 */
	private static void type(Activity a, String name, String phone, String email, String pwd) {
		((EditText) a.findViewById(R.id.contact_name)).setText(name);
		((EditText) a.findViewById(R.id.phone_number)).setText(phone);
		((EditText) a.findViewById(R.id.email)).setText(email);
		((EditText) a.findViewById(R.id.pwd)).setText(pwd);
	}

	/** Presses MyDetails' save button and runs the save and resync until a dialog asks the user. */
	private static void save(Activity details) {
		details.findViewById(R.id.forwardButton).performClick();
		// Settle ends on the saved-details dialog, or on an error dialog if the save or resync
		// fails.
		assertTrue(AppHost.settle(details));
	}

	/** Stores valid details locally through the app's own class, and returns them. */
	private CcnAuthentication validUser() {
		CcnAuthentication auth = new CcnAuthentication(mApp);
		auth.contactName = "Bob Example";
		auth.phoneNumber = "0411 222 333";
		auth.emailAddress = "bob@example.com";
		auth.encryptPassword("bobs password");
		// saveLocally only changes what is stored on the device; the stub keeps what was
		// registered with it.
		auth.saveLocally();
		return auth;
	}

	/** Presses OK on Splash's sync error: either the details are reset and MyDetails opens, or it closes. */
	private void assertReset(Activity splash, boolean reset) {
		// OK on the sync error runs Splash's reset or close, and the looper idle in press lets it
		// finish before the stored details are read.
		AppHost.press(AlertDialog.BUTTON_POSITIVE);
		CcnAuthentication stored = new CcnAuthentication(mApp);
		// A reset leaves all four stored fields as empty strings; any field that is not empty
		// counts as no reset.
		assertEquals(reset, stored.emailAddress.isEmpty() && stored.userPassword.isEmpty()
				&& stored.contactName.isEmpty() && stored.phoneNumber.isEmpty());
		Intent next = shadowOf(splash).getNextStartedActivity();
		// On reset the only started intent must name MyDetails; otherwise nothing may have been
		// started. Splash finishes in both cases.
		assertEquals(reset ? MyDetails.class.getName() : null, next == null ? null : next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
