/*
 * Tests the messages list and the log paging beneath it, using the account and friend helpers of
 * FriendsHarness. withLogs signs in a user and sends n friend requests to a second account, so the
 * user's logs are those requests plus a welcome notice. The UI test pages the list and taps,
 * accepts, rejects and deletes rows. The other tests call LogsTask and DBHelper.getLogs directly
 * and read the Help row (uid, type 1) whose min_row and max_row hold the lowest and highest log
 * ids fetched.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.synoria.smartbp.content.DBHelper;
import com.synoria.smartbp.content.Help;
import com.synoria.smartbp.fragment.BasicInfoFragment;
import com.synoria.smartbp.fragment.FriendRequestFragment;
import com.synoria.smartbp.fragment.MessageFragment;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.model.Log;
import com.synoria.smartbp.request.PageRequest;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.threads.LogsTask;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages, and the paging rules beneath them. */
public class MessagesTest extends FriendsHarness {

	/**
	 * Set by withLogs; logsTaskWidensItsBoundsAndMarksTheEnd sends it one more request later.
	 */
	private AccountResponse asked;

	/** Me, with a welcome notice, then n requests of mine to another account. */
	private Account withLogs(int n) throws Exception {
		Account me = signIn("+8613800000071", "secret1");
		asked = newAccount("+8613800000072", "secret2");
		for (int i = 0; i < n; i++) {
			ask(token(), me.getUid(), asked.getAccount().getUid());
		}
		return me;
	}

	private ListView list(MainActivity main) {
		return (ListView) shown(main, MessageFragment.class).getView().findViewById(R.id.msg_listview_holder);
	}

	private Fragment top(MainActivity main) {
		// One waitFor pass first, so a pending fragment transaction has run; callers poll this
		// inside waitFor until the expected screen arrives.
		waitFor(() -> true);
		return main.getSupportFragmentManager().findFragmentById(R.id.placeHolder);
	}

	/** Waits for the list that MessageFragment rebuilds on its return to hold all rows again. */
	private void settle(MainActivity main, int rows) {
		finishTasks();
		waitFor(() -> rows(list(main)) == rows);
	}

