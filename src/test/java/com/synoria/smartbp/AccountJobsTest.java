/*
 * Drives the real account screens under Robolectric against the harness's stub ApiServer: tests
 * type into fields, click buttons and press alert buttons, then check the screens, the Session
 * singleton and the server. Requests run asynchronously, so any step that needs an answer goes
 * through waitFor or alert(), which poll until a condition holds. press idles the main looper, so
 * UI changes the app posts have run before the next check. serverLogin and tokenCheck post
 * straight to the server, bypassing the screens, so a test can see whether a password or token is
 * still accepted. Tests of the main screen sign in through main and reach settings through more.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.synoria.smartbp.common.BaiduPushSession;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.fragment.ActiveAccountFragment;
import com.synoria.smartbp.fragment.ForgetPasswordFragment;
import com.synoria.smartbp.fragment.LoginFragment;
import com.synoria.smartbp.fragment.MainFragment;
import com.synoria.smartbp.fragment.ModifyPasswordFragment;
import com.synoria.smartbp.fragment.RegisterFragment;
import com.synoria.smartbp.fragment.SettingFragment;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.request.HashRequest;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.response.NeedActiveResponse;
import com.synoria.smartbp.system.APIs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** The account's screens, from registering to logging out. */
public class AccountJobsTest extends AppHarness {

