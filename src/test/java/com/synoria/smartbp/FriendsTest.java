/*
 * Exercises the Friends tab against the test server. Signed-in accounts are made friends through
 * FriendsHarness. The tests then drive the list, the add-friend search, a friend's info screen and
 * the friend sync, checking both the views and what the server reports. A test content provider
 * plays the phone's contacts, so picking a contact needs no device. Server state is read back
 * after each UI action.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synoria.smartbp.content.DBHelper;
import com.synoria.smartbp.content.Help;
import com.synoria.smartbp.fragment.AccountDetailFragment;
import com.synoria.smartbp.fragment.AddFriendsFragment;
import com.synoria.smartbp.fragment.FriendInfoFragment;
import com.synoria.smartbp.fragment.FriendsFragment;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.model.BPRecord;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.model.Log;
import com.synoria.smartbp.request.FriendListRequest;
import com.synoria.smartbp.request.HashRequest;
import com.synoria.smartbp.request.RecordRequest;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.threads.FriendSynTask;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The friends list, adding a friend, a friend's details. */
public class FriendsTest extends FriendsHarness {

	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// A downward drag from near the top over 100 ms, the gesture the list treats as
		// pull-to-refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	@Test
	public void friendsListSyncsRefreshesAndDeletes() throws Exception {
		Account me = signIn("+8613800000031", "secret1");
		befriend(me, "+8613800000032");
		MainActivity main = openFriendsTabRow(1);
		ListView list = (ListView) shown(main, FriendsFragment.class).getView().findViewById(R.id.friend_list_holder);
		waitFor(() -> rows(list) == 1);
		assertEquals("+8613800000032", text(row(list, 0), R.id.name_holder));

		// a pull without a network must leave the list free for the next pull
		android.net.ConnectivityManager net = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored right after the offline pull.
		android.net.NetworkInfo online = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		pull(list);
		shadowOf(net).setActiveNetworkInfo(online);
		befriend(me, "+8613800000033");
		pull(list);
		// The second pull sees the friendship made in between, so the list grows to two rows.
		waitFor(() -> rows(list) == 2);

		assertTrue(row(list, 0).performLongClick());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The name is read before confirming, so the test can check that the other friend is the
		// one left, in the list and on the server.
		String deleted = text(row(list, 0), R.id.name_holder);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list) == 1);
		assertEquals(1, serverFriends(me.getUid(), token()).size());
		assertNotEquals(deleted, text(row(list, 0), R.id.name_holder));
		assertNotEquals(deleted, serverFriends(me.getUid(), token()).get(0).getPhone());

		// leaving the list while a sync is under way
		pull(list);
		// finishTasks drains the sync that is still running, so its result arrives after the
		// screen is gone and within this test.
		main.onBackPressed();
		finishTasks();
	}

	/** The phone's contacts: contact 1 has the numbers 13800000044 and 13800000043. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c;
			// Phone numbers come back only for contact id 1, which the app passes as the first
			// selection argument.
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				c = new MatrixCursor(new String[] { "data1", "data2" });
				if (args[0].equals("1")) {
					c.addRow(new Object[] { "13800000044", 2 });
					// The second number has a country code and spaces, so the test can check what
					// the app keeps from a picked number.
					c.addRow(new Object[] { "+86 138 0000 0043", 2 });
				}
			} else {
				c = new MatrixCursor(new String[] { "_id", "has_phone_number" });
				// Any other Uri gets one contact whose id is the Uri's last path segment and that
				// has a phone number.
				c.addRow(new Object[] { uri.getLastPathSegment(), 1 });
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void addFriendBySearchThenRequest() throws Exception {
		Account me = signIn("+8613800000041", "secret1");
		AccountResponse other = newAccount("+8613800000042", "secret2");
		MainActivity main = openFriendsTabRow(1);
		View noFriend = shown(main, FriendsFragment.class).getView().findViewById(R.id.no_friend_holder);
		waitFor(() -> noFriend.getVisibility() == View.VISIBLE);
		noFriend.findViewById(R.id.add_friend_holder).performClick();
		View search = shown(main, AddFriendsFragment.class).getView();
		EditText phone = (EditText) search.findViewById(R.id.phone_input_holder);

		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		search.findViewById(R.id.chose_phone_holder).performClick();
		// Answers the contact picker with contact 1, as if the user had chosen it.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
		// Advances the main looper clock by 600 ms, so delayed work posted after the result has
		// run before the number dialog is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		// Picking the second number fills in 13800000043: the +86 and the spaces are dropped.
		assertEquals("13800000043", phone.getText().toString());

		phone.setText("13800000042");
		search.findViewById(R.id.search_holder).performClick();
		waitFor(() -> shown(main, AccountDetailFragment.class) != null);
		// The search finds the account stored with its +86 prefix and shows that number in the
		// action bar.
		assertEquals("+8613800000042", ((TextView) main.getSupportActionBar().getCustomView()).getText().toString());
		TextView send = (TextView) shown(main, AccountDetailFragment.class).getView().findViewById(R.id.btn_holder);
		assertEquals("Add as friend", send.getText().toString());
		send.performClick();
		waitFor(() -> "Friend request sent".equals(ShadowToast.getTextOfLatestToast()));
		List<Log> theirs = serverLogs(other.getAccount().getUid(), other.getToken());
		// The asked account's newest log has type 2, and the asker's newest log has type 1.
		assertEquals(2, theirs.get(0).getLtype());
		assertEquals(1, serverLogs(me.getUid(), token()).get(0).getLtype());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After a second, the detail screen is gone and the search screen is back on top.
		assertTrue(shown(main, AddFriendsFragment.class).isResumed());

		shown(main, AddFriendsFragment.class).getView().findViewById(R.id.search_holder).performClick();
		waitFor(() -> shown(main, AccountDetailFragment.class) != null);
		shown(main, AccountDetailFragment.class).getView().findViewById(R.id.btn_holder).performClick();
		// A second request to the same account still ends in a toast, the second one shown.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown(main, AddFriendsFragment.class).isResumed());
	}

	@Test
	public void friendInfoNamesSharesShowsGraphDeletes() throws Exception {
		Account me = signIn("+8613800000051", "secret1");
		AccountResponse other = befriend(me, "+8613800000052");
		RecordRequest upload = new RecordRequest();
		upload.setToken(other.getToken());
		upload.setUid(other.getAccount().getUid());
		upload.setRecord(new BPRecord());
		upload.getRecord().setSystolic(128);
		upload.getRecord().setDiastolic(82);
		upload.getRecord().setPulse(70);
		upload.getRecord().setRdatetime("2026-01-02 08:00:00");
		ok(apis().getUploadRecordHttp(), upload);
		MainActivity main = openFriendsTabRow(1);
		ListView list = (ListView) shown(main, FriendsFragment.class).getView().findViewById(R.id.friend_list_holder);
		waitFor(() -> rows(list) == 1);
		tap(list, 0);
		FriendInfoFragment info = (FriendInfoFragment) main.getSupportFragmentManager().findFragmentById(R.id.placeHolder);
		View view = info.getView();

		EditText mark = (EditText) view.findViewById(R.id.markname_holder);
		mark.setText("Bob");
		// The mark name is saved by the keyboard's send action, not by a button.
		mark.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> "Bob".equals(friend(me).getMarkname()));
		// Access starts on, and the switch turns it off on the server.
		assertTrue(friend(me).isAccess());
		view.findViewById(R.id.allowed_switch_holder).performClick();
		waitFor(() -> !friend(me).isAccess());

		view.findViewById(R.id.look_info_btnn_holder).performClick();
		waitFor(() -> true);
		ListView table = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.placeHolder).getView().findViewById(R.id.table_holder);
		// The friend's graph shows the one reading uploaded above.
		waitFor(() -> rows(table) == 1);
		main.onBackPressed();
		waitFor(() -> info.isResumed());

		info.getView().findViewById(R.id.delete_holder).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shown(main, FriendsFragment.class) != null && shown(main, FriendsFragment.class).isResumed());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals(0, serverFriends(me.getUid(), token()).size());
		// Deleting removes the friendship on the server for both accounts.
		assertEquals(0, serverFriends(other.getAccount().getUid(), other.getToken()).size());
	}

	private String sync(Account me) throws Exception {
		FriendListRequest request = new FriendListRequest();
		request.setToken(token());
		request.setUid(me.getUid());
		new FriendSynTask(app, request, null).doTaskInBackgroud(request);
		StringBuilder sb = new StringBuilder();
		// Lists every local friend row as uid:acc_id, sorted and across all accounts, so rows
		// belonging to other accounts show up too.
		try (Cursor c = DBHelper.getInstance(app).getSqlHelper().getReadableDatabase().rawQuery(
				"select uid, acc_id from friend order by uid, acc_id", null)) {
			while (c.moveToNext())
				sb.append(c.getInt(0)).append(':').append(c.getInt(1)).append(' ');
		}
		// Each sync leaves exactly one Help row of type 3 for the account; it stays at one after
		// three syncs.
		try (Cursor c = app.getContentResolver().query(Help.HELP, null, "uid=? and type=3", new String[] { "" + me.getUid() }, null)) {
			assertEquals(1, c.getCount());
		}
		return sb.toString().trim();
	}

	@Test
	public void friendSyncKeepsJustTheServersFriendsOfThatAccount() throws Exception {
		Account me = signIn("+8613800000061", "secret1");
		int first = befriend(me, "+8613800000062").getAccount().getUid();
		int second = befriend(me, "+8613800000063").getAccount().getUid();
		Friend gone = new Friend();
		gone.setAcc_id(900);
		// A local friend 900 that the server does not have; the sync removes it.
		DBHelper.getInstance(app).updateFriend(gone, me.getUid());
		String others = (me.getUid() + 1000) + ":900";
		// The same friend stored under another uid must survive, because the sync touches only
		// this account's rows. For uid 5, this row reads 1005:900.
		DBHelper.getInstance(app).updateFriend(gone, me.getUid() + 1000);
		assertEquals(me.getUid() + ":" + first + " " + me.getUid() + ":" + second + " " + others, sync(me));

		HashRequest delete = new HashRequest();
		delete.put("token", token());
		delete.put("uid", me.getUid());
		delete.put("acc_id", first);
		// After a delete on the server, syncing again drops that friend locally as well, until
		// only the other account's row is left.
		ok(apis().getDeleteFriendHttp(), delete);
		assertEquals(me.getUid() + ":" + second + " " + others, sync(me));
		delete.put("acc_id", second);
		ok(apis().getDeleteFriendHttp(), delete);
		assertEquals(others, sync(me));
	}

	private Friend friend(Account me) {
		try {
			return serverFriends(me.getUid(), token()).get(0);
		} catch (Exception e) {
			// Wraps the checked exception so that this helper can be called inside a waitFor
			// lambda.
			throw new RuntimeException(e);
		}
	}
}