	@Test
	public void messagesPageOpenRequestsAndDelete() throws Exception {
		// 52 requests plus the welcome notice make 53 logs, and the two incoming requests below
		// make 55, more than the first page of LogsTask.COUNT rows.
		Account me = withLogs(52);
		AccountResponse first = newAccount("+8613800000073", "secret3"), second = newAccount("+8613800000074", "secret4");
		ask(first, me.getUid());
		ask(second, me.getUid());
		MainActivity main = openFriendsTabRow(0);
		ListView list = list(main);
		waitFor(() -> rows(list) == LogsTask.COUNT);
		// scrolling down to the last rows asks for the older page
		for (int i = 0; rows(list) < 55 && i < 55; i++) {
			row(list, i);
			waitFor(() -> true);
		}
		assertEquals(55, rows(list));

		// Newest first: row 54 is the welcome notice, rows 0 and 1 are the second and first
		// accounts' incoming requests, and row 2 is the user's own latest request.
		tap(list, 54);
		assertEquals("Welcome to SmartBP, +8613800000071!", ShadowToast.getTextOfLatestToast());
		tap(list, 2);
		waitFor(() -> top(main) instanceof BasicInfoFragment);
		assertEquals("+8613800000072", ((TextView) main.getSupportActionBar().getCustomView()).getText().toString());
		main.onBackPressed();

		// The list is rebuilt on return, so the test waits for all 55 rows again before tapping by
		// position.
		settle(main, 55);
		tap(list(main), 1);
		waitFor(() -> top(main) instanceof FriendRequestFragment);
		top(main).getView().findViewById(R.id.agree_btn_holder).performClick();
		waitFor(() -> top(main) instanceof MessageFragment);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// Agreeing to row 1 makes the first account the user's only friend.
		assertEquals(first.getAccount().getUid(), serverFriends(me.getUid(), token()).get(0).getAcc_id());

		settle(main, 55);
		tap(list(main), 0);
		waitFor(() -> top(main) instanceof FriendRequestFragment);
		// Rejecting row 0, the second account's request, leaves one friend and gives the second
		// account a newest log containing "declined".
		top(main).getView().findViewById(R.id.reject_btn_holder).performClick();
		waitFor(() -> top(main) instanceof MessageFragment);
		assertEquals(1, serverFriends(me.getUid(), token()).size());
		assertTrue(serverLogs(second.getAccount().getUid(), second.getToken()).get(0).getContent().contains("declined"));

		// The newest server log's lid before deletion; after the long-press delete the newest
		// remaining log must have a smaller lid.
		int lid = serverLogs(me.getUid(), token()).get(0).getLid();
		settle(main, 55);
		assertTrue(row(list(main), 0).performLongClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list(main)) == 54);
		assertTrue(serverLogs(me.getUid(), token()).get(0).getLid() < lid);
	}

	/** The messages' Help row as MessageFragment reads it before each page. */
	private Help help(int uid) {
		Help help = new Help();
		help.setUid(uid);
		help.setType(1);
		// Reads the same Help the fragment passes: uid and type 1, plus id and bounds when a row
		// exists; with no row the bounds keep Help's defaults. More than one matching row fails
		// the test.
		try (Cursor c = app.getContentResolver().query(Help.HELP, null, "uid=? and type=?", new String[] { "" + uid, "1" }, null)) {
			if (c.moveToFirst()) {
				help.setId(c.getLong(c.getColumnIndex("_id")));
				help.setMin(c.getInt(c.getColumnIndex("min_row")));
				help.setMax(c.getInt(c.getColumnIndex("max_row")));
			}
			assertTrue(c.getCount() <= 1);
		}
		return help;
	}

	private List<Log> page(Account me, boolean newer) throws Exception {
		PageRequest request = new PageRequest();
		request.setToken(token());
		request.setUid(me.getUid());
		request.setDirector(newer);
		// Runs one LogsTask fetch on the test thread through doTaskInBackgroud; the task updates
		// the Help row as a side effect, which help() reads back.
		return new LogsTask(app, request, null, help(me.getUid())).doTaskInBackgroud(request).getList();
	}

	@Test
	public void logsTaskWidensItsBoundsAndMarksTheEnd() throws Exception {
		// 54 requests plus the welcome notice give 55 logs, all.get(0) the newest and all.get(54)
		// the oldest.
		Account me = withLogs(54);
		List<Log> all = serverLogs(me.getUid(), token());
		int newest = all.get(0).getLid(), oldest = all.get(54).getLid();
		// The first newer fetch takes 50 logs and sets the bounds to the newest lid and the 50th
		// one, all.get(49).
		assertEquals(50, page(me, true).size());
		assertEquals(newest, help(me.getUid()).getMax());
		assertEquals(all.get(49).getLid(), help(me.getUid()).getMin());
		// The older fetch takes the remaining 5, moving min to the oldest lid while max stays.
		assertEquals(5, page(me, false).size());
		assertEquals(oldest, help(me.getUid()).getMin());
		assertEquals(newest, help(me.getUid()).getMax());
		// With nothing left both fetches return 0; the empty newer one leaves min alone, while the
		// empty older one sets min to LogsTask.NO_MIN to mark the end.
		assertEquals(0, page(me, true).size());
		assertEquals(oldest, help(me.getUid()).getMin());
		assertEquals(0, page(me, false).size());
		assertEquals(LogsTask.NO_MIN, help(me.getUid()).getMin());
		// One more request makes one newer log; fetching it moves max to its lid and keeps the
		// NO_MIN mark.
		ask(token(), me.getUid(), asked.getAccount().getUid());
		assertEquals(1, page(me, true).size());
		assertEquals(LogsTask.NO_MIN, help(me.getUid()).getMin());
		assertEquals(serverLogs(me.getUid(), token()).get(0).getLid(), help(me.getUid()).getMax());
		// The local store holds all 56 logs: the 55 earlier ones plus the new one.
		assertEquals(55 + 1, DBHelper.getInstance(app).getLogs(me.getUid(), 0, 100, true).size());
	}

	@Test
	public void getLogsPagesBothWaysNewestFirst() {
		DBHelper db = DBHelper.getInstance(app);
		// Nine logs, lids 1 to 9, all uid 1 except lid 5, which uid 2 owns and must never appear.
		for (int lid = 1; lid <= 9; lid++) {
			Log log = new Log();
			log.setLid(lid);
			log.setUid(lid == 5 ? 2 : 1);
			db.updateLog(log);
		}
		// Results are newest first. Bounds 0 and -1 both yield the top 3; with true and bound 4
		// the lids above it are 9, 8, 7, 6; with bound 6 and limit 2 true gives the newest two
		// above it, 9 and 8. False goes below 6 skipping lid 5: 4, 3 with limit 2, or 4, 3, 2, 1
		// with limit 10.
		assertEquals("[9, 8, 7]", lids(db.getLogs(1, 0, 3, true)));
		assertEquals("[9, 8, 7]", lids(db.getLogs(1, -1, 3, false)));
		assertEquals("[9, 8, 7, 6]", lids(db.getLogs(1, 4, 10, true)));
		assertEquals("[9, 8]", lids(db.getLogs(1, 6, 2, true)));
		assertEquals("[4, 3]", lids(db.getLogs(1, 6, 2, false)));
		assertEquals("[4, 3, 2, 1]", lids(db.getLogs(1, 6, 10, false)));
	}

	@Test
	public void leavingBeforeAMessagesLookupEndsStaysOut() throws Exception {
		// Two rows: the welcome notice and the one request, row 0 being the request.
		withLogs(1);
		MainActivity main = openFriendsTabRow(0);
		ListView list = list(main);
		waitFor(() -> rows(list) == 2);
		int position = list.getHeaderViewsCount();
		list.performItemClick(row(list, 0), position, list.getItemIdAtPosition(position));
		// Going back before the tap's lookup finishes, then letting tasks end, must not push
		// BasicInfoFragment onto the screen the user left.
		main.onBackPressed();
		finishTasks();
		assertTrue(!(top(main) instanceof BasicInfoFragment));
	}

	/**
	 * Formats lids as "[9, 8, 7]" so that expected results read as one string.
	 */
	private static String lids(List<Log> logs) {
		StringBuilder sb = new StringBuilder();
		for (Log log : logs)
			sb.append(sb.length() == 0 ? "" : ", ").append(log.getLid());
		return "[" + sb + "]";
	}
}
