/*
 * Runs Splash against BookingServiceStub and follows every activity each screen starts, settling
 * each one, until a screen starts nothing more. It then prints the last screen's texts and dialog
 * and saves it as an image. The stub is stopped in finally even when a step throws.
 */
package au.com.zalsalix;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: builds nothing itself, but starts the booking-service stand-in, launches
 * Splash as the launcher would, runs the start-up chain until it waits for the user, prints what
 * the screen shows and saves it as target/start.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost.startService();
		try {
			Activity screen = AppHost.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
			AppHost.settle(screen);
			// follow removes the intent it takes, so the loop ends at the first screen that
			// started nothing while it settled; settle's result is not checked here.
			for (Activity next; (next = AppHost.follow(screen)) != null; ) {
				screen = next;
				AppHost.settle(screen);
			}
			System.out.println(AppHost.describe(screen));
			AppHost.savePng(screen, "target/start.png");
			System.out.println("Saved target/start.png");
		} finally {
			AppHost.stopService();
		}
	}
}
