/*
 * Gives every test a freshly started app: singletons are cleared, the in-JVM API and monitor
 * servers are started, and both Wi-Fi device addresses point at loopback. Tests drive the app
 * through post, which runs an app task's HTTP work synchronously, and through waitFor, which pumps
 * Robolectric's main looper while background work finishes. newAccount and signIn build on post to
 * make an activated account and install it in Session. After each test, finishTasks drains the
 * shared executor so that no late result lands in the next test.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.synoria.smartbp.common.AppUpdateInfo;
import com.synoria.smartbp.common.BaiduPushSession;
import com.synoria.smartbp.common.IJson;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.content.DBHelper;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.request.HashRequest;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.response.NeedActiveResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.MyAsynHttpTask;
import com.synoria.smartbp.threads.TasksManager;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import stubs.MonitorServer;

/**
 * Shared set-up of the app's tests: a fresh app (its singletons cleared), the API server and
 * monitor stand-ins running in this JVM, and the Wi-Fi settings pointed at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected ApiServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception {
		// Each listed class keeps its singleton in a static field named instance. Nulling it makes
		// the next getInstance build a new object against this test's Application, not reuse one
		// from an earlier test.
		for (Class<?> c : new Class<?>[] { Session.class, APIs.class, BaiduPushSession.class,
				AppUpdateInfo.class, DBHelper.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		server = ApiServer.start();
		server.reset();
		MonitorServer.start();
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the loopback addresses are stored before the test opens
		// any screen that reads WifiConfig.
		app.getSharedPreferences("WifiConfig", Context.MODE_PRIVATE).edit()
				.putString("discovery_ip", "127.0.0.1").putString("softap_ip", "127.0.0.1").commit();
	}

	/** Lets the app's tasks still under way hand their results over within this test. */
	@After
	public void finishTasks() {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) TasksManager.executor;
		// TasksManager.executor is static and shared by later tests, so it is polled here rather
		// than shut down. Results still posted to the main looper are delivered within this test.
		waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
	}

	/** Runs the main looper until cond holds: the app's tasks post their results to it. */
	protected static void waitFor(BooleanSupplier cond) {
		// The 15 s deadline turns a condition that never holds into a failed test instead of a
		// hang.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling between checks runs the callbacks that background threads have posted.
			// Without it, a condition that depends on UI updates would never change.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle after cond holds runs anything posted at the same moment. This also makes
		// waitFor(() -> true) work as a single plain idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a request as the app's own tasks do, on this thread. */
	protected <T extends IJson> T post(String url, IJson request, Class<T> cls) throws Exception {
		// doTaskInBackgroud is called directly on the calling thread, so the parsed response comes
		// back synchronously, without the executor or the looper.
		return new MyAsynHttpTask<IJson, T>(app, "test", url, request, null, cls).doTaskInBackgroud(request);
	}

	/** Registers and activates an account on the server, returning the activation's answer. */
	protected AccountResponse newAccount(String phone, String password) throws Exception {
		Account account = new Account();
		account.setPhone(phone);
		// The password is sent as its Utils.MD5 hash, the same form the test server then holds for
		// this account.
		account.setPassword(Utils.MD5(password));
		NeedActiveResponse registered = post(APIs.getInstance(app).getRegisterHttp(), account, NeedActiveResponse.class);
		assertEquals(0, registered.getError().getCode());
		HashRequest active = new HashRequest();
		active.put("uid", registered.getUid());
		active.put("activetype", 0);
		// The activation code is the last SMS the test server recorded for this phone, with every
		// non-digit removed.
		active.put("code", server.lastSms(phone).replaceAll("\\D", ""));
		return post(APIs.getInstance(app).getActiveAccountHttp(), active, AccountResponse.class);
	}

	/** A new account, logged in as LoginFragment logs in. */
	protected Account signIn(String phone, String password) throws Exception {
		AccountResponse response = newAccount(phone, password);
		Session session = Session.getInstance(app);
		session.setLogin(true);
		session.setToken(response.getToken());
		session.setAccount(response.getAccount());
		session.Commit();
		return response.getAccount();
	}

	/** The fragment shown under tag name, the class name the app adds it with. */
	@SuppressWarnings("unchecked")
	protected static <F extends Fragment> F shown(BaseActivity activity, Class<F> cls) {
		// Idling first commits pending fragment transactions; otherwise a fragment that was just
		// added would not be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return (F) activity.getSupportFragmentManager().findFragmentByTag(cls.getName());
	}
}
