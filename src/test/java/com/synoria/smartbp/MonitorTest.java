/*
 * Drives the main activity's measuring, device binding and monitor Wi-Fi screens against
 * MonitorServer, shared by every test through start(). main() builds the activity and keeps its
 * controller; clearSlots then pauses, stops and destroys it after each test, frees slots 1 and 2
 * and turns mute off. Screens open through Settings rows or menu items, top() reads the fragment
 * pushed into the place holder, and row() waits for discovered devices to fill the device list.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.synoria.smartbp.fragment.BindDeviceFragment;
import com.synoria.smartbp.fragment.MeasureFragment;
import com.synoria.smartbp.fragment.WifiSettingFragment;
import com.synoria.smartbp.fragment.inputRecordFragment;
import com.synoria.smartbp.model.Account;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.MonitorServer;

/** Measure, bind and unbind a slot, the monitor's Wi-Fi over SoftAP. */
public class MonitorTest extends AppHarness {

	/**
	 * Set by main(); clearSlots uses it, so every test must call main() before it ends.
	 */
	private ActivityController<MainActivity> controller;

	/** Pauses the screen, so that a search still under way hands it nothing after this test. */
	@After
	public void clearSlots() {
		controller.pause().stop().destroy();
		// bind(slot, 0, "") clears a slot, so the next test starts with both slots free; mute is
		// reset because one test leaves it on.
		MonitorServer.start().bind(1, 0, "");
		MonitorServer.start().bind(2, 0, "");
		MonitorServer.start().mute = false;
	}

