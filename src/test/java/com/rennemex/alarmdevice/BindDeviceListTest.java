/*
 * Drives the app's alarm-device screens under Robolectric for user alice, whose camera C10001
 * starts with two sub-devices. Each test logs in, waits for the sub-devices to reach SQLite, and
 * opens the more tab, the camera list (BindAlarmDevice) and one camera's sub-device list
 * (BindDeviceList). It then taps buttons, switches and popup entries, and checks three places: the
 * rows shown, what AlarmDeviceInfoService has stored, and the StandIn Data for C10001, including
 * the JSON texts in its received list. The field host is set by alarmDevices, so every test must
 * start there, and each test ends with host.close().
 */
package com.rennemex.alarmdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.rennemex.dbhelp.AlarmDeviceInfoService;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.model.AlarmDeviceInfo;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.StandIn;

/** The alarm devices row of the more tab: cameras, their 433 MHz sub-devices, add, arm, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceListTest {

	/**
	 * Application context used both for string lookups and for opening the SQLite service.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Assigned by alarmDevices; waitForToast and the other helpers use it, so it is null until
	 * that runs.
	 */
	private Host host;

	/** The stored sub-devices of the camera, as "sn nickname enablemd". */
	private List<String> stored(String camSn) {
		// Opens a new service for each read and closes it before returning, so every check sees
		// what is stored at that moment.
		AlarmDeviceInfoService s = new AlarmDeviceInfoService(ctx);
		List<String> subs = new ArrayList<>();
		for (AlarmDeviceInfo i : s.queryAll(camSn)) {
			subs.add(i.getSn() + " " + i.getNickName() + " " + i.getEnablemd());
		}
		s.closeDB();
		return subs;
	}

	/** The stand-in's sub-devices of C10001, as "sn nickname enablemd". */
	private static List<String> standInSubs() {
		// Reads under the Data object's monitor, the same lock the tests hold when they change the
		// camera's sub list.
		Data d = StandIn.start().data;
		List<String> subs = new ArrayList<>();
		synchronized (d) {
			for (Data.SubDevice s : d.cameras.get("C10001").sub) {
				subs.add(s.sn + " " + s.nickname + " " + s.enablemd);
			}
		}
		return subs;
	}

	private static List<String> received() {
		// Copies the list, so the caller gets a snapshot that later messages do not change.
		return new ArrayList<>(StandIn.start().data.cameras.get("C10001").received);
	}

	private static int drawable(View v) {
		// Resource id the ImageView's drawable was built from, compared with R.drawable.toggle_on
		// or toggle_off.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private void waitForToast(int text) {
		String expected = ctx.getString(text);
		try {
			// shown at all since the last reset: a later toast from elsewhere does not hide it
			host.waitFor("toast " + expected, () -> ShadowToast.showedToast(expected));
		} catch (AssertionError e) {
			// Adds the latest toast text to the failure message, so a wrong or differently worded
			// toast shows up in the report.
			throw new AssertionError(e.getMessage() + "; latest toast " + ShadowToast.getTextOfLatestToast(), e);
		}
	}

	/** alice logged in, her cameras and sub-devices synced, then more tab, alarm devices. */
	private BindAlarmDevice alarmDevices() {
		host = Steps.loginAs("alice", "alice123");
		// Two stored sub-devices is the count every test starts from; opening the list earlier
		// could show an empty list.
		host.waitFor("the sub-devices synced", () -> stored("C10001").size() == 2);
		CustomTabActivity tabs = (CustomTabActivity) host.top();
		((ViewGroup) tabs.findViewById(R.id.ll_bottom)).getChildAt(2).performClick();
		host.run(100);
		// The button sits in the activity the tab host currently shows, not in the tab activity
		// itself.
		Steps.click(tabs.getLocalActivityManager().getCurrentActivity(), R.id.bind_AlarmDevice);
		BindAlarmDevice screen = host.waitForTop(BindAlarmDevice.class);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Three children are a leading row plus the two cameras, so child 1 is Front door; waiting
		// for its online icon makes sure the online state has arrived before any test uses it.
		host.waitFor("Front door shown online", () -> list.getChildCount() == 3
				&& shadowOf(list.getChildAt(1).findViewById(R.id.iv_monitor).getBackground()).getCreatedFromResId() == R.drawable.camera_icon_online);
		return screen;
	}

	private BindDeviceList open(BindAlarmDevice screen, int index) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The list has a leading row, so camera index i is child i + 1 at position i + 1, with id
		// i. For example, index 1 (Garage) clicks child 2.
		list.performItemClick(list.getChildAt(index + 1), index + 1, index);
		host.pump();
		BindDeviceList subs = host.top(BindDeviceList.class);
		// Gives the new screen time to fill its rows.
		host.run(100);
		return subs;
	}

	private static ListView rows(BindDeviceList screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/** Add: the voice prompt, then the trigger prompt, then OK starts the search. */
	private void startAdding(BindDeviceList screen) {
		// The two prompt panels must show in this order; each OK hides its panel, and the second
		// OK starts the search.
		Steps.click(screen, R.id.title_btn_right);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add433dev_voice_prompts).getVisibility());
		Steps.click(screen, R.id.btn_add433_VoPrmOk);
		assertEquals(View.GONE, screen.findViewById(R.id.add433dev_voice_prompts).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add433dev_triggering_device).getVisibility());
		Steps.click(screen, R.id.btn_add433_TriDevOk);
		assertEquals(View.GONE, screen.findViewById(R.id.add433dev_triggering_device).getVisibility());
	}

	@Test
	public void listsTheCamerasWithTheirOnlineStateAndOpensOnesSubDevices() {
		BindAlarmDevice screen = alarmDevices();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Row texts are the nickname and the count of bound devices: 2 for Front door and 0 for
		// Garage.
		assertEquals("[Front door, Bound devices (2)]", Host.visibleTexts(list.getChildAt(1)).toString());
		assertEquals("[Garage, Bound devices (0)]", Host.visibleTexts(list.getChildAt(2)).toString());
		assertEquals(R.drawable.camera_icon_offline,
				shadowOf(list.getChildAt(2).findViewById(R.id.iv_monitor).getBackground()).getCreatedFromResId());
		BindDeviceList subs = open(screen, 0);
		ListView rows = rows(subs);
		assertEquals(2, rows.getCount());
		assertEquals("[Window]", Host.visibleTexts(rows.getChildAt(0)).toString());
		// Window starts armed and Back door starts disarmed.
		assertEquals(R.drawable.toggle_on, drawable(rows.getChildAt(0).findViewById(R.id.switch_btn)));
		assertEquals("[Back door]", Host.visibleTexts(rows.getChildAt(1)).toString());
		assertEquals(R.drawable.toggle_off, drawable(rows.getChildAt(1).findViewById(R.id.switch_btn)));
		// The arming bar is visible because Front door is online; the Garage case in a later test
		// shows it hidden.
		assertEquals(View.VISIBLE, subs.findViewById(R.id.linear_Arming).getVisibility());
		host.close();
	}

	@Test
	public void addingBindsTheTriggeredSubDeviceAndListsIt() {
		BindDeviceList screen = open(alarmDevices(), 0);
		startAdding(screen);
		// While the search runs, a dialog stays up; it must be closed once the bind succeeds.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitForToast(R.string.bind_device_success);
		assertTrue(received().contains("{\"method\":\"add_433\"}"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The adapter already has three items before the redraw; the run lets the new third row be
		// drawn.
		assertEquals(3, rows(screen).getCount());
		host.run(100);
		assertEquals("[S90001]", Host.visibleTexts(rows(screen).getChildAt(2)).toString());
		// A newly bound sub-device is stored with its sn as nickname and with alarm on (1).
		assertEquals("S90001 S90001 1", stored("C10001").get(2));
		host.close();
	}

	@Test
	public void addingEndsOnTheCamerasErrorAsksBeforeCancellingAndNeedsAnOnlineCamera() {
		BindAlarmDevice cameras = alarmDevices();
		BindDeviceList screen = open(cameras, 0);
		// With add433Answer set to "[3]", the screen must end the search with the repeat-binding
		// message and add no row.
		StandIn.start().data.cameras.get("C10001").add433Answer = "[3]";
		startAdding(screen);
		host.waitFor("the camera's error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ctx.getString(R.string.repeat_binding_equipment).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(2, rows(screen).getCount());

		// With add433Answer set to "[1]", the search is cancelled halfway; the cancel must first
		// ask for confirmation.
		StandIn.start().data.cameras.get("C10001").add433Answer = "[1]";
		startAdding(screen);
		Dialog searching = ShadowDialog.getLatestDialog();
		searching.cancel();
		host.pump();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.abort_search), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the cancel is confirmed, StandIn still gains a third sub-device, but the screen
		// neither lists nor stores it.
		host.run(8000);
		assertEquals(3, standInSubs().size());
		assertEquals(2, rows(screen).getCount());
		assertEquals(2, stored("C10001").size());

		// Back to the camera list to open Garage, which is offline.
		Steps.click(screen, R.id.title_btn_left);
		host.pump();
		BindDeviceList garage = open(host.top(BindAlarmDevice.class), 1);
		assertEquals(View.GONE, garage.findViewById(R.id.linear_Arming).getVisibility());
		Steps.click(garage, R.id.title_btn_right);
		// An offline camera refuses the add button with a toast and never shows the voice prompt.
		assertEquals(ctx.getString(R.string.bdlist_not_online), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, garage.findViewById(R.id.add433dev_voice_prompts).getVisibility());
		host.close();
	}

	@Test
	public void goingOnWithTheSearchPollsAtTheSamePace() {
		BindDeviceList screen = open(alarmDevices(), 0);
		// With add433Answer set to "[6]", the search never finds a device, so the search runs
		// until it gives up.
		StandIn.start().data.cameras.get("C10001").add433Answer = "[6]";
		startAdding(screen);
		ShadowDialog.getLatestDialog().cancel();
		host.pump();
		// The negative button goes on with the search instead of cancelling it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// six polls 5 s apart find nothing; the seventh gives up
		host.run(20000);
		// After 20 s the last dialog is still the cancel question, so the search has not given up
		// yet.
		assertEquals(ctx.getString(R.string.abort_search), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// If the polls stay 5 s apart, the seventh comes at 35 s, within the extra 15 s allowed
		// here.
		host.waitFor("the search given up", () -> ctx.getString(R.string.failed_to_add_device)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 15000);
		host.close();
	}

	@Test
	public void aRowSwitchSetsTheAlarmOrShowsTheStandInsRefusal() {
		BindDeviceList screen = open(alarmDevices(), 0);
		View backDoor = rows(screen).getChildAt(1).findViewById(R.id.switch_btn);
		// The switch shows the new state at once, before StandIn answers.
		backDoor.performClick();
		assertEquals(R.drawable.toggle_on, drawable(backDoor));
		waitForToast(R.string.setting_success);
		assertEquals("[S20001 Window 1, S20002 Back door 1]", standInSubs().toString());
		assertEquals("[S20001 Window 1, S20002 Back door 1]", stored("C10001").toString());
		// The camera gets one enable_433_alarm text naming only the switched sub-device, with 1
		// for on.
		host.waitFor("the camera told", () -> received().contains("{\"method\":\"enable_433_alarm\", \"param\":[{\"dev\":[\"S20002\"]}, 1]}"));
		// a redraw (after a rename) keeps the new state
		rename(screen, "Kitchen window");
		waitForToast(R.string.rename_sucess);
		host.run(100);
		assertEquals(R.drawable.toggle_on, drawable(rows(screen).getChildAt(1).findViewById(R.id.switch_btn)));

		Data d = StandIn.start().data;
		synchronized (d) {
			// Removes Window from StandIn's list, so its next switch is refused.
			d.cameras.get("C10001").sub.remove(0);
		}
		rows(screen).getChildAt(0).findViewById(R.id.switch_btn).performClick();
		// On refusal, the stored state stays as it was: Kitchen window still 1.
		waitForToast(R.string.setting_failed);
		assertEquals("[S20001 Kitchen window 1, S20002 Back door 1]", stored("C10001").toString());
		host.close();
	}

	@Test
	public void fullArmAndFullDisarmSetEverySubDeviceAndSwapTheEnabledButton() {
		BindDeviceList screen = open(alarmDevices(), 0);
		Button arm = (Button) screen.findViewById(R.id.btn_fullArming);
		Button disarm = (Button) screen.findViewById(R.id.btn_fullDisarm);
		arm.performClick();
		waitForToast(R.string.setting_success);
		assertEquals("[S20001 Window 1, S20002 Back door 1]", standInSubs().toString());
		assertEquals("[S20001 Window 1, S20002 Back door 1]", stored("C10001").toString());
		// After a full arm, only the disarm button is enabled; the full disarm reverses this.
		assertFalse(arm.isEnabled());
		assertTrue(disarm.isEnabled());
		host.run(100);
		assertEquals(R.drawable.toggle_on, drawable(rows(screen).getChildAt(1).findViewById(R.id.switch_btn)));

		// waitForToast accepts any matching toast since the last reset, so without this reset the
		// first success toast would pass the second wait.
		ShadowToast.reset();
		disarm.performClick();
		waitForToast(R.string.setting_success);
		assertEquals("[S20001 Window 0, S20002 Back door 0]", standInSubs().toString());
		assertEquals("[S20001 Window 0, S20002 Back door 0]", stored("C10001").toString());
		// the camera is told once each time, in one JSON text naming every sub-device
		String told = "{\"method\":\"enable_433_alarm\", \"param\":[{\"dev\":[\"S20001\",\"S20002\"]}, %d]}";
		host.waitFor("the camera told", () -> received().contains(String.format(told, 0)));
		// Exactly two enable_433_alarm texts arrive, arm (1) then disarm (0), with no per-device
		// messages.
		assertEquals(List.of(String.format(told, 1), String.format(told, 0)),
				received().stream().filter(t -> t.contains("enable_433_alarm")).toList());
		assertTrue(arm.isEnabled());
		assertFalse(disarm.isEnabled());
		host.run(100);
		assertEquals(R.drawable.toggle_off, drawable(rows(screen).getChildAt(0).findViewById(R.id.switch_btn)));
		host.close();
	}

	/** Taps the row and the popup's entry. */
	private void popup(BindDeviceList screen, int index, int entry) {
		ListView rows = rows(screen);
		// Rows in this list have no leading row, so index, position and id are all the same.
		rows.performItemClick(rows.getChildAt(index), index, index);
		// The row click opens a PopupWindow; the test takes the most recent one the application
		// shadow tracked.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(entry).performClick();
		// Tapping an entry must dismiss the popup.
		assertFalse(popup.isShowing());
	}

	private void rename(BindDeviceList screen, String name) {
		// Always works on row 0.
		popup(screen, 0, R.id.linearlayout_rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(1)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the rename request and its toast proceed.
		host.pump();
	}

	@Test
	public void theRowPopupRenamesWithinLimitsAndDeletes() {
		BindDeviceList screen = open(alarmDevices(), 0);
		// Blank input is refused as empty, so the check must run after trimming; 141 characters
		// are refused for length.
		rename(screen, "   ");
		assertEquals(ctx.getString(R.string.name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
		rename(screen, "x".repeat(141));
		assertEquals(ctx.getString(R.string.rename_length_error), ShadowToast.getTextOfLatestToast());
		// Neither refused name reached StandIn.
		assertEquals("S20001 Window 1", standInSubs().get(0));
		rename(screen, "Kitchen window");
		waitForToast(R.string.rename_sucess);
		assertEquals("S20001 Kitchen window 1", standInSubs().get(0));
		assertEquals("S20001 Kitchen window 1", stored("C10001").get(0));
		host.run(100);
		assertEquals("[Kitchen window]", Host.visibleTexts(rows(screen).getChildAt(0)).toString());

		// Deleting row 1 (Back door) must drop it from StandIn and SQLite and send the camera a
		// delete_433 text naming S20002.
		popup(screen, 1, R.id.linearlayout_delete);
		waitForToast(R.string.del_bind_seccess);
		assertEquals("[S20001 Kitchen window 1]", standInSubs().toString());
		assertEquals("[S20001 Kitchen window 1]", stored("C10001").toString());
		host.waitFor("the camera told", () -> received().contains("{\"method\":\"delete_433\",\"param\":[{\"dev\":[\"S20002\"]}]}"));
		host.run(100);
		assertEquals(1, rows(screen).getCount());
		host.close();
	}
}
