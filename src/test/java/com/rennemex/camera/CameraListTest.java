/*
 * Checks the app's camera lists under Robolectric after alice logs in. It covers the rows built
 * from the cloud list, what is stored in SQLite (cameras, their sub-devices and their alarm
 * counts), online state, downloaded pictures, pull-to-refresh and the older MonitorManagerActivity
 * list. Cameras are changed in the StandIn Data between logins, under its lock, and the tests then
 * check that the app follows.
 */
package com.rennemex.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.rennemex.dbhelp.AlarmDeviceInfoService;
import com.rennemex.model.AlarmDeviceInfo;
import com.rennemex.main.MainActivity;
import com.rennemex.notify.NotifyActivity;
import com.rennemex.set.PersonalSettingsActivity;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.MyListView;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Data;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

	@Test
	public void cloudListIsShownStoredAndFollowed() {
		Host host = Steps.loginAs("alice", "alice123");
		Activity cams = Cams.tab(host);
		assertTrue(cams instanceof CameraManagerActivity);
		// Cams.row waits for the named row; Garage and Front door must both be listed.
		Cams.row(host, cams, "Garage");
		Cams.row(host, cams, "Front door");
		assertEquals("C10001", Cams.stored("C10001", "alice").getSipPhone());
		assertEquals("Garage", Cams.stored("C10002", "alice").getNickName());
		assertEquals(List.of("S20001", "S20002"), subs("C10001"));
		// online state from the ping: the stand-in delivers only to the online camera
		host.waitFor("Front door online", () -> Cams.stored("C10001", "alice").isIsonline());
		// Half a second more shows that Garage does not turn online later.
		host.run(500);
		assertFalse(Cams.stored("C10002", "alice").isIsonline());
		assertEquals(R.drawable.camera_on_line, icon(Cams.row(host, cams, "Front door")));
		assertEquals(R.drawable.camera_off_line, icon(Cams.row(host, cams, "Garage")));
		// the alarms LinphoneService fetched are kept per camera
		host.waitFor("alarms stored", () -> Cams.alarms("C10001") == 5 && Cams.alarms("C10002") == 2);
		host.close();

		Data d = StandIn.start().data;
		synchronized (d) {
			// Clears the owner, so the next login's cloud list no longer has Front door.
			d.cameras.get("C10001").owner = null;
		}
		host = Cams.loginAgain("alice", "alice123");
		Activity again = Cams.tab(host);
		Cams.row(host, again, "Garage");
		// The camera missing from the cloud list is removed from SQLite and its alarms are
		// cleared, while Garage keeps its two.
		host.waitFor("Front door gone", () -> Cams.stored("C10001", "alice") == null);
		assertEquals(List.of("Garage"), Cams.names(again));
		assertEquals(0, Cams.alarms("C10001"));
		assertEquals(2, Cams.alarms("C10002"));
		host.close();
	}

	@Test
	public void picturesAfterLoginAndOnPullToRefresh() throws Exception {
		Host host = Steps.loginAs("alice", "alice123");
		Activity cams = Cams.tab(host);
		// right after the first login each listed camera is asked for its picture once
		File jpg = new File(Environment.getExternalStorageDirectory(), "ecam/alice/Front door/cameraPicture/C10001.jpg");
		host.waitFor("picture downloaded", jpg::exists);
		assertArrayEquals(Cams.camera("C10001").picture, Files.readAllBytes(jpg.toPath()));
		// The row's bitmap must come from that same file path.
		host.waitFor("row shows it", () -> jpg.getPath().equals(shadowOf(bitmap(Cams.row(host, cams, "Front door"))).getCreatedFromPath()));
		// Garage, which is offline, keeps the placeholder drawable.
		assertEquals(R.drawable.camera_icon_offline, picture(Cams.row(host, cams, "Garage")));
		host.run(1500);
		// After 1.5 s there is still only one getpic request for Front door.
		assertEquals(1, getpics("C10001"));
		// a camera bound to the account elsewhere shows after a pull, which asks the cloud
		Data d = StandIn.start().data;
		synchronized (d) {
			// Gives C10003 to alice, as if it had been bound elsewhere.
			d.cameras.get("C10003").owner = "alice";
		}
		MyListView list = (MyListView) cams.findViewById(android.R.id.list);
		Steps.pullDown(list);
		Cams.row(host, cams, "Shop");
		assertEquals("C10003", Cams.stored("C10003", "alice").getSipPhone());
		// The pull header's last-updated text is filled after a refresh.
		assertTrue(((TextView) list.findViewById(R.id.head_lastUpdatedTextView)).getText().length() > 0);
		host.close();

		// right after the next login each camera is asked again, though its picture is there
		Host next = Cams.loginAgain("alice", "alice123");
		// The second login asks again, making two getpic requests in total.
		next.waitFor("asked after login", () -> getpics("C10001") == 2);
		// isLogin is false once the post-login requests are done.
		assertFalse(new UserPreference(next.top()).getBoolean("isLogin"));
		next.run(1500);
		assertEquals(2, getpics("C10001"));
		next.close();
	}

	@Test
	public void olderListShowsTheSameCameras() {
		Host host = Steps.loginAs("alice", "alice123");
		Activity top = host.top();
		top.startActivity(new Intent(top, MainActivity.class));
		host.waitForTop(MainActivity.class);
		Activity list = Cams.tab(host);
		// Started from MainActivity, the camera tab is the older MonitorManagerActivity.
		assertTrue(list instanceof MonitorManagerActivity);
		Cams.row(host, list, "Front door");
		Cams.row(host, list, "Garage");
		assertEquals(List.of("Front door", "Garage"), Cams.names(list));
		// its rows switch the tabs
		Steps.click(host.top(), R.id.linear_notify);
		assertTrue(Cams.tab(host) instanceof NotifyActivity);
		Steps.click(host.top(), R.id.linear_setting);
		assertTrue(Cams.tab(host) instanceof PersonalSettingsActivity);
		Steps.click(host.top(), R.id.linear_device);
		Cams.row(host, Cams.tab(host), "Garage");
		host.close();
		// closed, it hears no more of the "camera found" broadcast
		assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("mAddDeviceReceiver")));
	}

	private static int getpics(String sn) {
		// Counts exact getpic texts the camera received.
		return Collections.frequency(Cams.camera(sn).received, "{\"method\":\"getpic\"}");
	}

	private static Bitmap bitmap(View row) {
		Drawable bg = row.findViewById(R.id.iv_camera_manager).getBackground();
		// Null when the background is a resource drawable rather than a bitmap.
		return bg instanceof BitmapDrawable ? ((BitmapDrawable) bg).getBitmap() : null;
	}

	private static int picture(View row) {
		return shadowOf(row.findViewById(R.id.iv_camera_manager).getBackground()).getCreatedFromResId();
	}

	private static int icon(View row) {
		return shadowOf(row.findViewById(R.id.iv_camera_status).getBackground()).getCreatedFromResId();
	}

	private static List<String> subs(String camSn) {
		AlarmDeviceInfoService db = new AlarmDeviceInfoService(RuntimeEnvironment.getApplication());
		List<String> sns = new ArrayList<>();
		for (AlarmDeviceInfo info : db.queryAll(camSn)) {
			sns.add(info.getSn());
		}
		db.closeDB();
		return sns;
	}
}
