/*
 * Adds friend helpers on top of AppHarness. Each server call goes through post or ok, and ok fails
 * the test unless the answer's error code is 0. The token comes from what signIn left in Session.
 * befriend combines newAccount, ask, serverLogs and a reply into an accepted friendship.
 * openFriendsTabRow and the row helpers drive MainActivity's Friends tab, and they skip header
 * views so that index 0 always means the first real row.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synoria.smartbp.common.IJson;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.fragment.MainFragment;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.model.Log;
import com.synoria.smartbp.request.FriendListRequest;
import com.synoria.smartbp.request.FriendRequest;
import com.synoria.smartbp.request.FriendResponseRequest;
import com.synoria.smartbp.request.PageRequest;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.response.FriendsResponse;
import com.synoria.smartbp.response.LogMsgResponse;
import com.synoria.smartbp.system.APIs;

import java.util.List;

import org.robolectric.Robolectric;

/** Set-up shared by the friends and messages tests: accounts, friendships, the Friends tab's rows. */
public abstract class FriendsHarness extends AppHarness {

	protected APIs apis() {
		return APIs.getInstance(app);
	}

	protected String token() {
		// Reads the token that signIn saved, so it is valid only after signIn has run.
		return Session.getInstance(app).getToken();
	}

	protected void ok(String url, IJson request) throws Exception {
		assertEquals(0, post(url, request, BaseResponse.class).getError().getCode());
	}

	/** from asks to (by uid) to be friends, as AccountDetailFragment does. */
	protected void ask(AccountResponse from, int to) throws Exception {
		ask(from.getToken(), from.getAccount().getUid(), to);
	}

	protected void ask(String token, int from, int to) throws Exception {
		FriendRequest ask = new FriendRequest();
		ask.setToken(token);
		ask.setUid(from);
		// acc_id is the account being asked.
		ask.setAcc_id(to);
		ok(apis().getFriendRequestHttp(), ask);
	}

	/** The logs the server keeps for the signed-in account, newest first. */
	protected List<Log> serverLogs(int uid, String token) throws Exception {
		PageRequest page = new PageRequest();
		page.setToken(token);
		page.setUid(uid);
		return post(apis().getMsgHttp(), page, LogMsgResponse.class).getList();
	}

	/** A new account that asks me, and I accept on the server. */
	protected AccountResponse befriend(Account me, String phone) throws Exception {
		AccountResponse other = newAccount(phone, "secret2");
		ask(other, me.getUid());
		FriendResponseRequest yes = new FriendResponseRequest();
		yes.setToken(token());
		yes.setUid(me.getUid());
		// My newest log is taken to be the request other just made. No other log for my account
		// may be created between these two calls.
		yes.setFid(serverLogs(me.getUid(), token()).get(0).getFid());
		yes.setReply(1);
		ok(apis().getFriendResponseHttp(), yes);
		return other;
	}

	protected List<Friend> serverFriends(int uid, String token) throws Exception {
		FriendListRequest list = new FriendListRequest();
		list.setToken(token);
		list.setUid(uid);
		return post(apis().getFriendsListHttp(), list, FriendsResponse.class).getList();
	}

	/** Opens MainActivity's Friends tab and taps its row: 0 messages, 1 friends. */
	protected MainActivity openFriendsTabRow(int row) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainFragment mainFragment = shown(main, MainFragment.class);
		((FragmentTabHost) mainFragment.getView()).setCurrentTab(0);
		// waitFor(() -> true) idles the main looper once, which lets the tab switch commit.
		waitFor(() -> true);
		ListView rows = (ListView) mainFragment.getChildFragmentManager().findFragmentByTag("friend").getView().findViewById(R.id.list_holder);
		// The adapter builds a fresh view for the row, so the click works without laying the list
		// out.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		waitFor(() -> true);
		return main;
	}

	/** Rows of a list, not counting its pull-to-refresh header. */
	protected static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount();
	}

	/** The view of a list row as the list shows it, laid out. */
	protected static View row(ListView list, int i) {
		// Selecting the row first brings it into the visible range, so the layout below creates
		// its child view.
		list.setSelection(i + list.getHeaderViewsCount());
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Children are indexed from the first visible position, which counts the header.
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void tap(ListView list, int i) {
		int position = i + list.getHeaderViewsCount();
		// The item id is read from the adapter at the header-shifted position.
		list.performItemClick(row(list, i), position, list.getItemIdAtPosition(position));
		waitFor(() -> true);
	}
}
