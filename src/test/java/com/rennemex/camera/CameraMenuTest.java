/*
 * Drives the row menu of the camera list under Robolectric for alice: rename, motion detection,
 * delete and firmware upgrade. Each action opens from Cams.menu, goes through an AlertDialog, and
 * is checked in the StandIn camera, in SQLite, in the row shown, and in the JSON texts the camera
 * received. The delete test catches the AsyncTask's work with an overriding executor and runs it
 * on its own thread, to check that the list rows change only afterwards.
 */
package com.rennemex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The row menu of the camera list (MonitorManagerAdapter): rename, motion detection, delete, upgrade. */
@RunWith(RobolectricTestRunner.class)
public class CameraMenuTest {

	@Test
	public void renameReachesCloudDatabaseAndRow() {
		Host host = Steps.loginAs("alice", "alice123");
		Activity cams = Cams.tab(host);
		Cams.menu(host, cams, "Front door", R.id.linearlayout_rename);
		rename(host, "Porch light");
		host.waitFor("renamed", () -> text(R.string.rename_sucess).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Porch light", Cams.camera("C10001").nickname);
		assertEquals("Porch light", Cams.stored("C10001", "alice").getNickName());
		Cams.row(host, cams, "Porch light");
		host.close();
	}

	@Test
	public void renameRefusesBadNames() {
		Host host = Steps.loginAs("alice", "alice123");
		Activity cams = Cams.tab(host);
		// Each pair is a refused name and its toast: blank, 141 characters, a special character,
		// and a name another camera already uses.
		String[][] refused = { { "   ", text(R.string.name_can_not_be_empty) },
				{ "x".repeat(141), text(R.string.rename_length_error) },
				{ "Gate#1", text(R.string.not_enter_special_characters) },
				{ "Garage", text(R.string.nickname_already_exists) } };
		for (String[] c : refused) {
			Cams.menu(host, cams, "Front door", R.id.linearlayout_rename);
			rename(host, c[0]);
			// The refused name is the failure message, so a failing case names itself.
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
		host.run(500);
		// None of the refused names reached the cloud or SQLite.
		assertEquals("Front door", Cams.camera("C10001").nickname);
		assertEquals("Front door", Cams.stored("C10001", "alice").getNickName());
		// 140 characters pass, and so does the camera's own name
		String longest = "y".repeat(140);
		Cams.menu(host, cams, "Front door", R.id.linearlayout_rename);
		rename(host, longest);
		host.waitFor("140 characters", () -> longest.equals(Cams.camera("C10001").nickname));
		host.waitFor("renamed", () -> text(R.string.rename_sucess).equals(ShadowToast.getTextOfLatestToast()));
		// Resets toasts so the next wait cannot pass on the previous success toast.
		ShadowToast.reset();
		// Renaming a camera to its own current name is not treated as a duplicate.
		Cams.menu(host, cams, longest, R.id.linearlayout_rename);
		rename(host, longest);
		host.waitFor("renamed again", () -> text(R.string.rename_sucess).equals(ShadowToast.getTextOfLatestToast()));
		host.close();
	}

	@Test
	public void motionDetectionOffAndOn() {
		Host host = Steps.loginAs("alice", "alice123");
		Activity cams = Cams.tab(host);
		// Motion detection is offered only for an online camera, so the test waits for the online
		// state first.
		host.waitFor("Front door online", () -> Cams.stored("C10001", "alice").isIsonline());
		Cams.menu(host, cams, "Front door", R.id.linearlayout_humanDetection);
		// While alarms are on, the dialog's button offers to close them.
		confirm(host, text(R.string.close_alarms));
		host.waitFor("off on the stand-in", () -> Cams.camera("C10001").enablemd == 0);
		host.waitFor("off in SQLite", () -> Cams.stored("C10001", "alice").getEnablemd() == 0);
		// The motion icon on the row is hidden while detection is off.
		assertEquals(View.INVISIBLE, Cams.row(host, cams, "Front door").findViewById(R.id.iv_camera_pir).getVisibility());
		host.waitFor("camera told", () -> Cams.camera("C10001").received.contains("{\"method\":\"enable_ipcam_alarm\",\"param\":[0]}"));

		Cams.menu(host, cams, "Front door", R.id.linearlayout_humanDetection);
		confirm(host, text(R.string.open_alarms));
		host.waitFor("on on the stand-in", () -> Cams.camera("C10001").enablemd == 1);
		host.waitFor("on in SQLite", () -> Cams.stored("C10001", "alice").getEnablemd() == 1);
		assertEquals(View.VISIBLE, Cams.row(host, cams, "Front door").findViewById(R.id.iv_camera_pir).getVisibility());
		host.waitFor("camera told", () -> Cams.camera("C10001").received.contains("{\"method\":\"enable_ipcam_alarm\",\"param\":[1]}"));

		// an offline camera is refused
		Cams.menu(host, cams, "Garage", R.id.linearlayout_humanDetection);
		assertEquals(text(R.string.device_is_not_online), ShadowToast.getTextOfLatestToast());
		host.close();
	}

	@Test
	public void deleteForgetsTheCameraItsAlarmsAndWithTheFirstChoiceItsFolder() throws Exception {
		Host host = Steps.loginAs("alice", "alice123");
		Activity cams = Cams.tab(host);
		host.waitFor("alarms stored", () -> Cams.alarms("C10001") > 0 && Cams.alarms("C10002") > 0);
		File ecam = new File(Environment.getExternalStorageDirectory(), "ecam/alice");
		File front = new File(ecam, "Front door/Capture/snap.jpg");
		File garage = new File(ecam, "Garage/Capture/snap.jpg");
		// Creates a capture file under each camera's folder to show which deletes remove the
		// folder.
		assertTrue(front.getParentFile().mkdirs() && front.createNewFile());
		assertTrue(garage.getParentFile().mkdirs() && garage.createNewFile());

		Cams.menu(host, cams, "Front door", R.id.linearlayout_delete);
		// the delete's background work leaves the rows the list shows to the UI thread
		List<Runnable> background = new ArrayList<>();
		// Queues the delete's background work instead of running it, so it can run later on a
		// separate thread.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		confirm(host, text(R.string.ok));
		host.waitFor("delete started", () -> !background.isEmpty());
		// Restores the normal executor before the queued work runs, so tasks it starts run
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		ListAdapter rows = ((ListView) cams.findViewById(android.R.id.list)).getAdapter();
		int shown = rows.getCount();
		Thread worker = new Thread(() -> background.forEach(Runnable::run));
		worker.start();
		worker.join();
		// Running the background part alone leaves the list's row count unchanged.
		assertEquals(shown, rows.getCount());
		host.waitFor("deleted", () -> text(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Cams.camera("C10001").owner);
		assertNull(Cams.stored("C10001", "alice"));
		assertEquals(0, Cams.alarms("C10001"));
		// With the first choice, the camera's whole local folder is gone.
		assertFalse(new File(ecam, "Front door").exists());
		host.waitFor("row gone", () -> !Cams.names(cams).contains("Front door"));

		// the second choice keeps the local folder
		Cams.menu(host, cams, "Garage", R.id.linearlayout_delete);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Picks item 1 of the choice list, the choice that keeps the folder.
		choice.getListView().performItemClick(null, 1, 1);
		confirm(host, text(R.string.ok));
		host.waitFor("Garage deleted", () -> Cams.stored("C10002", "alice") == null);
		assertNull(Cams.camera("C10002").owner);
		assertEquals(0, Cams.alarms("C10002"));
		// Garage's capture file is still there after the delete.
		assertTrue(garage.exists());
		host.close();
	}

	@Test
	public void upgradeShowsProgressUntilTheDownloadEnds() {
		Host host = Steps.loginAs("alice", "alice123");
		Activity cams = Cams.tab(host);
		Cams.menu(host, cams, "Front door", R.id.liear_Loading);
		assertEquals(text(R.string.need_upgrade), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm(host, text(R.string.upgrade));
		host.waitFor("camera told", () -> Cams.camera("C10001").received.contains(
				"{\"method\":\"update\",\"url\":\"https://localhost:8443/brivaro/fw/c01-1.1.0.bin\",\"version\":\"1.1.0\"}"));
		// Progress shows as a percentage greater than zero while the download runs.
		host.waitFor("progress shown", () -> {
			View row = Cams.row(host, cams, "Front door");
			return row.findViewById(R.id.liear_Loading).getVisibility() == View.VISIBLE
					&& ((TextView) row.findViewById(R.id.tv_progress)).getText().toString().matches("[1-9][0-9]*%");
		});
		host.waitFor("download ended", () -> Cams.row(host, cams, "Front door").findViewById(R.id.liear_Loading).getVisibility() == View.GONE);
		// After the download the stored upgrade status is back to 0.
		assertEquals(0, Cams.stored("C10001", "alice").getUpgradeStatus());
		host.close();
	}

	@Test
	public void upgradeOfferFollowsTheVersions() {
		// the Garage runs the newest version
		Host host = Steps.loginAs("alice", "alice123");
		Cams.menu(host, Cams.tab(host), "Garage", R.id.liear_Loading);
		// A camera already on the newest version gets a toast and no dialog.
		assertEquals(text(R.string.the_newest_version), ShadowToast.getTextOfLatestToast());
		host.close();
		// the stand-in makes bob's Shop upgrade
		host = Steps.loginAs("bob", "bob12345");
		Cams.menu(host, Cams.tab(host), "Shop", R.id.liear_Loading);
		assertEquals(text(R.string.mandatory_upgrade), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		host.close();
	}

	private static void rename(Host host, String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_camera_newName)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	private static void confirm(Host host, String button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the positive button's label before clicking it, so the test proves which dialog
		// it confirmed.
		assertEquals(button, d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
