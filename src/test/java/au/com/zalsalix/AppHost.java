/*
 * Drives the app under Robolectric from the host side, for the tests and the start-up run.
 * startService sends the app's plain HTTP calls to BookingServiceStub, and resetSingletons and
 * install prepare a fresh install. launch, runUntil and settle step activities and the main looper
 * until the app waits for the user. follow, answer and receiveResult walk from a screen to the one
 * it started and hand results back, while userDialog, message, shown and describe read the screen
 * and savePng draws it. All of it shares Robolectric's global state: the main looper, the latest
 * dialog, and each activity's shadow queue of started intents, from which follow removes the
 * intent it takes.
 */
package au.com.zalsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import au.com.zalsalix.dao.BookingDAO;
import au.com.zalsalix.dao.DatabaseHelper;
import au.com.zalsalix.dao.FavouriteDAO;
import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.dao.PointOfInterestDAO;
import au.com.zalsalix.dao.RankDAO;
import au.com.zalsalix.lib.CcnFeaturePermissions;
import au.com.zalsalix.notification.CcnNotificationBuilder;
import au.com.zalsalix.notification.CcnNotificationSettings;
import au.com.zalsalix.service.AuthenticationService;
import au.com.zalsalix.service.BookingService;
import au.com.zalsalix.service.FavouriteService;
import au.com.zalsalix.service.POIService;
import au.com.zalsalix.vo.CcnAuthentication;

import stub.booking.BookingServiceStub;

/**
 * The host's part of running the app under Robolectric: starts the booking-service stand-in,
 * prepares a new install, launches activities, runs the main looper and the app's background
 * tasks, follows and answers the activities the app starts, and reads or saves what the screen shows.
 */
public final class AppHost {
	/**
	 * Port the stub listens on, and also the proxy port startService sets; ToolsJobsTest expects
	 * it in the help page URL.
	 */
	public static final int SERVICE_PORT = 8642;

	private AppHost() {}

	/** Starts a fresh booking-service stand-in and routes the maps host through it. */
	public static void startService() throws Exception {
		// The stub is started before the proxy properties point at it, so the first proxied
		// request already finds it listening.
		BookingServiceStub.start(SERVICE_PORT);
		// Connections that honour the standard http.proxyHost and http.proxyPort properties go to
		// localhost on the stub's port whatever host they name, so the stub answers for every
		// plain HTTP host the app uses.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(SERVICE_PORT));
	}

	public static void stopService() {
		// Called from finally or @After so the port is free for the next test's start.
		BookingServiceStub.stop();
	}

