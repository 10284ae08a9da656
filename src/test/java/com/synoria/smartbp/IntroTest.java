/*
 * Drives the splash activity's intro pager on Robolectric's paused main looper and checks what it
 * records. intro() builds the activity, advances a second of main-looper time and asserts the
 * intro fragment is shown. The test walks pages 1 to 3 comparing each dot's drawable resource,
 * taps the account button, then clears the "intro" preferences and runs a second intro to tap
 * jump. Both exits must leave the per-version seen flag set in those preferences.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.fragment.IntroFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The intro's four pages with their dots; the last page's account button, or "jump". */
public class IntroTest extends AppHarness {

	private SplashActivity intro() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing the main looper's clock by a second runs posted and delayed work due in that
		// time; the fragment check comes only after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(shown(splash, IntroFragment.class));
		return splash;
	}

	private static int dot(SplashActivity splash, int id) {
		// Compares by the resource id the dot's drawable was created from, so a dot works with
		// R.drawable ids only if its image was set from a resource.
		return shadowOf(((ImageView) splash.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pagesDotsAccountButtonAndJump() {
		SplashActivity splash = intro();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.viewpager_holder);
		View account = splash.findViewById(R.id.account_holder);
		assertEquals(4, pager.getAdapter().getCount());
		assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.image_page_holder)).getDrawable());
		int[] dots = { R.id.page0, R.id.page1, R.id.page2, R.id.page3 };
		// Starts at page 1, the first move away from the initial page. The account row is checked
		// hidden before each move, so it must stay hidden on pages 0 to 2.
		for (int page = 1; page < 4; page++) {
			assertEquals(View.GONE, account.getVisibility());
			pager.setCurrentItem(page);
			// Lets the pager's page-change work queued on the main looper run before the dots are
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 4; i++) {
				// Exactly one dot is current: on page 2, dots[2] must be page_now and the other
				// three page_normal.
				assertEquals(i == page ? R.drawable.page_now : R.drawable.page_normal, dot(splash, dots[i]));
			}
		}
		// After the loop the pager sits on page 3, the last, and the account row is now shown.
		assertEquals(View.VISIBLE, account.getVisibility());
		splash.findViewById(R.id.account_button_holder).performClick();
		assertTrue(splash.isFinishing());
		assertEquals(AccountActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		String seen = "version" + Utils.getAppVersion(app);
		// The key joins "version" with the app's version string, so the flag is kept per version.
		assertTrue(app.getSharedPreferences("intro", 0).getBoolean(seen, false));

		// Clearing the file removes the seen flag, so the final assertion proves the jump path
		// sets it on its own.
		app.getSharedPreferences("intro", 0).edit().clear().commit();
		splash = intro();
		splash.findViewById(R.id.jump_holder).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(app.getSharedPreferences("intro", 0).getBoolean(seen, false));
	}
}
