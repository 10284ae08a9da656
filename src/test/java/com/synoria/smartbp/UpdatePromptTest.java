/*
 * Checks the update prompt MainActivity shows from the server's version file. start clears the
 * cached AppUpdateInfo instance, its saved preferences and earlier dialogs, sets the newest and
 * minimum versions on the server, then waits until the fetch time is recorded. The app being
 * version 1, a newer newest version brings a suggestion that opens the update page, a minimum
 * above 1 brings a forced prompt that finishes the activity, and equal versions bring none.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.synoria.smartbp.common.AppUpdateInfo;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity fetches the update file and prompts to update, suggested or forced. */
public class UpdatePromptTest extends AppHarness {

	@After
	public void restoreVersions() {
		server.setVersions(1, "A new version of SmartBP is available.", 1,
				"This version of SmartBP is no longer supported, please update.");
	}

	/** MainActivity with the server offering newest and minimum versions (the app is version 1). */
	private MainActivity start(int newest, int minimum) throws Exception {
		// The instance is cleared by reflection so each start fetches again instead of reusing an
		// earlier test's info.
		Field f = AppUpdateInfo.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		app.getSharedPreferences("AppUpdateInfo", 0).edit().clear().commit();
		ShadowDialog.reset();
		server.setVersions(newest, "Version " + newest + " is out.", minimum, "Version " + minimum + " is needed.");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A nonzero time shows the fetch finished before the dialogs are checked.
		waitFor(() -> app.getSharedPreferences("AppUpdateInfo", 0).getLong("LastUpdatedAppInfoFileTimespan", 0) != 0);
		return main;
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void suggestedPromptOpensTheUpdatePage() throws Exception {
		MainActivity main = start(2, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 2 is out.", message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://update.example/share.htm", view.getDataString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void forcedPromptWinsOverSuggestedAndNoPromptWhenCurrent() throws Exception {
		start(1, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With newest 3 and minimum 2 both apply, and only the forced message is shown.
		MainActivity main = start(3, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 2 is needed.", message(dialog));
		assertFalse(shadowOf(dialog).isCancelable());
		// The forced prompt leaves the positive label empty and puts update_now on the negative
		// button.
		assertEquals("", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Button update = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.update_now), update.getText().toString());
		update.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}
}
