/*
 * Covers three ways the SIP session ends: the same account logging in elsewhere during a call,
 * backing out of the camera list, and backing out of MainActivity or its notify tab. Steps.loginAs
 * brings the app up logged in. The tests then watch LinphoneManager's core and LinphoneService,
 * accept the logout confirmation through confirm(), and check which activities remain or whether
 * the process was killed. row() finds a camera row by the name it shows.
 */
package com.rennemex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.notify.NotifyActivity;
import com.rennemex.model.CameraInfo;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utils.Mytool;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** The SIP session ends when the account logs in elsewhere, and when the user leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class SipSessionTest {

	@Test
	public void aLoginElsewhereEndsTheCallAndClosesTheApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A connected Wi-Fi network is reported as active for the whole test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// the user taps OK, then the same without OK: the app closes by itself after 5 s
		for (boolean tapOk : new boolean[] { true, false }) {
			// Each pass starts with no latest dialog, so the kicked-out wait cannot match a dialog
			// left by the pass before.
			ShadowAlertDialog.reset();
			Host host = Steps.loginAs("alice", "alice123");
			Activity main = host.top();
			// MainActivity is an ActivityGroup, and the camera list is its current local activity.
			Activity cameras = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
			ListView list = (ListView) cameras.findViewById(android.R.id.list);
			// Rows exist only once the list has laid them out, so the wait needs both a row
			// showing Front door and its CameraInfo reporting online.
			host.waitFor("Front door online", () -> {
				View row = row(list, "Front door");
				return row != null && ((CameraInfo) list.getItemAtPosition(list.getPositionForView(row))).isIsonline();
			});
			View row = row(list, "Front door");
			// Tapping the row starts a call, and the wait ends when the core's current call
			// reaches StreamsRunning.
			list.performItemClick(row, list.getPositionForView(row), 0);
			host.waitFor("call", () -> LinphoneManager.getLc().getCurrentCall() != null
					&& LinphoneManager.getLc().getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
			LinphoneCall call = LinphoneManager.getLc().getCurrentCall();

			// the same account logs in from another phone
			try (InputStream in = new URL("https://localhost:8443/brivaro/login.action?action=login&username=alice&passwd="
					+ Mytool.getMD5("alice123") + "&ret=json&request_locale=en").openStream()) {
				// The answer is read to the end so the second login has completed before the test
				// waits for the dialog.
				in.readAllBytes();
			}
			// The second login makes the app show the appcation_error message, and by then the
			// call is released, no calls remain and only the main activity is left.
			host.waitFor("kicked-out dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& app.getString(R.string.appcation_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
			assertEquals(LinphoneCall.State.CallReleased, call.getState());
			assertEquals(0, LinphoneManager.getLc().getCallsNb());
			assertEquals(List.of(main), host.activities());
			if (tapOk) {
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				host.pump();
			} else {
				// Without a tap, five seconds of run time must close every activity while the
				// dialog is still open.
				host.run(5000);
			}
			assertEquals(List.of(), host.activities());
			assertFalse(LinphoneService.isReady());
			// Ten more seconds let pending delayed work run out before the next pass logs in
			// again.
			host.run(10000);
			host.close();
		}
	}

	@Test
	public void leavingTheCameraListStopsTheSipService() {
		Host host = Steps.loginAs("alice", "alice123");
		((ActivityGroup) host.top()).getLocalActivityManager().getCurrentActivity().onBackPressed();
		confirm(R.string.logout_confirmation);
		host.pump();
		assertFalse(LinphoneService.isReady());
		assertFalse(host.serviceRunning(LinphoneService.class));
		host.close();
	}

	@Test
	public void leavingTheOlderScreensStopsTheSipServiceAndEndsTheApp() {
		Host login = Steps.loginAs("alice", "alice123");
		login.run(1500); // the main screen asks for the pictures a second after login
		login.close();
		// Screen 0 means backing out of MainActivity itself, and otherwise the notify tab is
		// tapped first so its NotifyActivity is the one that is backed out of.
		for (int screen : new int[] { 0, R.id.linear_notify }) {
			Host host = Host.launch(MainActivity.class);
			// MainActivity is relaunched without a new login and must bring the SIP service up
			// within 5000 ms.
			host.waitFor("SIP service", () -> LinphoneService.isReady(), 5000);
			Activity leaving = host.top();
			if (screen != 0) {
				Steps.click(leaving, screen);
				leaving = ((ActivityGroup) leaving).getLocalActivityManager().getCurrentActivity();
				assertTrue(leaving instanceof NotifyActivity);
			}
			// The killed-process record is cleared so that wasKilled below can only see a kill
			// from this pass.
			ShadowProcess.clearKilledProcesses();
			leaving.onBackPressed();
			confirm(R.string.logout_confirmation);
			host.pump();
			assertFalse(LinphoneService.isReady());
			// Backing out of these screens ends the app by killing its own process, unlike the
			// camera list test, which checks only the service.
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
			host.close();
		}
	}

	/**
	 * Asserts that the latest alert shows the given message and taps its positive button, and
	 * fails if no alert was shown.
	 */
	private static void confirm(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Searches only the list's laid-out children, so a row out of view is not found and null comes
	 * back, and children without a camera-name view are skipped.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_cameraName);
			if (tv != null && name.equals(tv.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