	/**
	 * Writes the whole text into the EditText with the given id under root in one step, the way a
	 * user would have typed it.
	 */
	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** Waits for the next alert the app shows and returns it. */
	static AlertDialog alert() {
		// Both checks are needed: the latest dialog stays reachable after it is dismissed, so only
		// isShowing tells a new, open alert from the one just closed.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Reads the text in the dialog's standard message view, the view that AlertDialog's message
	 * fills.
	 */
	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * After the click the main looper is idled, so whatever the button's handler posted, such as a
	 * fragment change, has run before the next assertion.
	 */
	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next intent the activity started and returns its target class name. Each call
	 * consumes one intent; with none pending, getNextStartedActivity gives null and this throws
	 * NullPointerException.
	 */
	static String startedActivity(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Account response of a login as the server answers it. */
	AccountResponse serverLogin(String phone, String password) throws Exception {
		// Posts straight to the login URL with the password run through Utils.MD5. The tests below
		// read the error code: 0 on a matching password, 1004 for a wrong one, and 1017 for an
		// account that is registered but not yet activated.
		Account account = new Account();
		account.setPhone(phone);
		account.setPassword(Utils.MD5(password));
		return post(APIs.getInstance(app).getLoginHttp(), account, AccountResponse.class);
	}

	/**
	 * Builds a new AccountActivity through create, start and resume; the tests expect it to open
	 * on the login screen.
	 */
	private AccountActivity open() {
		return Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	/**
	 * Fills the login form exactly as given, without a country prefix, and submits; the outcome
	 * arrives later, so callers wait for an alert or for the session.
	 */
	private void login(AccountActivity a, String phone, String password) {
		View v = shown(a, LoginFragment.class).getView();
		type(v, R.id.phone_holder, phone);
		type(v, R.id.password_holder, password);
		v.findViewById(R.id.submit_holder).performClick();
	}

	/**
	 * Goes from the login screen to registration and enters the password twice so the repeat field
	 * matches. It then submits and waits for the activation screen, which appears only after the
	 * server answers.
	 */
	private ActiveAccountFragment register(AccountActivity a, String phone, String password) {
		shown(a, LoginFragment.class).getView().findViewById(R.id.register_holder).performClick();
		View v = shown(a, RegisterFragment.class).getView();
		type(v, R.id.register_phone_holder, phone);
		type(v, R.id.register_password_holder, password);
		type(v, R.id.register_repeat_holder, password);
		v.findViewById(R.id.register_submit_holder).performClick();
		waitFor(() -> shown(a, ActiveAccountFragment.class) != null);
		return shown(a, ActiveAccountFragment.class);
	}

	@Test
	public void registerOpensTheActivationScreen() throws Exception {
		assertNotNull(register(open(), "13800000003", "secret3"));
		// The stub's last SMS to the prefixed number must hold exactly one run of six digits, the
		// code. Until activation, a login for this account gets 1017.
		assertTrue(server.lastSms("+8613800000003").matches("\\D*\\d{6}\\D*"));
		assertEquals(1017, serverLogin("+8613800000003", "secret3").getError().getCode());
	}

	@Test
	public void activateWithTheSmsCodeAfterAskingANewOne() throws Exception {
		AccountActivity a = open();
		View v = register(a, "13800000004", "secret4").getView();
		TextView again = (TextView) v.findViewById(R.id.active_message_holder);
		// Right after registration the resend link is disabled while a countdown runs: it is still
		// off after 59 s, and on after 60 s with its normal label.
		assertFalse(again.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(again.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(again.isEnabled());
		assertEquals(a.getString(R.string.get_active_code_again), again.getText().toString());

		// Asking again must restart the countdown, shown by the label reading 59 and the link
		// being disabled.
		String first = server.lastSms("+8613800000004");
		again.performClick();
		waitFor(() -> "59".equals(again.getText().toString()));
		assertFalse(again.isEnabled());
		// The server may send the same code again, so the old code is tried only when the new SMS
		// differs; it must then be refused with the error1019 alert.
		if (!first.equals(server.lastSms("+8613800000004"))) {
			type(v, R.id.active_code_holder, first.replaceAll("\\D", ""));
			v.findViewById(R.id.send_holder).performClick();
			assertEquals(a.getString(R.string.error1019), message(alert()));
			press(alert(), AlertDialog.BUTTON_POSITIVE);
		}

		// The digits of the latest SMS activate the account, which also logs it in; the alert that
		// follows is closed with its negative button, which leads to MainActivity, and the server
		// now accepts the password.
		type(v, R.id.active_code_holder, server.lastSms("+8613800000004").replaceAll("\\D", ""));
		v.findViewById(R.id.send_holder).performClick();
		waitFor(() -> Session.getInstance(app).isLogin());
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), startedActivity(a));
		assertEquals(0, serverLogin("+8613800000004", "secret4").getError().getCode());
	}

	@Test
	public void loginShowsTheAppsAlertsAndReachesMain() throws Exception {
		// newAccount gives an account that the last login below reaches MainActivity with, while
		// the raw register post leaves +8613800000015 registered but not activated.
		newAccount("+8613800000005", "secret5");
		Account inactive = new Account();
		inactive.setPhone("+8613800000015");
		inactive.setPassword(Utils.MD5("secret15"));
		post(APIs.getInstance(app).getRegisterHttp(), inactive, NeedActiveResponse.class);
		AccountActivity a = open();

		// Ten digits fail the phone check and five characters fail the password check. A wrong
		// password for a real account gets the error1004 alert, and the session stays logged out.
		login(a, "1380000000", "secret5");
		assertEquals(a.getString(R.string.invalid_phone_msg), message(alert()));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		login(a, "13800000005", "12345");
		assertEquals(a.getString(R.string.invalid_password_msg), message(alert()));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		login(a, "13800000005", "secret6");
		assertEquals(a.getString(R.string.error1004), message(alert()));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(Session.getInstance(app).isLogin());

		// For the inactive account the error1017 alert comes first, and the activation screen
		// opens only once that alert is closed.
		login(a, "13800000015", "secret15");
		assertEquals(a.getString(R.string.error1017), message(alert()));
		assertNull(shown(a, ActiveAccountFragment.class));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(shown(a, ActiveAccountFragment.class));

		// The first activity now shows the activation screen, so a fresh one logs in; the phone
		// was typed without +86, yet the session stores it with the prefix.
		a = open();
		login(a, "13800000005", "secret5");
		waitFor(() -> Session.getInstance(app).isLogin());
		assertEquals(MainActivity.class.getName(), startedActivity(a));
		assertEquals("+8613800000005", Session.getInstance(app).getAccount().getPhone());
	}

	@Test
	public void forgotPasswordSendsOneThatLogsIn() throws Exception {
		newAccount("+8613800000006", "secret6");
		AccountActivity a = open();
		shown(a, LoginFragment.class).getView().findViewById(R.id.forgetpassword_holder).performClick();
		View v = shown(a, ForgetPasswordFragment.class).getView();
		type(v, R.id.phone_holder, "13800000006");
		// The sent-password alert closes the forgot-password screen and returns to login.
		v.findViewById(R.id.send_holder).performClick();
		assertEquals(a.getString(R.string.pssword_sent), message(alert()));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertNull(shown(a, ForgetPasswordFragment.class));

		// The new password is the SMS's last space-separated word; it logs in, and afterwards the
		// old password is refused with 1004.
		String sms = server.lastSms("+8613800000006");
		login(a, "13800000006", sms.substring(sms.lastIndexOf(' ') + 1));
		waitFor(() -> Session.getInstance(app).isLogin());
		assertEquals(MainActivity.class.getName(), startedActivity(a));
		assertEquals(1004, serverLogin("+8613800000006", "secret6").getError().getCode());
	}

	/**
	 * Signs in through the harness with secret7, which the tests then treat as the current
	 * password, before MainActivity is built.
	 */
	private MainActivity main(String phone) throws Exception {
		signIn(phone, "secret7");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Switches the main fragment's tab host to tab 2 and returns the child fragment tagged more,
	 * which holds the settings list.
	 */
	private SettingFragment more(MainActivity m) {
		MainFragment main = shown(m, MainFragment.class);
		// Robolectric's TabHost keeps the tabs without their views: a tab's click is setCurrentTab.
		((TabHost) main.getView().findViewById(android.R.id.tabhost)).setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		return (SettingFragment) main.getChildFragmentManager().findFragmentByTag("more");
	}

	/**
	 * Reads the stub server's private pushes map by reflection and reports whether uid has an
	 * entry. The read holds the server object's monitor, so it stays in step with any server code
	 * that locks the same object.
	 */
	private boolean pushRegistered(int uid) throws Exception {
		Field pushes = ApiServer.class.getDeclaredField("pushes");
		pushes.setAccessible(true);
		synchronized (server) {
			return ((Map<?, ?>) pushes.get(server)).containsKey(uid);
		}
	}

	/** The server's answer to a call with the given token: 5 once the token has ended. */
	private int tokenCheck(String token, int uid) throws Exception {
		// Any token-checked call would do; the friends-list URL is used, and the answer is parsed
		// as AccountResponse only to read its error code.
		HashRequest request = new HashRequest();
		request.put("token", token);
		request.put("uid", uid);
		return post(APIs.getInstance(app).getFriendsListHttp(), request, AccountResponse.class).getError().getCode();
	}

	@Test
	public void logoutFromSettingsUnregistersThePushFirst() throws Exception {
		MainActivity m = main("+8613800000007");
		Session session = Session.getInstance(app);
		int uid = session.getUid();
		String token = session.getToken();
		// Push registration finishes some time after login, so the test waits until the push
		// session records this uid before checking the server's map.
		waitFor(() -> String.valueOf(uid).equals(BaiduPushSession.getInstance(app).getRegisterAccountId()));
		assertTrue(pushRegistered(uid));

		ListView list = (ListView) more(m).getView().findViewById(R.id.setting_list_holder);
		// The last row of the settings list carries the logout button; getView builds that row
		// from the adapter so its button can be clicked.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btn_holder).performClick();
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		// After the confirmation, logout must end with no session token, no push entry on the
		// server, an empty push account id, and the old token refused with 5.
		waitFor(() -> !session.isLogin());
		assertNull(session.getToken());
		assertFalse(pushRegistered(uid));
		assertEquals("", BaiduPushSession.getInstance(app).getRegisterAccountId());
		assertEquals(5, tokenCheck(token, uid));

		// Once logged out, row 1 of the settings list starts AccountActivity.
		list.performItemClick(null, 1, 1);
		assertEquals(AccountActivity.class.getName(), startedActivity(m));
	}

	@Test
	public void changedPasswordReplacesTheOldOne() throws Exception {
		MainActivity m = main("+8613800000020");
		ListView list = (ListView) more(m).getView().findViewById(R.id.setting_list_holder);
		// Row 2 opens the password-change screen. After submit the screen closes and shows the
		// success toast, and only the new password logs in afterwards.
		list.performItemClick(null, 2, 2);
		View v = shown(m, ModifyPasswordFragment.class).getView();
		type(v, R.id.please_input_old_pass, "secret7");
		type(v, R.id.please_input_new_pass, "secret20");
		type(v, R.id.please_input_pass_again, "secret20");
		v.findViewById(R.id.submit_holder).performClick();
		waitFor(() -> shown(m, ModifyPasswordFragment.class) == null);
		assertEquals(m.getString(R.string.modify_password_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1004, serverLogin("+8613800000020", "secret7").getError().getCode());
		assertEquals(0, serverLogin("+8613800000020", "secret20").getError().getCode());
	}

	@Test
	public void expiredTokenLeadsToTheLoginScreen() throws Exception {
		signIn("+8613800000025", "secret25");
		// With every token expired on the server, the request MainActivity makes on start is
		// refused; the error5 alert shows, and its OK button leads back to AccountActivity.
		server.expireTokens();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog expired = alert();
		assertEquals(m.getString(R.string.error5), message(expired));
		press(expired, AlertDialog.BUTTON_POSITIVE);
		assertEquals(AccountActivity.class.getName(), startedActivity(m));
	}

	@Test
	public void tasksHelperLogoutClearsTheSessionAfterTheServer() throws Exception {
		MainActivity m = main("+8613800000027");
		Session session = Session.getInstance(app);
		int uid = session.getUid();
		String token = session.getToken();
		// Logout runs asynchronously: right after the call the session is still logged in, and it
		// is cleared only later. The cleared state includes the IS_LOGIN_KEY flag in the smartBp
		// preferences, read with true as the default so that a missing key fails.
		TasksHelper.Logout(m);
		assertTrue(session.isLogin());
		waitFor(() -> !session.isLogin());
		assertNull(session.getToken());
		assertFalse(app.getSharedPreferences("smartBp", 0).getBoolean("IS_LOGIN_KEY", true));
		assertEquals(5, tokenCheck(token, uid));
	}

	@Test
	public void resendLinkCountsOnAfterAPauseAndStaysUsableWhenNothingIsSent() throws Exception {
		var controller = Robolectric.buildActivity(AccountActivity.class).setup();
		View v = register(controller.get(), "13800000028", "secret28").getView();
		TextView again = (TextView) v.findViewById(R.id.active_message_holder);
		// A pause and resume during the countdown must not stop it: after 60 s the link is enabled
		// again.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(again.isEnabled());
		// With no active network the click sends nothing, and the link must stay enabled rather
		// than start a countdown.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		again.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isEnabled());
	}

	@Test
	public void refusedUnregisterEndsTheProgress() throws Exception {
		MainActivity m = main("+8613800000028");
		int uid = Session.getInstance(app).getUid();
		waitFor(() -> String.valueOf(uid).equals(BaiduPushSession.getInstance(app).getRegisterAccountId()));
		// With tokens expired, the logout request is refused; the error5 alert shows, and the
		// progress view must be gone rather than left visible.
		server.expireTokens();
		ListView list = (ListView) more(m).getView().findViewById(R.id.setting_list_holder);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btn_holder).performClick();
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(m.getString(R.string.error5), message(alert()));
		assertEquals(View.GONE, m.findViewById(R.id.progressHolder).getVisibility());
	}
}