	/** Clears the app's singletons, which outlive a test's app data; a new install starts without them. */
	public static void resetSingletons() {
		// Each class listed here holds its shared instance in a static field; clearing them keeps
		// one test's instances, which may refer to an earlier application or database, from
		// reaching the next.
		for (Class<?> c : new Class<?>[] {ParameterDAO.class, BookingDAO.class, FavouriteDAO.class, LocationDAO.class,
				PointOfInterestDAO.class, RankDAO.class, CcnNotificationSettings.class, CcnFeaturePermissions.class,
				CcnNotificationBuilder.class, AuthenticationService.class, BookingService.class, FavouriteService.class,
				POIService.class}) {
			for (Field f : c.getDeclaredFields()) {
				// Only static fields declared with exactly the class's own type are cleared, so
				// constants and statics of any other type keep their values.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					// Needed because the holder fields are usually private.
					f.setAccessible(true);
					try {
						// The receiver is null because the field is static; if set throws
						// IllegalAccessException, it is rethrown unchecked so the test stops at
						// once.
						f.set(null, null);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	/** A new install as Splash leaves it: the database built and brought up to date, the static data synced. */
	public static void install() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		DatabaseHelper db = new DatabaseHelper(app);
		// Create, open and update run in the same order Splash uses, and the database is closed
		// before the sync so the sync works on the updated schema.
		db.createDatabase();
		db.openDatabase();
		db.updateDatabase(new CcnAuthentication(app));
		db.close();
		sync();
	}

	/** Syncs the static data through the app's own service. */
	public static void sync() {
		// Fails the test at once if the sync reports no success, so no later step runs on static
		// data that was not synced.
		assertTrue(AuthenticationService.getInstance(RuntimeEnvironment.getApplication()).synchronsieStaticData().isSuccess());
	}

	/** Registers the user at the stand-in through the app's own service, which also stores the details. */
	public static void register(String email, String name, String phone, String password) {
		Context app = RuntimeEnvironment.getApplication();
		CcnAuthentication user = new CcnAuthentication(app);
		user.emailAddress = email;
		user.contactName = name;
		user.phoneNumber = phone;
		// The password goes through encryptPassword as the app's own code does, instead of being
		// written straight into the field.
		user.encryptPassword(password);
		// Only errorCode 0 is accepted; any other code fails here instead of at a later
		// authenticated call.
		assertEquals(0, AuthenticationService.getInstance(app).saveUserDetails(user).errorCode);
	}

	/** Creates, starts, resumes and shows an activity. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible in that order, so views and
		// any dialog shown from onCreate or onResume exist when this returns.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper and background tasks until cond holds; false on time-out. */
	public static boolean runUntil(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Each pass idles the main looper first so work posted by background tasks runs before
			// cond is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			// The deadline is checked after cond, so a cond that already holds returns true even
			// when millis is 0.
			if (System.currentTimeMillis() > end) return false;
			// The 20 ms sleep lets background threads make progress between passes; an interrupt
			// ends the wait as a time-out.
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** Runs until the activity waits for the user: it started another activity, finished, or shows a dialog. */
	public static boolean settle(Activity activity) {
		// A started intent is only peeked here, not removed, so follow can still take it; gives up
		// after 30 s and returns false.
		return runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
				|| activity.isFinishing() || userDialog() != null, 30000);
	}

	/** The dialog showing that asks the user something (not a wait dialog), or null. */
	public static AlertDialog userDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked. ProgressDialog extends AlertDialog and so is excluded
		// by name, and a dismissed dialog counts as none.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Presses a button of the dialog showing and runs what it posts. */
	public static void press(int which) {
		AlertDialog d = userDialog();
		// Call only while userDialog returns a dialog; which is AlertDialog.BUTTON_POSITIVE,
		// BUTTON_NEGATIVE or BUTTON_NEUTRAL.
		d.getButton(which).performClick();
		// Idling runs the dismissal and whatever the button's listener posted, such as starting
		// the next activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog showing that asks the user something, or null. */
	public static String message() {
		AlertDialog d = userDialog();
		// String.valueOf turns a dialog with no message into the text "null", not into null.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Runs until the wait dialog is gone. */
	public static void waitOver() {
		// Also passes as soon as a later, non-wait dialog becomes the latest, since only the
		// latest dialog is looked at; fails the test after 10 s.
		assertTrue(runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing()), 10000));
	}

	/** The text a view of the activity shows. */
	public static String text(Activity a, int id) {
		// The TextView cast also covers EditText and Button; an id that is not on the screen
		// throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Launches the activity that from started last; null when it started none. */
	public static Activity follow(Activity from) {
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// followed at most once.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return launch(cls, next);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Taps a shown row and returns the screen it opens. */
	public static Activity open(Activity from, int row) {
		// Checking isShown first keeps a tap on a hidden or gone row from passing, because
		// performClick fires even on views that are not shown.
		assertTrue(from.findViewById(row).isShown());
		from.findViewById(row).performClick();
		return follow(from);
	}

	/** Launches MainMenu and answers its message of the day. */
	public static Activity mainMenu() {
		Activity menu = launch(MainMenu.class, new Intent());
		// Needs the message-of-the-day dialog to be showing after launch; when the message is
		// empty no dialog appears and there is nothing to press.
		press(AlertDialog.BUTTON_POSITIVE);
		return menu;
	}

	/** Opens the screen from started last, lets act work on it, returns its result to from; returns the screen. */
	public static Activity answer(Activity from, Consumer<Activity> act) {
		Activity child = follow(from);
		// The assertion names the screen that started nothing, so a stalled chain is easy to
		// place.
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), child);
		// act must leave the child finishing, for example by pressing a button that ends it, or
		// receiveResult fails.
		act.accept(child);
		receiveResult(from, child);
		return child;
	}

	/** Hands a finished screen's result back to the screen that started it and runs what that posts. */
	public static void receiveResult(Activity from, Activity child) {
		assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
		// The child's own start intent lets the shadow match the request it was started for; the
		// result code and data are whatever the child set before finishing.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Runs what onActivityResult posted, which may start the next screen from the same parent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an address from a form's row: the suburb, then the street from their lists, then the number. */
	public static void address(Activity form, int row, String suburb, String street, String number) {
		form.findViewById(row).performClick();
		// Each answer follows a screen started from the form itself, so the suburb list, the
		// street list and the number screen must each be started by the form in turn as it
		// receives the previous result.
		answer(form, a -> tap(a, suburb));
		answer(form, a -> tap(a, street));
		answer(form, a -> {
			((EditText) a.findViewById(R.id.street_number)).setText(number);
			// Forward must finish the number screen so answer can return its result to the form.
			a.findViewById(R.id.forwardButton).performClick();
		});
	}

	/** Taps the row of a list screen whose item reads text. */
	public static void tap(Activity list, String text) {
		ListAdapter adapter = ((ListActivity) list).getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches the adapter item's toString, not what the row draws (tapRow matches the
			// drawn text); the first match wins.
			if (adapter.getItem(i).toString().equals(text)) {
				shadowOf(((ListActivity) list).getListView()).performItemClick(i);
				return;
			}
		}
		// The error lists every item so a mismatched label is easy to spot.
		throw new AssertionError("no row " + text + " in " + items(list));
	}

	/** The items of a list screen as they read. */
	public static String items(Activity list) {
		ListAdapter adapter = ((ListActivity) list).getListAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i).toString());
		}
		return items.toString();
	}

