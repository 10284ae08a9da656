/*
 * Checks the push wiring of the signed-in main activity. The test polls until BaiduPushSession
 * records this user's uid as the registered account, then compares its user and channel ids with
 * those kept in the "baidu_push_stub" preferences. It opens the first tab and checks the first row
 * has no badge. It then sends a push message broadcast to the app's own package and expects a
 * notification with the text, the session's new-message flag and a visible badge on that row.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;

import com.baidu.android.pushservice.PushManager;
import com.synoria.smartbp.common.BaiduPushSession;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.model.Account;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Binding stores the push ids and registers the device; a pushed message notifies and badges. */
public class PushTest extends AppHarness {

	@Test
	public void bindRegistersTheDeviceAndAMessageShowsNotificationAndBadge() throws Exception {
		Account me = signIn("+8613800000022", "secret22");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BaiduPushSession push = BaiduPushSession.getInstance(app);
		// Registration ends asynchronously, so the uid is polled, and it is compared as a string.
		waitFor(() -> String.valueOf(me.getUid()).equals(push.getRegisterAccountId()));
		assertEquals(app.getSharedPreferences("baidu_push_stub", 0).getString(PushManager.EXTRA_USER_ID, null),
				push.getUserId());
		assertEquals(app.getSharedPreferences("baidu_push_stub", 0).getString(PushManager.EXTRA_CHANNEL_ID, null),
				push.getChannelId());

		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) main.findViewById(R.id.list_holder);
		View badge = rows.getChildAt(0).findViewById(R.id.badge_holder);
		assertEquals(View.GONE, badge.getVisibility());

		// setPackage makes the broadcast explicit, so only this app's receivers get it.
		app.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(app.getPackageName())
				.putExtra(PushManager.EXTRA_MESSAGE, "Time to measure"));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by this fixed id, and its text is read from its extras.
		Notification n = shadowOf(nm).getNotification(409);
		assertEquals("Time to measure", n.extras.getString(Notification.EXTRA_TEXT));
		// The session flag is set as well as the notification, which the first tab's badge
		// reflects.
		assertTrue(Session.getInstance(app).isHasNewMsg());
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.badge_holder).getVisibility());
	}
}
