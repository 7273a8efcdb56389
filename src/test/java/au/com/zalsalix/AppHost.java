package au.com.zalsalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stub.booking.BookingServiceStub;

/**
 * The host's part of running the app under Robolectric: starts the booking-service stand-in,
 * launches activities, runs the main looper and the app's background tasks, follows the
 * activities the app starts, and reads or saves what the screen shows.
 */
public final class AppHost {
	public static final int SERVICE_PORT = 8642;

	private AppHost() {}

	/** Starts a fresh booking-service stand-in and routes the maps host through it. */
	public static void startService() throws Exception {
		BookingServiceStub.start(SERVICE_PORT);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(SERVICE_PORT));
	}

	public static void stopService() {
		BookingServiceStub.stop();
	}

	/** Creates, starts, resumes and shows an activity. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper and background tasks until cond holds; false on time-out. */
	public static boolean runUntil(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** Runs until the activity waits for the user: it started another activity, finished, or shows a dialog. */
	public static boolean settle(Activity activity) {
		return runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
				|| activity.isFinishing() || userDialog() != null, 30000);
	}

	/** The dialog showing that asks the user something (not a wait dialog), or null. */
	public static AlertDialog userDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Presses a button of the dialog showing and runs what it posts. */
	public static void press(int which) {
		AlertDialog d = userDialog();
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the activity that from started last; null when it started none. */
	public static Activity follow(Activity from) {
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

	/** What the user sees: the dialog's message and buttons, or the activity and its texts. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder();
		AlertDialog d = userDialog();
		if (d != null) {
			sb.append("Dialog: ").append(shadowOf(d).getTitle()).append(" / ").append(shadowOf(d).getMessage());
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
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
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
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		root.draw(canvas);
		AlertDialog d = userDialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			int w = root.getWidth() * 9 / 10;
			dv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
			dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			canvas.drawARGB(128, 0, 0, 0);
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
