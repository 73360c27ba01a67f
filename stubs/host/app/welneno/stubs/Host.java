/*
 * The Android host's part that Robolectric leaves to its caller: starting the activity that the
 * app asked for, and running the main looper while the app's worker threads finish.
 */
package app.welneno.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	/** Starts the activity that from asked for last, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new IllegalStateException(cls.getSimpleName() + " was not started: " + intent);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until no thread of the app's own code (IdleService's IDLE aside) is running. */
	public static void settle() throws InterruptedException {
		settle(null);
	}

	/**
	 * The same, the main looper's clock advancing meanwhile in small steps, each a frame that lays
	 * out view anew, as a phone's frames do while the app's threads work.
	 */
	public static void settle(View view) throws InterruptedException {
		long end = System.currentTimeMillis() + 120000;
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// a thread just started shows no frames yet: a few quiet looks in a row
			quiet = appThread() == null ? quiet + 1 : 0;
			if (quiet == 5) {
				// and a frame, so that lists lay out their rows
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				return;
			}
			if (view == null) {
				Thread.sleep(20);
			} else {
				for (long look = System.currentTimeMillis() + 20; System.currentTimeMillis() < look;) {
					view.requestLayout();
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
				}
			}
		}
		throw new IllegalStateException("the app's threads did not finish: " + java.util.Arrays.toString(appThread()));
	}

	private static StackTraceElement[] appThread() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = thread.getValue();
			boolean app = false;
			if (thread.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement e : stack) {
				if (e.getClassName().startsWith("app.welneno.IdleService")) {
					app = false;
					break;
				}
				if (e.getClassName().startsWith("app.welneno.") && !e.getClassName().startsWith("app.welneno.stubs.")) {
					app = true;
				}
			}
			if (app) {
				return stack;
			}
		}
		return null;
	}
}
