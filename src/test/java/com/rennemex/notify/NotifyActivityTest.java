/*
 * Exercises the alarm list in MainActivity's notify tab and its delete screen after a login that
 * stores seven alarms, with a tall h1200dp screen so rows up to index 6 are laid out. The test
 * checks row texts and the marker image, then opens one alarm's dialog and another's picture
 * screen. On NotifyDeleteActivity it selects all, clears all, picks two rows and deletes them,
 * then flings back and pulls to reload. Finally it shows that the closed list ignores the
 * camera_alarm broadcast. stored() and alarmIds() come from AlarmInfoActivityTest.
 */
package com.rennemex.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.rennemex.alarm.AlarmInfoActivityTest;
import com.rennemex.dbhelp.AlarmService;
import com.rennemex.main.MainActivity;
import com.rennemex.model.AlarmInfo;
import com.rennemex.notifyimageload.GridViewPerformaceActivity;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older alarm list of MainActivity's notify tab and its delete screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NotifyActivityTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Three events over 20 ms at y 10, and the left-to-right fling of 160 px used below closes the
	 * delete screen.
	 */
	private static void fling(NotifyDeleteActivity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/**
	 * Reads the checkbox of a laid-out row by child index, which matches the adapter position only
	 * while the list is at its top.
	 */
	private static boolean checked(ListView list, int index) {
		return ((CheckBox) list.getChildAt(index).findViewById(R.id.item_cb)).isChecked();
	}

	@Test
	public void listsOpensAndDeletesTheAlarmsOnItsDeleteScreen() {
		Host host = Steps.loginAs("alice", "alice123");
		// Waiting until all seven alarms are stored keeps every count below fixed.
		host.waitFor("alice's alarms stored", () -> AlarmInfoActivityTest.stored(ctx).size() == 7);
		// A fresh MainActivity is started on top, and run(100) after the tab tap lets the notify
		// activity load its rows.
		host.top().startActivity(new Intent(ctx, MainActivity.class));
		host.pump();
		MainActivity main = host.top(MainActivity.class);
		main.findViewById(R.id.linear_notify).performClick();
		host.run(100);
		NotifyActivity notify = (NotifyActivity) main.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) notify.findViewById(android.R.id.list);
		List<AlarmInfo> all = AlarmInfoActivityTest.stored(ctx);
		// The notify list has an extra first row, so stored alarm i is child i + 1, and the counts
		// further down subtract 1 for the same reason.
		assertEquals(all.get(0).getAlarmTime() + " from Garage", Host.visibleTexts(list.getChildAt(1)).get(0));
		// An alarm from two cameras lists both names after from.
		assertEquals(all.get(1).getAlarmTime() + " from Front door Back door", Host.visibleTexts(list.getChildAt(2)).get(0));
		// Before it is opened, the first row's marker image is dotcurrent, and opening it sets its
		// status to 1 below.
		assertEquals(R.drawable.dotcurrent, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.iv_deleteNoyify)).getDrawable()).getCreatedFromResId());

		// Tapping the second alarm shows its details in a dialog and stores status 1 for it.
		list.performItemClick(list.getChildAt(2), 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Front door Back doorsub-device alarm", shadowOf(dialog).getMessage().toString());
		assertEquals(1, AlarmInfoActivityTest.stored(ctx).get(1).getAlarmStatus());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first alarm opens GridViewPerformaceActivity, which receives that alarm as the
		// serializable alarmInfo extra with id 107.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.pump();
		assertEquals("107", ((AlarmInfo) host.top(GridViewPerformaceActivity.class).getIntent().getSerializableExtra("alarmInfo")).getAlarmId());
		assertEquals(1, AlarmInfoActivityTest.stored(ctx).get(0).getAlarmStatus());
		host.top().onBackPressed();
		host.run(100);

		// The right title button opens NotifyDeleteActivity over MainActivity.
		notify.getBtnRight().performClick();
		host.run(100);
		NotifyDeleteActivity delete = host.top(NotifyDeleteActivity.class);
		ListView rows = (ListView) delete.findViewById(android.R.id.list);
		Button select = (Button) delete.findViewById(R.id.btn_delete);
		View confirm = delete.findViewById(R.id.bt_confirmDelete);
		// The delete list has no extra row, seven rows for seven alarms, and the two-camera alarm
		// shows only the second name here.
		assertEquals(7, rows.getCount());
		assertEquals(all.get(1).getAlarmTime() + " from Back door", Host.visibleTexts(rows.getChildAt(1)).get(0));
		// The select button toggles: the first tap checks every row, shows the confirm button and
		// reads Cancel, and the second tap clears all and hides it again.
		select.performClick();
		host.run(100);
		assertEquals("Cancel", select.getText().toString());
		assertEquals(View.VISIBLE, confirm.getVisibility());
		assertTrue(checked(rows, 0) && checked(rows, 6));
		select.performClick();
		host.run(100);
		assertEquals(ctx.getString(R.string.select), select.getText().toString());
		assertEquals(View.GONE, confirm.getVisibility());
		assertTrue(!checked(rows, 0) && !checked(rows, 6));
		// With stored ids 107 down to 101, rows 0 and 3 are 107 and 104, so confirming the delete
		// leaves 106, 105, 103, 102 and 101.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		rows.performItemClick(rows.getChildAt(3), 3, 3);
		confirm.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertEquals("[106, 105, 103, 102, 101]", AlarmInfoActivityTest.alarmIds(AlarmInfoActivityTest.stored(ctx)).toString());
		// After the delete the screen is replaced by a new NotifyDeleteActivity that lists the
		// five alarms left.
		NotifyDeleteActivity again = host.top(NotifyDeleteActivity.class);
		assertNotSame(delete, again);
		assertEquals(5, ((ListView) again.findViewById(android.R.id.list)).getCount());

		// The fling returns to MainActivity, whose notify list already shows five alarms besides
		// its extra row.
		fling(again, 100, 260);
		host.run(100);
		assertEquals(main, host.top());
		assertEquals(5, list.getCount() - 1);
		// a pull reloads the list from the database
		AlarmService s = new AlarmService(ctx).open();
		// Deleting the first stored alarm directly in the database changes nothing on screen until
		// the pull-down reload.
		s.delete(AlarmInfoActivityTest.stored(ctx).get(0).getId());
		Steps.pullDown(list);
		host.waitFor("the list reloaded", () -> list.getCount() - 1 == 4);
		host.close();
		// the closed screen no longer hears "camera_alarm"
		s.clearTable();
		s.closeDB();
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("camera_alarm"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getCount() - 1);
	}
}
