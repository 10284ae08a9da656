/*
 * Checks the launch path: start builds SplashActivity, asserts the splash fragment shows and lets
 * one second pass for the hand-off. Run three times, it stays on the intro on a first start, goes
 * to AccountActivity once the intro flag for this version is saved, and to MainActivity after
 * signIn.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.fragment.IntroFragment;
import com.synoria.smartbp.fragment.SplashFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The splash, then the intro once per version, then the main or the login screen. */
public class StartTest extends AppHarness {

	private SplashActivity start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(shown(splash, SplashFragment.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return splash;
	}

	@Test
	public void firstStartShowsTheIntroThenLoginOrMain() throws Exception {
		SplashActivity splash = start();
		assertNotNull(shown(splash, IntroFragment.class));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// The key joins "version" with the app version, so another version finds it unset and
		// shows the intro again.
		app.getSharedPreferences("intro", 0).edit().putBoolean("version" + Utils.getAppVersion(app), true).commit();
		splash = start();
		assertEquals(AccountActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		signIn("+8613800000001", "secret1");
		splash = start();
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
