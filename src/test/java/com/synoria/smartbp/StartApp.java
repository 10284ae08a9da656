package com.synoria.smartbp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import stubs.MonitorServer;

/**
 * The start command (README): the app as Android would start it, under Robolectric, with the
 * API server and monitor stand-ins; prints the screen that shows. A launcher, not a test.
 */
public class StartApp {

	public static void main(String[] args) {
		// Robolectric sets up its Android environment only inside its runner, so the launch has to
		// run as a JUnit test.
		Result result = new JUnitCore().run(Launch.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void start() throws Exception {
			ApiServer.start();
			MonitorServer.start();
			RuntimeEnvironment.getApplication().getSharedPreferences("WifiConfig", 0).edit()
					.putString("discovery_ip", "127.0.0.1").putString("softap_ip", "127.0.0.1").commit();
			Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// Runs the tasks due within one second, the window in which the splash is expected to
			// hand over.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				// Robolectric records a started activity without creating it, so the next one is
				// built from its intent by class name.
				activity = Robolectric.buildActivity(
						activity.getClassLoader().loadClass(next.getComponent().getClassName())
								.asSubclass(Activity.class), next).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Activity: " + activity.getClass().getSimpleName());
			for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
				if (f != null && f.isVisible()) {
					System.out.println("Fragment: " + f.getClass().getSimpleName());
				}
			}
			System.out.println("Texts on screen:");
			print(activity.getWindow().getDecorView());
		}

		/**
		 * Depth first; a view that is not visible hides its whole subtree, so it returns before
		 * looking at children.
		 */
		private static void print(View view) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
