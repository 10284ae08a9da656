/*
 * Tests each rule on its own, mostly without the server, calling the helpers directly instead of
 * going through the screens. Only the callback test makes a request, through TasksManager, and it
 * polls with waitFor for the answer. Between phases the Session singleton is dropped by
 * reflection, so a new instance must rebuild itself from what was stored.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.model.Log;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.response.Response;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules the account's screens rest on: input checks, MD5, the server error alert, the session,
 * and a task handing its answer to the callback.
 */
public class AccountRulesTest extends AppHarness {

	@Test
	public void phoneAndPasswordChecks() {
		// As these cases pin it, a valid phone is +86, then 1, then ten more digits; the bare
		// number, another first digit, one digit too few or too many, a letter and null all fail.
		assertTrue(Utils.validMobilePhone("+8613800000000"));
		assertFalse(Utils.validMobilePhone("13800000000"));
		assertFalse(Utils.validMobilePhone("+8623800000000"));
		assertFalse(Utils.validMobilePhone("+861380000000"));
		assertFalse(Utils.validMobilePhone("+86138000000000"));
		assertFalse(Utils.validMobilePhone("+86138000a0000"));
		assertFalse(Utils.validMobilePhone(null));

		// Passwords of 6 to 16 characters pass; 5 characters, 17 characters, a space inside and
		// null all fail.
		assertTrue(Utils.validPassword("abc123"));
		assertTrue(Utils.validPassword("abcdefghij123456"));
		assertFalse(Utils.validPassword("abc12"));
		assertFalse(Utils.validPassword("abcdefghij1234567"));
		assertFalse(Utils.validPassword("abc 123"));
		assertFalse(Utils.validPassword(null));
	}

	@Test
	public void md5IsLowerCaseHexOfThirtyTwoDigits() {
		// The second hash begins with zeros, so the result keeps leading zero digits and always
		// has 32 of them.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.MD5("123456"));
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", Utils.MD5("363"));
	}

	@Test
	public void aCallbackOnlyTheTaskHoldsGetsTheAnswerAfterACollection() {
		Account account = new Account();
		account.setPhone("+8613800000009");
		account.setPassword(Utils.MD5("secret1"));
		final List<Integer> codes = new ArrayList<>();
		// The anonymous callback is referenced only by the task. System.gc() runs before the wait,
		// so if the task held the callback weakly it could be collected and codes would stay
		// empty. The single 1004 shows that onSuccess ran once and that onException, which would
		// add -1, never ran.
		TasksManager.createITaskAndExec(app, TasksManager.LOGIN_TASK_IDENTITY, APIs.getInstance(app).getLoginHttp(),
				account, new ITask.ITaskCallback<AccountResponse, Exception>() {
					public void beforeTask(String identity) {
					}

					public void afterTask(String identity) {
					}

					public void afterCancel(String identity) {
					}

					public void onSuccess(String identity, AccountResponse success) {
						codes.add(success.getError().getCode());
					}

					public void onException(String identity, Exception exception) {
						codes.add(-1);
					}
				}, AccountResponse.class);
		System.gc();
		waitFor(() -> !codes.isEmpty());
		assertEquals("[1004]", codes.toString());
	}

	@Test
	public void responseAlertShowsTheCodesOwnTextOrTheGenericOne() {
		ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
		AccountActivity a = controller.get();
		List<Integer> closed = new ArrayList<>();
		// A code with its own string shows that text, and closing the alert hands the code to the
		// listener.
		AlertMessage.showResponseAlert(a.getSupportFragmentManager(), 1004, closed::add);
		AlertDialog known = AccountJobsTest.alert();
		assertEquals(a.getString(R.string.error1004), AccountJobsTest.message(known));
		AccountJobsTest.press(known, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(1004), closed);

		// 1001 has no string of its own, so the generic error text shows; a null listener is
		// accepted.
		AlertMessage.showResponseAlert(a.getSupportFragmentManager(), 1001, null);
		AlertDialog unknown = AccountJobsTest.alert();
		assertEquals(a.getString(R.string.error), AccountJobsTest.message(unknown));
		AccountJobsTest.press(unknown, AlertDialog.BUTTON_POSITIVE);

		// Code 0 shows no alert: after idling, the latest dialog is still the one already closed.
		AlertMessage.showResponseAlert(a.getSupportFragmentManager(), 0, closed::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// With no network, checkNet returns false and shows the network alert itself.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(a.checkNet());
		assertEquals(a.getString(R.string.invalid_network_msg), AccountJobsTest.message(AccountJobsTest.alert()));
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(null));
	}

	@Test
	public void sessionSurvivesARestartAndBroadcastsLoginChanges() throws Exception {
		// Records every broadcast of the login-status action that carries the login category.
		List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Session.LOGIN_STATUS_CHANGED);
		filter.addCategory(Session.LOGIN_CATEGORY);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);

		Account account = new Account();
		account.setUid(42);
		account.setPhone("+8613800000042");
		Session session = Session.getInstance(app);
		session.setAccount(account);
		session.setToken("t42");
		// Setting login to true twice and then committing must yield exactly one broadcast.
		session.setLogin(true);
		session.setLogin(true);
		session.Commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.size());

		// The token, uid and phone survive because Commit stored them and the new instance reads
		// them back.
		session = restart();
		assertTrue(session.isLogin());
		assertEquals("t42", session.getToken());
		assertEquals(42, session.getUid());
		assertEquals("+8613800000042", session.getAccount().getPhone());

		// Clearing the account and committing broadcasts again; after a restart, it leaves no
		// login, no token and uid 0.
		session.setAccount(null);
		session.Commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, heard.size());
		session = restart();
		assertFalse(session.isLogin());
		assertNull(session.getToken());
		assertEquals(0, session.getUid());
	}

	/**
	 * Sets Session's private static instance field to null by reflection, so the next getInstance
	 * builds a new session from the stored state.
	 */
	private Session restart() throws Exception {
		Field instance = Session.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return Session.getInstance(app);
	}

	@Test
	public void parcelledArraysComeBackWithEveryItem() {
		Friend friend = new Friend();
		friend.setMarkname("Mum");
		Log log = new Log();
		log.setContent("hello");
		Response error = new Response();
		error.setCode(1004);
		BaseResponse base = new BaseResponse();
		base.setError(error);
		// All the arrays share one parcel and are read back in the order they were written. Each
		// CREATOR must read exactly what its writeToParcel wrote, or every later array comes back
		// wrong.
		Parcel p = Parcel.obtain();
		p.writeTypedArray(new Account[] { new Account(), new Account() }, 0);
		p.writeTypedArray(new Friend[] { friend }, 0);
		p.writeTypedArray(new Log[] { log }, 0);
		p.writeTypedArray(new Response[] { error }, 0);
		p.writeTypedArray(new BaseResponse[] { base }, 0);
		p.setDataPosition(0);
		assertEquals(2, p.createTypedArray(Account.CREATOR).length);
		assertEquals("Mum", p.createTypedArray(Friend.CREATOR)[0].getMarkname());
		assertEquals("hello", p.createTypedArray(Log.CREATOR)[0].getContent());
		assertEquals(1004, p.createTypedArray(Response.CREATOR)[0].getCode());
		assertEquals(1004, p.createTypedArray(BaseResponse.CREATOR)[0].getError().getCode());
		p.recycle();
	}
}
