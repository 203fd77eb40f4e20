/*
 * Robolectric tests that drive the messages tab through Host and Steps. messagesTab logs in the
 * test account, opens the second bottom tab and waits for five listed rows; by then the cameras
 * tab's fetch has stored seven alarms, 101 to 107. The static helpers read the stored alarms
 * through AlarmService and map alarm indices to list rows, adding the header count because the
 * list wraps its adapter with a header. Each test covers one part (storing and notifying, paging,
 * opening, editing or clearing) and closes its Host.
 */
package com.rennemex.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.dbhelp.AlarmService;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.model.AlarmInfo;
import com.rennemex.notifyimageload.GridViewPerformaceActivity;
import com.rennemex.one.R;
import com.rennemex.simpletouchimageview.TouchImageActivity;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utility.Sysconfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The messages tab: alarms fetched by the cameras tab, five a page, opened, edited and cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AlarmInfoActivityTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private Host host;

	/** alice's stored alarms, newest first. */
	public static List<AlarmInfo> stored(Context ctx) {
		// open() returns the service itself, so the calls chain; queryAll returns the alarms
		// newest first.
		AlarmService s = new AlarmService(ctx).open();
		List<AlarmInfo> all = s.queryAll("alice");
		s.closeDB();
		return all;
	}

	public static List<String> alarmIds(List<AlarmInfo> alarms) {
		List<String> ids = new ArrayList<>();
		for (AlarmInfo a : alarms) {
			ids.add(a.getAlarmId());
		}
		return ids;
	}

	/** alice logged in, the messages tab open while the cameras tab fetches her alarms ("camera_alarm" reloads it). */
	private AlarmInfoActivity messagesTab() {
		host = Steps.loginAs("alice", "alice123");
		CustomTabActivity tabs = (CustomTabActivity) host.top();
		((ViewGroup) tabs.findViewById(R.id.ll_bottom)).getChildAt(1).performClick();
		host.pump();
		AlarmInfoActivity a = (AlarmInfoActivity) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Waits for the first page of five rows; the following run(100) lets the remaining posted
		// work finish.
		host.waitFor("alice's alarms listed", () -> rows(list) == 5);
		host.run(100);
		return a;
	}

	static List<String> listed(ListView list) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < rows(list); i++) {
			// The header count is added, so index 0 is the first alarm and not the header.
			ids.add(((AlarmInfo) list.getAdapter().getItem(i + list.getHeaderViewsCount())).getAlarmId());
		}
		return ids;
	}

	static int rows(ListView list) {
		// Unwrapping the adapter counts only alarms and leaves out the header and footer views.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The list's row of the index-th alarm; the header takes the first place. */
	static View row(ListView list, int index) {
		// Subtracting the first visible position turns an adapter position into a child index;
		// with one header and no scrolling, alarm 0 is child 1.
		return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	static void tap(ListView list, int index) {
		// Uses the same header offset as row(), so the click lands on the index-th alarm.
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(row(list, index), position, list.getAdapter().getItemId(position));
	}

	static int background(View row, int id) {
		// The resource id the row's background drawable was created from; the tests use it to tell
		// the read style from the unread style.
		return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private NotificationManager notifications() {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void fetchedAlarmsAreStoredNotifiedAndListedFiveAtATime() {
		AlarmInfoActivity a = messagesTab();
		List<AlarmInfo> all = stored(ctx);
		// All seven alarms are stored even though only five are listed.
		assertEquals("[107, 106, 105, 104, 103, 102, 101]", alarmIds(all).toString());
		for (AlarmInfo alarm : all) {
			// Camera nicknames are filled in from the local camera table by serial.
			assertEquals(alarm.getIpcamSn().equals("C10001") ? "Front door" : "Garage", alarm.getIpcamNickName());
		}
		// Indices 1 and 5 are alarms 106 and 102, the sub-device alarms checked here.
		assertEquals("Back door", all.get(1).getSubNickName());
		assertEquals("Window", all.get(5).getSubNickName());
		assertEquals("You have 7 new alarm messages",
				shadowOf(shadowOf(notifications()).getNotification(LinphoneService.ALARM_NOTIFICATION_ID)).getContentText());

		ListView list = (ListView) a.findViewById(android.R.id.list);
		assertEquals(5, rows(list));
		// The title quotes the camera nickname followed by a trailing space.
		assertEquals("[Motion detected, \"Garage \", " + all.get(0).getAlarmTime() + "]", Host.visibleTexts(row(list, 0)).toString());
		assertEquals("[sub-device alarm, \"Front door Back door \", " + all.get(1).getAlarmTime() + "]",
				Host.visibleTexts(row(list, 1)).toString());
		assertEquals(R.drawable.message_bg_unread_press, background(row(list, 0), R.id.linera_alarmBg));
		TextView more = (TextView) a.findViewById(R.id.xlistview_footer_hint_textview);
		assertEquals(View.VISIBLE, more.getVisibility());
		((View) more.getParent()).performClick();
		host.run(2500);
		assertEquals(7, rows(list));
		assertEquals(View.GONE, more.getVisibility());
		host.close();
	}

	@Test
	public void aFetchWithNothingNewStoresAndNotifiesNothing() {
		messagesTab();
		// Cleared so that the check below sees only what this second fetch posts.
		notifications().cancelAll();
		// Nothing new comes back, so getNotify returns before storing or notifying, and the count
		// stays at seven.
		LinphoneService.instance().getNotify(ctx, "alice");
		host.run(3000);
		assertNull(shadowOf(notifications()).getNotification(LinphoneService.ALARM_NOTIFICATION_ID));
		assertEquals(7, stored(ctx).size());
		host.close();
	}

	@Test
	public void aCameraAlarmOpensReadWithItsPicturesDownloadedAndPagedInTheViewer() {
		AlarmInfoActivity a = messagesTab();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		AlarmInfo alarm = stored(ctx).get(3);
		assertEquals("104", alarm.getAlarmId());
		// the second picture reaches the cloud only after the alarm is opened
		Map<String, byte[]> pictures = StandIn.start().data.alarms.stream().filter(al -> al.id.equals("104")).findFirst().get().pictures;
		String second = new ArrayList<>(pictures.keySet()).get(1);
		byte[] late = pictures.remove(second);
		tap(list, 3);
		GridViewPerformaceActivity grid = host.waitForTop(GridViewPerformaceActivity.class);
		// Opening the alarm marks it read, status 1, in the database.
		assertEquals(1, stored(ctx).get(3).getAlarmStatus());
		String folder = Sysconfig.camImageLoadPath(ctx, "C10002", "Garage", alarm.getAlarmTime());
		// The folder is built from the user, the camera nickname, Notify, and the date part of the
		// alarm time.
		assertTrue(folder, folder.endsWith("/ecam/alice/Garage/Notify/" + alarm.getAlarmTime().split(" ")[0] + "/"));
		host.run(2000);
		assertFalse(new File(folder, "104_2.jpg").exists());
		pictures.put(second, late);
		// a redraw (a scroll) asks for it again
		BaseAdapter shown = (BaseAdapter) ((GridView) grid.findViewById(R.id.gridview)).getAdapter();
		host.waitFor("both pictures downloaded", () -> {
			// Each poll forces a redraw, which requests the missing picture again.
			shown.notifyDataSetChanged();
			return new File(folder, "104_1.jpg").isFile() && new File(folder, "104_2.jpg").isFile();
		});
		host.run(100);
		GridView cells = (GridView) grid.findViewById(R.id.gridview);
		assertEquals(2, cells.getCount());
		// Opening the second cell starts the viewer at page index 1, shown as 2/2.
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		host.pump();
		TouchImageActivity viewer = host.top(TouchImageActivity.class);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
		TextView page = (TextView) viewer.findViewById(R.id.tv_page);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", page.getText().toString());
		pager.setCurrentItem(0);
		assertEquals("1/2", page.getText().toString());
		viewer.onBackPressed();
		host.pump();
		// a picture not yet on the phone opens no other picture
		assertTrue(new File(folder, "104_1.jpg").delete());
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		host.pump();
		assertEquals(ctx.getString(R.string.picture_is_being_downloaded), ShadowToast.getTextOfLatestToast());
		host.top(GridViewPerformaceActivity.class).onBackPressed();
		host.run(100);
		assertEquals(CustomTabActivity.class, host.top().getClass());
		// Back in the list, row 3 now shows the read background, while row 2 keeps the unread one.
		assertEquals(R.drawable.message_bg_read_press, background(row(list, 3), R.id.linera_alarmBg));
		assertEquals(R.drawable.message_bg_unread_press, background(row(list, 2), R.id.linera_alarmBg));
		host.close();
	}

	@Test
	public void aSubDeviceAlarmNamesCameraAndSubDeviceAndBecomesRead() {
		AlarmInfoActivity a = messagesTab();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		tap(list, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message joins the camera nickname, the sub-device nickname in parentheses, and the
		// alarm-type label.
		assertEquals("Front door(Back door)sub-device alarm", shadowOf(dialog).getMessage().toString());
		assertEquals(1, stored(ctx).get(1).getAlarmStatus());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertEquals(R.drawable.message_bg_read_press, background(row(list, 1), R.id.linera_alarmBg));
		host.close();
		// the closed screen no longer hears "camera_alarm"
		AlarmService s = new AlarmService(ctx).open();
		s.clearTable();
		s.closeDB();
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("camera_alarm"));
		// Delivers the broadcast on the main looper before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// Still five rows: the emptied table was never reloaded into the list.
		assertEquals(5, rows(list));
	}

	@Test
	public void editModeDeletesTheCheckedAlarmsAndClearEmptiesAll() {
		AlarmInfoActivity a = messagesTab();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		TextView edit = a.getBtnRight();
		TextView delete = (TextView) a.findViewById(R.id.btn_delete);
		edit.performClick();
		host.run(100);
		assertEquals("Done", edit.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.liear_menu).getVisibility());
		assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.iv_delete).getVisibility());
		// With nothing checked, delete shows a toast instead of a dialog.
		delete.performClick();
		assertEquals(ctx.getString(R.string.not_deletd_obj), ShadowToast.getTextOfLatestToast());
		tap(list, 0);
		tap(list, 2);
		tap(list, 3);
		// Tapping index 3 twice unchecks it, leaving 107 and 105 checked, hence Delete(2).
		tap(list, 3);
		assertEquals("Delete(2)", delete.getText().toString());
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		// 107 and 105 are removed from the database, and the list keeps the other three rows of
		// its page.
		assertEquals("[106, 104, 103, 102, 101]", alarmIds(stored(ctx)).toString());
		assertEquals(3, rows(list));
		assertEquals("Delete(0)", delete.getText().toString());
		// load more goes on from the rows listed
		((View) a.findViewById(R.id.xlistview_footer_hint_textview).getParent()).performClick();
		host.run(2500);
		// Load more appends the two alarms not yet listed, 102 and 101, after the three left, with
		// no repeats.
		assertEquals("[106, 104, 103, 102, 101]", listed(list).toString());

		a.findViewById(R.id.btn_clear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertEquals(0, stored(ctx).size());
		// Clear empties both the table and the list, shows the empty view and leaves edit mode.
		assertEquals(0, rows(list));
		assertEquals(View.VISIBLE, a.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.liear_menu).getVisibility());
		assertEquals("Edit", edit.getText().toString());
		host.close();
	}

	@Test
	public void deletingEveryAlarmShownBringsInTheRest() {
		AlarmInfoActivity a = messagesTab();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		a.getBtnRight().performClick();
		host.run(100);
		// Checks all five listed alarms, 107 to 103.
		for (int i = 0; i < 5; i++) {
			tap(list, i);
		}
		a.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertEquals("[102, 101]", alarmIds(stored(ctx)).toString());
		// With its page emptied, the list reloads from the database and shows the two alarms left.
		assertEquals("[102, 101]", listed(list).toString());
		host.close();
	}
}
