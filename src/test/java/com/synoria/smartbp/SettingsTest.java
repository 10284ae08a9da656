/*
 * Drives MainActivity's More tab under Robolectric: click builds the activity once, switches the
 * tab host to tab 2 and taps a row of the settings list, and each test then checks the screen,
 * intent, dialog or alarm that row leads to. Work posted to the main looper by tab switches,
 * clicks and dialogs only runs when idle is called, so idle follows each step. The account test
 * reads its saved details back by logging in to the server again; the reminder test follows one
 * reminder from creation through firing, re-arming on boot and deletion; nextReminderDate checks
 * MyReminderReceiver.nextDate directly.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.content.Reminder;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.receiver.MyBootReceiver;
import com.synoria.smartbp.receiver.MyReminderReceiver;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.system.APIs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The More tab (Settings) and the screens it opens: account details, reminders, help and the rest. */
public class SettingsTest extends AppHarness {

	/**
	 * Built by the first click and reused, so every later tap in the same test acts on one
	 * activity.
	 */
	private MainActivity main;

	/**
	 * Without this, posted fragment transactions and dialog callbacks would not yet have run when
	 * the asserts look.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps row of the More tab's list. */
	private ListView click(int row) {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		idle();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		ListView list = (ListView) main.findViewById(R.id.setting_list_holder);
		// A negative row only returns the list without tapping, as the version check needs.
		if (row >= 0) {
			// The adapter builds a fresh view for the row, since performItemClick needs one and
			// the list may not have laid out its children.
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
			idle();
		}
		return list;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void moreTabHelpShareTermsAboutVersion() throws Exception {
		click(3);
		WebView help = (WebView) main.findViewById(R.id.help_web_holder);
		// uid and token are empty because no one signed in during this test.
		assertEquals("http://api.example/knowledge?uid=&token=&ostype=2", shadowOf(help).getLastLoadedUrl());
		main.onBackPressed();

		click(4);
		// Share starts a chooser wrapping an ACTION_SEND intent whose text is the share link.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://www.app-share.example/share.htm", send.getStringExtra(Intent.EXTRA_TEXT));

		click(5);
		WebView terms = (WebView) main.findViewById(R.id.termofuse_web_holder);
		assertEquals("file:///android_asset/eula.htm", shadowOf(terms).getLastLoadedUrl());
		// Opening the asset shows the file the terms page loads is packaged; a missing asset would
		// throw.
		app.getAssets().open("eula.htm").close();
		main.onBackPressed();

		click(6);
		assertEquals("Version 1.0", text(R.id.about_us_version_holder));
		main.onBackPressed();

		ListView list = click(-1);
		assertEquals("Version", text(list, 7, R.id.main_textView_holder));
		assertEquals("1.0", text(list, 7, R.id.detail_textView_holder));
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void myAccountDetailsAreSavedOnTheServer() throws Exception {
		signIn("+8613800000019", "secret19");
		click(1);
		// Robolectric records the intent from row 1 without launching it, so the details screen is
		// built here from that intent.
		BasicInforActivity info = Robolectric.buildActivity(BasicInforActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		((EditText) info.findViewById(R.id.name_edit_holder)).setText("Li Lei");
		((EditText) info.findViewById(R.id.nick_edit_holder)).setText("Lei");
		((Spinner) info.findViewById(R.id.sex_spinner_holder)).setSelection(2);
		EditText birthday = (EditText) info.findViewById(R.id.birthday_edit_holder);
		birthday.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 4 shows as 05 in the field.
		picker.updateDate(1980, 4, 6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1980-05-06", birthday.getText().toString());
		((Spinner) info.findViewById(R.id.province_edit_holder)).setSelection(1);
		idle();
		Spinner city = (Spinner) info.findViewById(R.id.city_edit_holder);
		assertEquals("Guangzhou", city.getSelectedItem());
		city.setSelection(1);
		((EditText) info.findViewById(R.id.tall_edit_holder)).setText("172");
		((EditText) info.findViewById(R.id.weight_edit_holder)).setText("65");
		info.findViewById(R.id.btn_holder).performClick();
		// waitFor polls until the activity is finishing; the saved details are then checked on the
		// server, not in the UI.
		waitFor(info::isFinishing);

		Account login = new Account();
		login.setPhone("+8613800000019");
		// The login API takes the password hashed with Utils.MD5.
		login.setPassword(Utils.MD5("secret19"));
		Account stored = post(APIs.getInstance(app).getLoginHttp(), login, AccountResponse.class).getAccount();
		// The gender 2 matches the spinner position chosen above.
		assertEquals("Li Lei/Lei/2/1980-05-06/Guangdong/Shenzhen/172/65",
				stored.getRealname() + "/" + stored.getNickname() + "/" + stored.getGender() + "/"
						+ stored.getBirthday() + "/" + stored.getProvince() + "/" + stored.getCity() + "/"
						+ stored.getTall() + "/" + stored.getWeight());
	}

	/**
	 * Reads what Robolectric's AlarmManager shadow holds, so tests can count and inspect the
	 * alarms the app scheduled.
	 */
	private static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
	}

	/** On the reminder editor: sets the tag, then saves. */
	private void saveWithTag(String tag) {
		ListView rows = (ListView) main.findViewById(R.id.reminder_listview_holder);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		((EditText) main.findViewById(R.id.tag_text_holder)).setText(tag);
		main.findViewById(R.id.save_holder).performClick();
		shadowOf(main).clickMenuItem(567);
		idle();
	}

	@Test
	public void remindersAddEditEnableFireRearmDelete() throws Exception {
		signIn("+8613800000021", "secret21");
		click(7);
		shadowOf(main).clickMenuItem(0x1112);
		idle();
		// Two hours ahead with seconds cleared, so the alarm's trigger time can be compared with
		// this instant to within a second.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 2);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		TimePicker picker = (TimePicker) main.findViewById(R.id.reminder_time_holder);
		picker.setHour(at.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(at.get(Calendar.MINUTE));
		ListView rows = (ListView) main.findViewById(R.id.reminder_listview_holder);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		AlertDialog week = ShadowAlertDialog.getLatestAlertDialog();
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives today's position in the
		// week dialog, and the same index is expected to name the day in R.array.week.
		int day = at.get(Calendar.DAY_OF_WEEK) - 1;
		week.getListView().performItemClick(week.getListView().getAdapter().getView(day, null, week.getListView()), day, day);
		week.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		saveWithTag("Pills");

		ListView list = (ListView) main.findViewById(R.id.reminders_list_holder);
		waitFor(() -> list.getAdapter().getCount() == 1);
		String dayName = main.getResources().getStringArray(R.array.week)[day];
		assertEquals("Pills " + dayName, text(list, 0, R.id.reminder_item_tag_holder) + " "
				+ text(list, 0, R.id.reminder_item_repeat_holder));
		assertEquals(1, alarms().size());
		assertEquals(at.getTimeInMillis(), alarms().get(0).triggerAtTime, 1000d);
		// The alarm's pending intent carries the reminder's provider URI, with the list item id as
		// the row id.
		Intent fired = shadowOf(alarms().get(0).operation).getSavedIntent();
		long id = list.getAdapter().getItemId(0);
		assertEquals(ContentUris.withAppendedId(Reminder.REMINDER, id), fired.getData());

		// Delivering the saved intent by hand plays the alarm firing: a notification keyed by the
		// reminder id with the tag as text, and the reminder stays armed with one alarm.
		app.sendBroadcast(fired);
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Pills", shadowOf(nm).getNotification((int) id).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, alarms().size());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, id);
		idle();
		saveWithTag("Walk");
		ListView edited = (ListView) main.findViewById(R.id.reminders_list_holder);
		waitFor(() -> edited.getAdapter().getCount() == 1 && text(edited, 0, R.id.reminder_item_tag_holder).equals("Walk"));

		// Unchecking the switch cancels the alarm and checking it again schedules exactly one,
		// with no duplicate.
		CompoundButton enable = (CompoundButton) edited.getAdapter().getView(0, null, edited).findViewById(R.id.reminder_item_enable_holder);
		enable.performClick();
		assertEquals(0, alarms().size());
		enable.performClick();
		assertEquals(1, alarms().size());

		// After cancelling by hand, the boot broadcast must re-arm the enabled reminder; waitFor
		// polls until its alarm appears.
		MyReminderReceiver.CancelReminder(app, id);
		new MyBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> alarms().size() == 1);

		// A long press, then confirming the dialog, deletes the reminder, which removes both its
		// list row and its alarm.
		edited.getOnItemLongClickListener().onItemLongClick(edited, null, 0, id);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> edited.getAdapter().getCount() == 0);
		assertEquals(0, alarms().size());
	}

	/** The next alarm after Wednesday 2025-01-15 10:00 for a reminder at time on the days repeat names. */
	private String next(String time, String repeat) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date next = MyReminderReceiver.nextDate(app, f.parse("2025-01-15 10:00"), f.parse("2000-01-01 " + time), repeat);
		return next == null ? null : f.format(next);
	}

	@Test
	public void nextReminderDate() throws Exception {
		// 2025-01-15 is a Wednesday: a later time that day fires the same day, an earlier one
		// moves to the next listed day (Friday), and with no listed day left that week it wraps to
		// Monday.
		assertEquals("2025-01-15 11:30", next("11:30", "Mon, Wed"));
		assertEquals("2025-01-17 09:00", next("09:00", "Mon, Wed, Fri"));
		assertEquals("2025-01-20 09:00", next("09:00", "Mon, Tue"));
		// A time equal to now is not upcoming, so a Wednesday-only 10:00 goes a week ahead.
		assertEquals("2025-01-22 10:00", next("10:00", "Wed"));
		// Once fires today while its time is still ahead and otherwise gives null.
		assertEquals("2025-01-15 10:01", next("10:01", "Once"));
		assertNull(next("10:00", "Once"));
	}
}