	/** Taps the row of a list screen that shows text first, and runs what it posts. */
	public static void tapRow(Activity list, String text) {
		List<String> rows = shown(list);
		for (int i = 0; i < rows.size(); i++) {
			// A row matches when its whole drawn text equals text, or begins with text followed by
			// the " / " separator: "A" matches "A / B" but not "AB".
			if (rows.get(i).equals(text) || rows.get(i).startsWith(text + " / ")) {
				((ListActivity) list).getListView().performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** The rows a list screen draws, as shown gives them. */
	public static String rows(Activity list) {
		return shown(list).toString();
	}

	/** The rows as a list screen draws them: each row's visible texts joined with " / ". */
	public static List<String> shown(Activity list) {
		ListAdapter adapter = ((ListActivity) list).getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			// getView gets no recycled view for each position, so every row is built fresh and
			// read, not only the rows laid out on screen.
			appendRow(adapter.getView(i, null, ((ListActivity) list).getListView()), sb);
			rows.add(sb.toString());
		}
		return rows;
	}

	private static void appendRow(View v, StringBuilder sb) {
		// Walks depth first, parent before children; an invisible or gone view hides its whole
		// subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			// Texts are trimmed and blank ones skipped, and " / " goes only between entries: a
			// title "X", an empty view and a subtitle "Y" read "X / Y".
			sb.append(sb.length() > 0 ? " / " : "").append(((TextView) v).getText().toString().trim());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) appendRow(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** What the user sees: the dialog's message and buttons, or the activity and its texts. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder();
		AlertDialog d = userDialog();
		if (d != null) {
			// A missing title or message shows as "null"; the result reads like "Dialog: T / M
			// [OK] [Cancel]".
			sb.append("Dialog: ").append(shadowOf(d).getTitle()).append(" / ").append(shadowOf(d).getMessage());
			// Buttons are listed positive, negative, neutral, and only when visible with a label.
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button b = d.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) sb.append(" [").append(b.getText()).append(']');
			}
			sb.append('\n');
		}
		sb.append("Screen: ").append(activity.getClass().getName()).append('\n');
		appendTexts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void appendTexts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text falls back to the hint, so empty input fields show their prompt.
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
			// Each entry is on its own line after two spaces, which StartJobsTest matches as two
			// spaces, the label and a newline.
			if (text != null && text.length() > 0) sb.append("  ").append(text).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) appendTexts(g.getChildAt(i), sb);
		}
	}

	/** Saves the screen, with the dialog showing drawn over its middle, as a PNG (needs native graphics). */
	public static void savePng(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Each side is clamped to at least 1 because a bitmap cannot have a zero side; a decor
		// view that has not been laid out yet gives a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		root.draw(canvas);
		AlertDialog d = userDialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			// The dialog gets exactly 90% of the screen width and at most its height; for a
			// 1080-pixel-wide screen w is 972 and the left offset is 54.
			int w = root.getWidth() * 9 / 10;
			dv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
			// The dialog's own window is never laid out on screen, so it is measured and laid out
			// here at the origin before it is drawn.
			dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			// Alpha 128 of 255 dims the screen underneath to about half before the dialog is drawn
			// over it.
			canvas.drawARGB(128, 0, 0, 0);
			// save and restore undo the translation after the dialog is drawn.
			canvas.save();
			canvas.translate((root.getWidth() - w) / 2f, (root.getHeight() - dv.getMeasuredHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