	private MainActivity main() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Opens Settings (the More tab) and taps its row at position. */
	private void settingsRow(MainActivity activity, int position) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.setting_list_holder);
		// A null view is enough here: the item-click listener gets position and id, 4 opening the
		// device screen and 5 the Wi-Fi screen.
		list.performItemClick(null, position, position);
	}

	/** The list's row at position once the list has laid out its rows (discovery takes ~3 s). */
	private static View row(View fragmentView, int position) {
		ListView list = (ListView) fragmentView.findViewById(R.id.device_list_holder);
		// Polls until the adapter holds the headers plus the wanted row; the short idle then lets
		// the list lay out its children.
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// getChildAt counts from the first visible row, so with one header, position 0 and nothing
		// scrolled, child 1 is returned.
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	/** The screen in the activity's place holder: the app pushes these with no tag. */
	private static android.support.v4.app.Fragment top(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.placeHolder);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void yes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Resetting the shadow's record keeps a later yes() from clicking a dialog already
		// confirmed.
		ShadowAlertDialog.reset();
	}

	@Test
	public void measureShowsPressureThenTheReadingAndStops() throws Exception {
		Account me = signIn("+8613800000011", "secret1");
		MainActivity activity = main();
		shadowOf(activity).clickMenuItem(0x0201); // the Data tab's measure item
		View view = ((MeasureFragment) top(activity)).getView();
		View hint = view.findViewById(R.id.please_config_wifi_holder);
		// The hint shows before slot 2 is bound to this user; after the bind a new search must
		// list the monitor and hide it.
		waitFor(() -> hint.getVisibility() == View.VISIBLE);

		MonitorServer.start().bind(2, me.getUid(), me.getPhone());
		view.findViewById(R.id.discovery_again_holder).performClick();
		View row = row(view, 0);
		assertEquals(View.GONE, hint.getVisibility());
		assertEquals("BP Monitor", text(row, R.id.device_name_holder));

		View panel = view.findViewById(R.id.real_measure_holder);
		View start = row.findViewById(R.id.start_button_holder), stop = view.findViewById(R.id.stop_measure_holder);
		// The first run is stopped while only the panel is up, so the result fields stay empty.
		start.performClick();
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		stop.performClick();
		waitFor(() -> panel.getVisibility() == View.GONE);
		assertEquals("", text(view, R.id.sys_edit_holder)); // stopped before the reading

		start.performClick();
		// The second run waits for the systolic field to fill; the live pressure must be three
		// digits and not all zeros, with sys above dia above 0, a positive pulse and a timestamp.
		waitFor(() -> panel.getVisibility() == View.VISIBLE && text(view, R.id.sys_edit_holder).length() > 0);
		assertTrue(text(view, R.id.presure_holder).matches("\\d{3}") && !text(view, R.id.presure_holder).equals("000"));
		int sys = Integer.parseInt(text(view, R.id.sys_edit_holder));
		int dia = Integer.parseInt(text(view, R.id.dia_edit_holder));
		assertTrue(sys > dia && dia > 0 && Integer.parseInt(text(view, R.id.pulse_edit_holder)) > 0);
		assertTrue(text(view, R.id.date_edit_holder).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Once a reading is shown the stop button reads close, and clicking it hides the panel at
		// once, with no wait.
		assertEquals(activity.getString(R.string.close), ((TextView) stop).getText().toString());
		stop.performClick();
		assertEquals(View.GONE, panel.getVisibility());

		start.performClick(); // while the monitor measures, the user opens the typed-in record
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		shadowOf(activity).clickMenuItem(201);
		waitFor(() -> top(activity) instanceof inputRecordFragment);
		Thread.sleep(1000); // the measurement's messages keep coming
		// The idle delivers messages that came in during the sleep while another screen is on top;
		// the test passes if this ends without an exception.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bindThenUnbindASlot() throws Exception {
		Account me = signIn("+8613800000012", "secret1");
		MainActivity activity = main();
		settingsRow(activity, 4); // current device
		View row = row(((BindDeviceFragment) top(activity)).getView(), 0);
		assertEquals(activity.getString(R.string.un_bind), text(row, R.id.bind_info_holder));

		// The slot starts unbound; a confirmed click binds slot 1 to this user, and a second
		// confirmed click sets it back to uid 0.
		row.performClick();
		yes();
		waitFor(() -> text(row, R.id.bind_info_holder).equals(activity.getString(R.string.bind_already)));
		assertEquals(View.VISIBLE, row.findViewById(R.id.user1_holder).getVisibility());
		assertEquals(me.getUid(), MonitorServer.start().getUid(1));

		row.performClick();
		yes();
		waitFor(() -> text(row, R.id.bind_info_holder).equals(activity.getString(R.string.un_bind)));
		assertEquals(View.GONE, row.findViewById(R.id.user1_holder).getVisibility());
		assertEquals(0, MonitorServer.start().getUid(1));
	}

	@Test
	public void bindEndsWhenTheMonitorClosesWithoutReply() throws Exception {
		signIn("+8613800000014", "secret1");
		MainActivity activity = main();
		settingsRow(activity, 4);
		View view = ((BindDeviceFragment) top(activity)).getView();
		View row = row(view, 0), list = view.findViewById(R.id.device_list_holder);
		MonitorServer.start().mute = true; // reads the request, then closes with no reply
		row.performClick();
		yes();
		// The toast is the only sign that the bind ended; the list must be enabled and the
		// progress view hidden, so a failed bind leaves nothing blocked.
		waitFor(() -> "No reply from the device".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(list.isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.progressHolder).getVisibility());
	}

	/** Opens the monitor's Wi-Fi screen on a phone joined to the monitor's access point; its scan found the networks seen. */
	private View softAp(ScanResult... seen) {
		// Sets the connection SSID, DHCP gateway, scan results and a connected Wi-Fi NetworkInfo
		// before main(), so the screen finds them when it opens.
		WifiInfo ap = ShadowWifiInfo.newInstance();
		shadowOf(ap).setSSID("YUNDAIFU_AP_01");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(ap);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // the AP's gateway, 127.0.0.1
		shadowOf(wifi).setDhcpInfo(dhcp);
		shadowOf(wifi).setScanResults(Arrays.asList(seen));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));

		MainActivity activity = main();
		settingsRow(activity, 5); // configure the monitor's Wi-Fi
		return ((WifiSettingFragment) top(activity)).getView();
	}

	@Test
	public void configureWifiOverSoftApThenBind() throws Exception {
		signIn("+8613800000013", "secret1");
		View view = softAp(ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "", -50, 2412));
		// One scan result is enough for the SSID spinner to show.
		assertEquals(View.VISIBLE, view.findViewById(R.id.spinner_ssid).getVisibility());
		EditText password = (EditText) view.findViewById(R.id.input_password);
		View select = view.findViewById(R.id.select_button);
		password.setText("correct horse battery staple, correct horse battery staple!"); // over the packet's 64 bytes
		select.performClick();
		// The select button is enabled again when the attempt ends, which serves as the signal
		// before reading the toast.
		waitFor(select::isEnabled);
		assertEquals("Network name and password too long!\n", ShadowToast.getTextOfLatestToast());

		// An eight-character non-ASCII password fits; the monitor receives SSID and password
		// joined by a colon, and the bind screen follows.
		password.setText("päss1234");
		select.performClick();
		waitFor(() -> top(controller.get()) instanceof BindDeviceFragment);
		assertEquals("HomeNet:päss1234", MonitorServer.start().getWifiConfig());
	}

	@Test
	public void configureWifiAsksForANetworkWhenNoneIsSeen() throws Exception {
		signIn("+8613800000015", "secret1");
		View view = softAp();
		((EditText) view.findViewById(R.id.input_password)).setText("pass1234");
		// With no scan result the press gives the select-SSID toast at once, with no wait.
		view.findViewById(R.id.select_button).performClick();
		assertEquals(app.getString(R.string.select_ssid), ShadowToast.getTextOfLatestToast());
	}
}
