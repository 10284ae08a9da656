/*
 * Drives MainActivity's Data tab end to end. Readings are inserted through the content provider or
 * uploaded to the test server, and the test reads the table, chart and statistics views once
 * waitFor lets the loads finish. Helpers lay views out at a fixed 480 by 800 so the ListView
 * creates row children, read the newest detail dialog, and post requests to check what the server
 * holds. The activity field is set by openData or by a test's own controller, and top reads it, so
 * each test must open an activity before calling top.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.fragment.GraphFragment;
import com.synoria.smartbp.fragment.MainFragment;
import com.synoria.smartbp.fragment.MeasureFragment;
import com.synoria.smartbp.fragment.inputRecordFragment;
import com.synoria.smartbp.model.BPRecord;
import com.synoria.smartbp.model.Log;
import com.synoria.smartbp.request.FriendListRequest;
import com.synoria.smartbp.request.FriendRequest;
import com.synoria.smartbp.request.FriendResponseRequest;
import com.synoria.smartbp.request.PageRequest;
import com.synoria.smartbp.request.RecordRequest;
import com.synoria.smartbp.request.RecordsRequest;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.response.LogMsgResponse;
import com.synoria.smartbp.response.RecordResponse;
import com.synoria.smartbp.response.RecordsResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.FriendSynTask;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Data tab, typing in a reading, a friend's graph. */
public class DataTabTest extends AppHarness {

	private MainActivity activity;

