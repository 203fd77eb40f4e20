/*
 * Follows the path from tapping a camera row to the in-call screen, against the StandIn camera's
 * SIP side. Tests log in with a faked active network, wait until the row's CameraInfo reports
 * online, tap it and wait for InCallActivity1 to show its connected texts. They drive either the
 * CustomTabActivity camera tab or MonitorManagerActivity inside MainActivity. Each outcome is
 * checked on both ends: LinphoneManager's call count and address in the app, and callsAnswered or
 * received on the camera. assertNoCall is the shared check that network prompts and upgrade status
 * stopped the call before any dialling.
 */
package com.rennemex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.main.CustomTabActivity;
import com.rennemex.main.MainActivity;
import com.rennemex.main.RennemexApplication;
import com.rennemex.model.CameraInfo;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.DateHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.InCallActivity1;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Issue 6: watching a camera from the camera lists in the in-call screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchCameraTest {

	/** Job 1: the online camera is called at its SIP address; hang-up ends the call and returns to the list. */
	@Test
	public void watchFromTheCameraList() {
		// WiFi is set before login so that no mobile-data or slow-network dialog comes between the
		// tap and the call.
		Host host = loginOnWifi("alice", "alice123");
		Activity list = Cams.tab(host);
		InCallActivity1 screen = call(host, list, "Front door");
		assertEquals("sip:C10001@localhost", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().asString());
		// Exactly one answer shows that the tap placed a single call.
		assertEquals(1, Cams.camera("C10001").callsAnswered);

		Steps.click(screen, R.id.hangUp);
		// Hang-up ends the call asynchronously, so the call count is polled rather than asserted
		// at once.
		host.waitFor("the call ended", () -> LinphoneManager.getLc().getCallsNb() == 0);
		assertTrue(host.top() instanceof CustomTabActivity);
		// assertSame requires the same tab activity instance the call started from, not a
		// recreated one.
		assertSame(list, Cams.tab(host));
		host.close();
	}

	/** Job 2: the same from MonitorManagerActivity, MainActivity's device tab, dialling getSipPhone. */
	@Test
	public void watchFromMainActivitysDeviceTab() {
		Host host = mainActivity();
		InCallActivity1 screen = call(host, Cams.tab(host), "Front door");
		// This path dials the camera's SIP name, so only the user part of the address is compared.
		assertEquals("C10001", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		assertEquals(1, Cams.camera("C10001").callsAnswered);

		Steps.click(screen, R.id.hangUp);
		host.waitFor("the call ended", () -> LinphoneManager.getLc().getCallsNb() == 0);
		assertTrue(host.top() instanceof MainActivity);
		host.close();
	}

	/** Job 3: a snapshot and a recording land in the camera's Capture/<date>/ folder the album lists. */
	@Test
	public void snapshotAndRecording() {
		Host host = loginOnWifi("alice", "alice123");
		InCallActivity1 screen = call(host, Cams.tab(host), "Front door");

		Steps.click(screen, R.id.capture);
		// The snapshot toast is checked straight after the click, so the capture finishes within
		// the click.
		assertEquals(screen.getString(R.string.snap_pictures_success), ShadowToast.getTextOfLatestToast());
		Steps.click(screen, R.id.recording);
		assertEquals(screen.getString(R.string.stop_recording), text(screen, R.id.recording));
		// Running the host for a while lets the recording gather data, so the .mp4 checked below
		// is not empty.
		host.run(1000);
		Steps.click(screen, R.id.recording);
		assertEquals(screen.getString(R.string.start_recording), text(screen, R.id.recording));

		File folder = new File(Sysconfig.getSnapPicture(screen, "C10001", "Front door"));
		// The folder is user, then camera nickname, then Capture, then today's date as DateHelper
		// formats it.
		assertTrue(folder.getPath(), folder.getPath().endsWith("/alice/Front door/Capture/" + DateHelper.format(new Date())));
		String[] files = folder.list();
		// Sorting fixes the order of folder.list(); the assertions then expect the picture first
		// and the video second.
		Arrays.sort(files);
		assertEquals(Arrays.toString(files), 2, files.length);
		assertTrue(files[0].endsWith(".jpg") && new File(folder, files[0]).length() > 0);
		assertTrue(files[1].endsWith(".mp4") && new File(folder, files[1]).length() > 0);
		Steps.click(screen, R.id.hangUp);
		host.close();
	}

	/** Job 4: mute sends set_mute with the speaker and mic flags; a second tap opens them again. */
	@Test
	public void muteTellsTheCamera() {
		Host host = loginOnWifi("alice", "alice123");
		InCallActivity1 screen = call(host, Cams.tab(host), "Front door");
		// This is the camera's live message list, so the waits below see messages as they arrive.
		List<String> received = Cams.camera("C10001").received;

		Steps.click(screen, R.id.micro);
		// The first tap mutes with both flags 0, and the second tap sends both flags as 1, with
		// the button label toggling each time.
		host.waitFor("set_mute 0 0", () -> received.contains(Sysconfig.getMuteSpkContent(0, 0)));
		assertEquals(screen.getString(R.string.mutemic_button_txt), text(screen, R.id.micro));
		Steps.click(screen, R.id.micro);
		host.waitFor("set_mute 1 1", () -> received.contains(Sysconfig.getMuteSpkContent(1, 1)));
		assertEquals(screen.getString(R.string.button_micro), text(screen, R.id.micro));
		Steps.click(screen, R.id.hangUp);
		host.close();
	}

	/** Job 5: the offline camera is not called. */
	@Test
	public void offlineCameraIsNotCalled() {
		Host host = loginOnWifi("alice", "alice123");
		Activity list = Cams.tab(host);
		// Waiting for Front door first means a ping round has reached the list before Garage, the
		// offline camera, is tapped.
		online(host, list, "Front door");
		tap(host, list, "Garage");
		assertEquals(list.getString(R.string.device_is_not_online), ShadowToast.getTextOfLatestToast());
		assertNoCall(host, "C10002");
		host.close();
	}

	/**
	 * The call path's checks: a slow network only warns, mobile data asks first, no second call is
	 * placed while one runs, and the screen closes when the camera ends the call.
	 */
	@Test
	public void networkChecksAndOneCallAtATime() {
		Host host = loginOnWifi("alice", "alice123");
		Activity list = Cams.tab(host);
		online(host, list, "Front door");
		// Mobile data on EDGE brings up the slow-network warning dialog, and no call is placed
		// while it shows.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		tap(host, list, "Front door");
		assertEquals(list.getString(R.string.callphone_prompt_network_judgment), dialogMessage());
		assertNoCall(host, "C10001");

		// On LTE the tap asks whether to use mobile data, and the call is placed only after the
		// positive button.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		tap(host, list, "Front door");
		assertEquals(list.getString(R.string.monitor_callphone_prompt), dialogMessage());
		assertNoCall(host, "C10001");
		answer(host, DialogInterface.BUTTON_POSITIVE);
		InCallActivity1 screen = host.waitForTop(InCallActivity1.class);
		host.waitFor("connected", () -> text(screen, R.id.callStatus).equals(screen.getString(R.string.state_streams_running)));

		// A second tap while the call runs, even when confirmed, must leave the call count and
		// callsAnswered at 1.
		tap(host, list, "Front door");
		answer(host, DialogInterface.BUTTON_POSITIVE);
		host.run(500);
		assertEquals(1, LinphoneManager.getLc().getCallsNb());
		assertEquals(1, Cams.camera("C10001").callsAnswered);

		// The camera side ends the call here, and the app must close the in-call screen back to
		// the tab host by itself.
		StandIn.start().sip.hangUp("C10001");
		host.waitFor("the screen closed", () -> host.top() instanceof CustomTabActivity);
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		host.close();
	}

	/** A mandatory upgrade is offered instead of the call; once it runs, the camera is not called. */
	@Test
	public void upgradesComeBeforeTheCall() {
		// This account's Shop camera (C10003) is offered a mandatory upgrade before any call.
		Host host = loginOnWifi("bob", "bob12345");
		Activity list = Cams.tab(host);
		online(host, list, "Shop");
		tap(host, list, "Shop");
		assertEquals(list.getString(R.string.mandatory_upgrade), dialogMessage());
		assertNoCall(host, "C10003");

		// Accepting the upgrade starts it, so the next tap gets the being_upgraded toast instead
		// of a call.
		answer(host, DialogInterface.BUTTON_POSITIVE);
		tap(host, list, "Shop");
		assertEquals(list.getString(R.string.being_upgraded), ShadowToast.getTextOfLatestToast());
		assertNoCall(host, "C10003");
		host.close();
	}

	/** In MonitorManagerActivity a camera that reported its upgrade running is not called either. */
	@Test
	public void upgradingCameraIsNotCalledFromTheDeviceTab() {
		Host host = mainActivity();
		Activity list = Cams.tab(host);
		online(host, list, "Front door");
		// what the camera's {"method":"download","param":"1"} message records
		((RennemexApplication) list.getApplication()).cameraUpdateStatus.put("C10001",
				RennemexApplication.UPDATE_STATUS.IS_UPDATING);
		tap(host, list, "Front door");
		assertEquals(list.getString(R.string.being_upgraded), ShadowToast.getTextOfLatestToast());
		assertNoCall(host, "C10001");
		host.close();
	}

	private static Host loginOnWifi(String user, String password) {
		// Subtype 0 is passed because WiFi has no telephony subtype.
		network(ConnectivityManager.TYPE_WIFI, 0);
		return Steps.loginAs(user, password);
	}

	/** MainActivity, which nothing in the app opens, with the SIP service the app starts for it. */
	private static Host mainActivity() {
		// Logging in once and closing that host leaves the account and cloud address stored for
		// MainActivity.
		loginOnWifi("alice", "alice123").close();
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(Intent.ACTION_MAIN).setClass(app, LinphoneService.class));
		Host host = Host.launch(MainActivity.class);
		// MainActivity's current tab must be MonitorManagerActivity, or the camera helpers would
		// read the wrong list.
		assertTrue(Cams.tab(host) instanceof MonitorManagerActivity);
		return host;
	}

	private static InCallActivity1 call(Host host, Activity list, String name) {
		online(host, list, name);
		tap(host, list, name);
		InCallActivity1 screen = host.waitForTop(InCallActivity1.class);
		// The visible texts must match exactly and in order, with "Connected" as the call status,
		// so any extra or missing control fails the wait.
		host.waitFor("connected", () -> Host.visibleTexts(screen.getWindow().getDecorView())
				.equals(Arrays.asList(name, "Connected", "Snapshot", "Record", "Mute", "Hang up")));
		return screen;
	}

	private static void assertNoCall(Host host, String sn) {
		// The pause gives a wrongly placed call time to appear before the counts are read.
		host.run(500);
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		assertEquals(0, Cams.camera(sn).callsAnswered);
		// An ActivityGroup on top means no in-call screen was opened.
		assertTrue(host.top() instanceof ActivityGroup);
	}

	static void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network info is marked available and CONNECTED, so only the type and subtype change
		// what the app's checks see.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
				subtype, true, NetworkInfo.State.CONNECTED));
	}

	/** Waits until the list shows the camera online (its SIP ping was delivered). */
	static void online(Host host, Activity a, String name) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		host.waitFor(name + " online", () -> {
			int p = position(list, name);
			// The online flag is read from the adapter's CameraInfo, not from a drawn row.
			return p >= 0 && ((CameraInfo) list.getAdapter().getItem(p)).isIsonline();
		}, 40000);
	}

	/** Taps the list's row of the camera with that nickname. */
	static void tap(Host host, Activity a, String name) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		host.waitFor("row " + name, () -> position(list, name) >= 0);
		int p = position(list, name);
		// The row view comes fresh from the adapter, so a row that is not laid out on screen can
		// still be clicked.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
		host.pump();
	}

	static int position(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		// Before the list has an adapter, the loop does not run and -1 is returned.
		for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
			Object item = adapter.getItem(p);
			if (item instanceof CameraInfo && name.equals(((CameraInfo) item).getNickName())) {
				return p;
			}
		}
		return -1;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must still be showing, so a dialog dismissed earlier cannot satisfy
		// the check.
		assertTrue(d != null && d.isShowing());
		return shadowOf(d).getMessage().toString();
	}

	private static void answer(Host host, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		// Pumping runs the button's queued work before the caller checks the result.
		host.pump();
	}

}
