/*
 * Signs in, opens the main activity and checks the fragment tab host inside MainFragment: first
 * each tab's indicator title looked up by tag, then tab switching. tags, titles and pages are
 * parallel arrays indexed by tab position, so index 1 is "data" with GraphFragment.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.synoria.smartbp.fragment.GraphFragment;
import com.synoria.smartbp.fragment.MainFragment;
import com.synoria.smartbp.fragment.SettingFragment;
import com.synoria.smartbp.fragment.SumFriendsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The main screen's Friends, Data and More tabs, Data first. */
public class MainTabsTest extends AppHarness {

	@Test
	public void tabsShowAndSwitch() throws Exception {
		signIn("+8613800000011", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainFragment mainFragment = shown(main, MainFragment.class);
		// Robolectric's TabHost keeps the specs itself; a tab click ends in setCurrentTab.
		FragmentTabHost host = (FragmentTabHost) mainFragment.getView().findViewById(android.R.id.tabhost);
		String[] tags = { "friend", "data", "more" }, titles = { "Friends", "Data", "More" };
		Class<?>[] pages = { SumFriendsFragment.class, GraphFragment.class, SettingFragment.class };
		for (int i = 0; i < 3; i++) {
			// The indicator view comes from the shadow's stored spec for the tag, and its title
			// child is read from there.
			TextView title = (TextView) shadowOf(shadowOf(host).getSpecByTag(tags[i])).getIndicatorAsView().findViewById(R.id.title_holder);
			assertEquals(titles[i], title.getText().toString());
		}
		// The order visits every tab and leaves and returns to Data, so each step is a real
		// change, for example 1 to 0.
		for (int i : new int[] { 1, 0, 2, 1 }) {
			host.setCurrentTab(i);
			// The always-true condition means waitFor returns after its own processing, which lets
			// the tab's fragment transaction run before the lookup below.
			waitFor(() -> true);
			assertEquals(tags[i], host.getCurrentTabTag());
			assertTrue(pages[i].isInstance(mainFragment.getChildFragmentManager().findFragmentById(R.id.realtabcontent)));
		}
	}
}