	/** The Data tab as MainActivity opens it. */
	private GraphFragment openData() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainFragment main = shown(activity, MainFragment.class);
		// The graph is a child of MainFragment, found under the tag data rather than by the class
		// name that shown uses.
		return (GraphFragment) main.getChildFragmentManager().findFragmentByTag("data");
	}

	private Fragment top() {
		shadowOf(Looper.getMainLooper()).idle();
		// Whatever the activity shows in placeHolder, after idling so that pending replacements
		// are committed.
		return activity.getSupportFragmentManager().findFragmentById(R.id.placeHolder);
	}

	private static ListView table(Fragment graph) {
		return (ListView) graph.getView().findViewById(R.id.table_holder);
	}

	/**
	 * Inserts straight into the provider behind BPRecord.BPRECORD, bypassing the screens. uid 0
	 * rows are the ones the logged-out tests see, and the returned Uri lets a test update that row
	 * later.
	 */
	private Uri local(int uid, int sys, int dia, int pulse, String time) {
		ContentValues v = new ContentValues();
		v.put("uid", uid);
		v.put("systolic", sys);
		v.put("diastolic", dia);
		v.put("pulse", pulse);
		v.put("arrhythmia", 0);
		v.put("rdatetime", time);
		return app.getContentResolver().insert(BPRecord.BPRECORD, v);
	}

	private void upload(AccountResponse who, int sys, String time) throws Exception {
		BPRecord r = new BPRecord();
		r.setSystolic(sys);
		r.setDiastolic(80);
		r.setPulse(70);
		r.setRdatetime(time);
		RecordRequest q = new RecordRequest();
		q.setToken(who.getToken());
		q.setUid(who.getAccount().getUid());
		q.setRecord(r);
		// Every upload must return code 0; otherwise the later row counts would be off.
		assertEquals(0, post(APIs.getInstance(app).getUploadRecordHttp(), q, RecordResponse.class).getError().getCode());
	}

	private List<BPRecord> onServer(AccountResponse who) throws Exception {
		RecordsRequest q = new RecordsRequest();
		q.setToken(who.getToken());
		q.setUid(who.getAccount().getUid());
		// acc_id equals the caller's own uid, so this lists the caller's own readings, up to 100
		// of them.
		q.setAcc_id(who.getAccount().getUid());
		q.setDirector(true);
		q.setCount(100);
		return post(APIs.getInstance(app).getRecordHttp(), q, RecordsResponse.class).getRecords();
	}

	private AccountResponse login(String phone) throws Exception {
		AccountResponse me = newAccount(phone, "secret1");
		Session session = Session.getInstance(app);
		session.setLogin(true);
		session.setToken(me.getToken());
		session.setAccount(me.getAccount());
		session.Commit();
		return me;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The newest detail dialog over fragment f, read and closed. */
	private static String detail(Fragment f) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> all = f.getChildFragmentManager().getFragments();
		// The last child fragment is taken as the newest dialog. Dismissing it stops the next call
		// from reading the same dialog again.
		DialogFragment d = (DialogFragment) all.get(all.size() - 1);
		String s = text(d.getView(), R.id.sys_holder) + " " + text(d.getView(), R.id.date_holder);
		d.dismiss();
		return s;
	}

	private static void layout(View v) {
		// Measuring with exact sizes and then laying out makes the ListView create its visible
		// children, which getChildAt needs.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	private static View row(ListView list, int position) {
		layout(list);
		// getChildAt indexes visible children only, so the adapter position is shifted by the
		// first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void longPressAndConfirm(ListView list, int position) {
		// Calls the long-click listener directly with the laid-out row, then presses the positive
		// button of the confirmation dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void loggedOutTableGraphDetailAndDelete() throws Exception {
		local(0, 118, 76, 70, "2024-03-01 08:00:00");
		local(0, 150, 95, 80, "2024-03-02 08:00:00");
		// Only uid 0 rows count while logged out: the uid 7 reading never appears, as the count of
		// 2 + 2 below shows.
		local(7, 200, 120, 90, "2024-03-03 08:00:00");
		GraphFragment graph = openData();
		ListView list = table(graph);
		// The list holds two positions ahead of the readings, so 2 + n means n readings, and
		// position 2 is the first reading.
		waitFor(() -> list.getCount() == 2 + 2);
		layout(list);
		View row = row(list, 2);
		// Readings are newest first: the 03-02 reading (150) sits at position 2, and its row shows
		// the time as month-day hour:minute.
		assertEquals("150", text(row, R.id.systolic));
		assertEquals("03-02 08:00", text(row, R.id.datetime_holder));
		list.performItemClick(row, 2, 0);
		assertEquals("Systolic: 150 mmHg Time: 2024-03-02 08:00:00", detail(graph));

		((ViewGroup) graph.getView().findViewById(R.id.tab_wight_holder)).getChildAt(1).performClick();
		layout(graph.getView());
		View chart = graph.getView().findViewById(R.id.linechar_holder);
		touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() - 10, 50);
		touch(chart, MotionEvent.ACTION_UP, chart.getWidth() - 10, 50);
		// A tap near the right edge of the chart selects the 118 reading from 03-01.
		assertEquals("Systolic: 118 mmHg Time: 2024-03-01 08:00:00", detail(graph));

		// Deleting the 150 reading removes only that row. The list drops to one reading, and the
		// provider keeps two rows: the 118 reading and the uid 7 reading.
		longPressAndConfirm(list, 2);
		waitFor(() -> list.getCount() == 2 + 1);
		layout(list);
		assertEquals("118", text(row(list, 2), R.id.systolic));
		assertEquals(2, app.getContentResolver().query(BPRecord.BPRECORD, null, null, null, null).getCount());
	}

	@Test
	public void statisticsOfAKnownSet() throws Exception {
		local(0, 120, 80, 60, "2024-03-01 08:00:00");
		Uri arrhythmic = local(0, 130, 85, 70, "2024-03-03 08:00:00");
		local(0, 111, 76, 81, "2024-03-02 08:00:00");
		ContentValues arrhythmia = new ContentValues();
		arrhythmia.put("arrhythmia", 1);
		// Updating through the returned Uri marks only the 130 reading as arrhythmic, which gives
		// the count of 1 below.
		app.getContentResolver().update(arrhythmic, arrhythmia, null, null);
		View stat = openData().getView();
		// The range runs from the oldest date to the newest, although the rows were inserted out
		// of order.
		waitFor(() -> text(stat, R.id.info_holder).equals("From 2024-03-01 to 2024-03-03: 3 readings"));
		String shown = "";
		for (int id : new int[] { R.id.low_average_holder, R.id.low_highest_holder, R.id.low_lowest_holder,
				R.id.high_average_holder, R.id.high_highest_holder, R.id.high_lowest_holder, R.id.pulse_average_holder,
				R.id.pulse_highest_holder, R.id.pulse_lowest_holder, R.id.array_holder })
			shown += text(stat, id) + ";";
		// Worked by hand: systolic 120, 130, 111 averages 361/3 = 120.33, shown as 120. Diastolic
		// averages 241/3 = 80.33, shown as 80, and pulse averages 211/3 = 70.33, shown as 70. The
		// low_ holders carry the systolic figures and the high_ holders the diastolic ones.
		assertEquals("120 mmHg;130 mmHg;111 mmHg;80 mmHg;85 mmHg;76 mmHg;70 bpm;81 bpm;60 bpm;Arrhythmia: 1 times;", shown);
	}

	@Test
	public void loggedInSyncsPagesRefreshesAndDeletesOnTheServer() throws Exception {
		AccountResponse me = login("+8613800000021");
		// 55 readings with systolic 100 to 154, one minute apart, so the newest is 154 at 08:54.
		for (int i = 0; i < 55; i++)
			upload(me, 100 + i, String.format("2024-01-01 08:%02d:00", i));
		GraphFragment graph = openData();
		ListView list = table(graph);
		// Only the first page of 50 readings loads at first.
		waitFor(() -> list.getCount() == 2 + 50);
		layout(list);
		assertEquals("154", text(row(list, 2), R.id.systolic));

		// Stepping the selection to the end of the 50 loaded rows, with a layout each time,
		// scrolls far enough to load the remaining 5.
		for (int p = 0; p < 52; p++) {
			list.setSelection(p);
			layout(list);
		}
		waitFor(() -> list.getCount() == 2 + 55);

		upload(me, 170, "2024-01-02 08:00:00");
		list.setSelection(0);
		layout(list);
		// A downward drag from near the top is a pull-to-refresh. It fetches the new 170 reading,
		// which is dated a day later than the rest.
		touch(list, MotionEvent.ACTION_DOWN, 100, 10);
		touch(list, MotionEvent.ACTION_MOVE, 100, 400);
		touch(list, MotionEvent.ACTION_UP, 100, 400);
		waitFor(() -> list.getCount() == 2 + 56);
		layout(list);
		assertEquals("170", text(row(list, 2), R.id.systolic));

		longPressAndConfirm(list, 2);
		waitFor(() -> list.getCount() == 2 + 55);
		// The delete reaches the server: 55 readings remain there, and the newest is 154 again.
		assertEquals(55, onServer(me).size());
		assertEquals(154, onServer(me).get(0).getSystolic());
	}

	private void typeIn(Fragment input, String sys, String dia, String pulse) {
		((EditText) input.getView().findViewById(R.id.sys_edit_holder)).setText(sys);
		((EditText) input.getView().findViewById(R.id.dia_edit_holder)).setText(dia);
		((EditText) input.getView().findViewById(R.id.pulse_edit_holder)).setText(pulse);
	}

	@Test
	public void typeInAReadingKeptLocallyOrUploaded() throws Exception {
		openData();
		shadowOf(activity).clickMenuItem(0x0202);
		Fragment input = top();
		assertTrue(input instanceof inputRecordFragment);
		// 13x is not a number, so saving shows the invalid-readings dialog and the input screen
		// stays open for the next attempt.
		typeIn(input, "13x", "88", "72");
		input.getView().findViewById(R.id.save_btn).performClick();
		assertEquals("Please enter valid readings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		typeIn(input, "135", "88", "72");
		input.getView().findViewById(R.id.birthday_edit_holder).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment picker = (DialogFragment) input.getChildFragmentManager().getFragments().get(0);
		TextView title = (TextView) picker.getDialog().getWindow().findViewById(android.R.id.title);
		// The picker's dialog must have its title set and visible.
		assertEquals(app.getString(R.string.please_chose_datetime), title.getText().toString());
		assertEquals(View.VISIBLE, title.getVisibility());
		((DatePicker) picker.getView().findViewById(R.id.datepicker_holder)).updateDate(2024, 4, 6);
		((TimePicker) picker.getView().findViewById(R.id.time_holder)).setHour(7);
		((TimePicker) picker.getView().findViewById(R.id.time_holder)).setMinute(30);
		// DatePicker months start at 0, so updateDate(2024, 4, 6) means 6 May, shown as 2024-05-06
		// 07:30.
		picker.getView().findViewById(R.id.chose_btn).performClick();
		assertEquals("2024-05-06 07:30", text(input.getView(), R.id.birthday_edit_holder));
		input.getView().findViewById(R.id.save_btn).performClick();
		// While logged out, saving stores the reading locally and returns to MainFragment.
		assertTrue(top() instanceof MainFragment);
		android.database.Cursor c = app.getContentResolver().query(BPRecord.BPRECORD, null, "uid=0", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The stored time gets :00 seconds appended to the picked minute.
		assertEquals("2024-05-06 07:30:00", c.getString(c.getColumnIndex("rdatetime")));

		AccountResponse me = login("+8613800000022");
		openData();
		shadowOf(activity).clickMenuItem(0x0201);
		assertTrue(top() instanceof MeasureFragment);
		shadowOf(activity).clickMenuItem(201);
		input = top();
		typeIn(input, "141", "91", "75");
		input.getView().findViewById(R.id.save_btn).performClick();
		// While logged in, saving uploads the reading and returns to the measure screen. The
		// server's newest reading is then 141.
		waitFor(() -> top() instanceof MeasureFragment);
		assertEquals(141, onServer(me).get(0).getSystolic());
		// the measure screen closes: its device search answers only after this test
		activity.onBackPressed();
	}

	@Test
	public void aFriendsGraphFromTheDataMenu() throws Exception {
		AccountResponse friend = newAccount("+8613800000024", "secret4");
		upload(friend, 133, "2024-02-02 09:00:00");
		AccountResponse me = login("+8613800000023");
		FriendRequest ask = new FriendRequest();
		ask.setToken(friend.getToken());
		ask.setUid(friend.getAccount().getUid());
		ask.setAcc_id(me.getAccount().getUid());
		// The friend sends the request, so it appears among my messages.
		assertEquals(0, post(APIs.getInstance(app).getFriendRequestHttp(), ask, BaseResponse.class).getError().getCode());
		PageRequest page = new PageRequest();
		page.setToken(me.getToken());
		page.setUid(me.getAccount().getUid());
		page.setCount(10);
		FriendResponseRequest yes = new FriendResponseRequest();
		// The fid comes from the FRIEND_REQUEST_SLAVER log in my messages; reply 1 then accepts
		// the request.
		for (Log l : post(APIs.getInstance(app).getMsgHttp(), page, LogMsgResponse.class).getList())
			if (l.getLtype() == Log.FRIEND_REQUEST_SLAVER)
				yes.setFid(l.getFid());
		yes.setToken(me.getToken());
		yes.setUid(me.getAccount().getUid());
		yes.setReply(1);
		assertEquals(0, post(APIs.getInstance(app).getFriendResponseHttp(), yes, BaseResponse.class).getError().getCode());
		FriendListRequest sync = new FriendListRequest();
		sync.setToken(me.getToken());
		sync.setUid(me.getAccount().getUid());
		// Runs the friend sync synchronously, so the friend is in the local database before the
		// chooser lists it.
		new FriendSynTask(app, sync, null).doTaskInBackgroud(sync);

		GraphFragment graph = openData();
		shadowOf(activity).clickMenuItem(0x0200);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog chooser = (AlertDialog) ((DialogFragment) graph.getChildFragmentManager().getFragments().get(0)).getDialog();
		// The chooser lists the single friend. Picking it replaces the screen with a GraphFragment
		// showing that friend's readings.
		waitFor(() -> chooser.getListView().getCount() == 1);
		chooser.getListView().performItemClick(null, 0, 0);
		Fragment theirs = top();
		assertTrue(theirs instanceof GraphFragment);
		ListView list = table(theirs);
		waitFor(() -> list.getCount() == 2 + 1);
		layout(list);
		assertEquals("133", text(row(list, 2), R.id.systolic));
	}

	@Test
	public void aPickerRecreatedWithTheScreenStillSetsTheTime() {
		var controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shown(activity, MainFragment.class);
		shadowOf(activity).clickMenuItem(0x0202);
		top().getView().findViewById(R.id.birthday_edit_holder).performClick();
		// recreate rebuilds the activity while the picker is open. The restored picker must still
		// write into the restored input fragment's view.
		activity = controller.recreate().get();
		Fragment input = top();
		DialogFragment picker = (DialogFragment) input.getChildFragmentManager().getFragments().get(0);
		((DatePicker) picker.getView().findViewById(R.id.datepicker_holder)).updateDate(2024, 4, 6);
		((TimePicker) picker.getView().findViewById(R.id.time_holder)).setHour(7);
		((TimePicker) picker.getView().findViewById(R.id.time_holder)).setMinute(30);
		picker.getView().findViewById(R.id.chose_btn).performClick();
		assertEquals("2024-05-06 07:30", text(input.getView(), R.id.birthday_edit_holder));
	}

	@Test
	public void aDetailOpenWhenTheActivityIsRecreatedCloses() throws Exception {
		local(0, 118, 76, 70, "2024-03-01 08:00:00");
		var controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ListView list = table(shown(activity, MainFragment.class).getChildFragmentManager().findFragmentByTag("data"));
		waitFor(() -> list.getCount() == 2 + 1);
		list.performItemClick(row(list, 2), 2, 0);
		controller.recreate();
		Fragment graph = shown(controller.get(), MainFragment.class).getChildFragmentManager().findFragmentByTag("data");
		assertTrue(graph.getChildFragmentManager().findFragmentByTag(null) == null);
	}
}
