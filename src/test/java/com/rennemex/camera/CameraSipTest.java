/*
 * Checks that each camera's online state, shown in its list row and stored in tab_cameraInfo,
 * follows whether its SIP side answers pings. The test changes states through turn, which edits
 * the shared StandIn Data under its lock. The app notices a change only on a later ping, so checks
 * made after a change poll with host.waitFor. icon reads the drawable resource behind a row's
 * status view, and online reads the isonline column for the "alice" account.
 */
package com.rennemex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.alarmdevice.BindAlarmDevice;
import com.rennemex.dbhelp.CameraInfoService;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Data;
import standin.StandIn;

/** The camera lists ping each camera over SIP and keep its online state in the row and in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class CameraSipTest {

	@Test
	public void pingMarksTheOnlineCameraOnlineAndTheOfflineOneOffline() {
		Host host = Steps.loginAs("alice", "alice123");
		Activity cameras = Cams.tab(host);
		host.waitFor("Front door online", () -> icon(cameras, R.id.iv_camera_status, "Front door") == R.drawable.camera_on_line
				&& online("C10001"));
		assertEquals(R.drawable.camera_off_line, icon(cameras, R.id.iv_camera_status, "Garage"));
		assertFalse(online("C10002"));

		// the two cameras swap states; BindAlarmDevice (More, alarm devices) pings them again
		turn(true, false);
		// The third child of the bottom bar is the tab that holds the bind_AlarmDevice button used
		// just below.
		tabs(host).getChildAt(2).performClick();
		// Pumping lets the tab switch finish before Cams.tab reads the current tab activity.
		host.pump();
		Steps.click(Cams.tab(host), R.id.bind_AlarmDevice);
		BindAlarmDevice devices = host.waitForTop(BindAlarmDevice.class);
		// BindAlarmDevice rows use iv_monitor and the camera_icon_* drawables, not the list's
		// iv_camera_status icons.
		host.waitFor("states swapped", () -> icon(devices, R.id.iv_monitor, "Front door") == R.drawable.camera_icon_offline
				&& !online("C10001") && icon(devices, R.id.iv_monitor, "Garage") == R.drawable.camera_icon_online
				&& online("C10002"));

		// and back: the camera list pings on showing again
		turn(false, true);
		devices.onBackPressed();
		host.waitForTop(CustomTabActivity.class);
		// Showing the first tab again is what makes the list ping both cameras, and `cameras` is
		// expected to be that same tab activity.
		tabs(host).getChildAt(0).performClick();
		host.waitFor("states back", () -> icon(cameras, R.id.iv_camera_status, "Front door") == R.drawable.camera_on_line
				&& online("C10001") && icon(cameras, R.id.iv_camera_status, "Garage") == R.drawable.camera_off_line
				&& !online("C10002"));
		host.close();
	}

	@Test
	public void theListShownAgainAsksTheOnlineCameraForItsPicture() {
		Host host = Steps.loginAs("alice", "alice123");
		// Waiting here lets the first ping round finish before the list is left and shown again.
		host.waitFor("Front door online", () -> online("C10001"));
		tabs(host).getChildAt(2).performClick();
		host.pump();
		tabs(host).getChildAt(0).performClick();
		// SipIPUtil addresses the camera by the SIP name the cloud lists for it
		Data.Camera frontDoor = StandIn.start().data.cameras.get("C10001");
		// received keeps every message the camera got, so this passes once any getpic request has
		// arrived.
		host.waitFor("getpic at Front door", () -> frontDoor.received.contains("{\"method\":\"getpic\"}"));
		host.close();
	}

	private static void turn(boolean c10002Online, boolean c10001Online) {
		Data d = StandIn.start().data;
		// The lock on Data keeps both flags changing together while StandIn's threads read them.
		synchronized (d) {
			d.cameras.get("C10001").online = c10001Online;
			d.cameras.get("C10002").online = c10002Online;
		}
	}

	private static ViewGroup tabs(Host host) {
		return (ViewGroup) host.top().findViewById(R.id.ll_bottom);
	}

	/** The resource the row's icon shows, 0 while no row shows the camera. */
	private static int icon(Activity a, int id, String name) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView tv = (TextView) row.findViewById(R.id.tv_cameraName);
			if (tv != null && name.equals(tv.getText().toString())) {
				// Only rows currently laid out in the ListView are searched; the value is the
				// drawable's resource id, e.g. R.drawable.camera_on_line.
				return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
			}
		}
		return 0;
	}

	/** tab_cameraInfo.isonline of alice's camera. */
	private static boolean online(String sn) {
		// A new service is opened and closed on each call, because waitFor calls this again and
		// again.
		CameraInfoService db = new CameraInfoService(RuntimeEnvironment.getApplication());
		boolean online = db.queryBydevSn(sn, "alice").isIsonline();
		db.closeDB();
		return online;
	}
}
