/*
 * Edit screen for batch-deleting the user's alarms. initData loads them through AlarmService into
 * maps keyed content, flag and id, which NotifyDeleteAdapter renders. Row taps toggle a flag and
 * move checkNum, and btn_delete checks or clears every row, its label switching between select and
 * cancel. bt_confirmDelete collects flagged ids into deleteIds; after confirmation they are
 * batch-deleted and the activity restarts itself to reload. A rightward fling, the back button or
 * back closes the screen.
 */
package com.rennemex.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.dbhelp.AlarmService;
import com.rennemex.model.AlarmInfo;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.Mytool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NotifyDeleteActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

	private List<AlarmInfo> alarmInfoList;
	private String content;
	private ListView lv_notifyinfo;
	private NotifyDeleteAdapter notifyAdapter;
	/**
	 * Number of checked rows, moved by row taps, select-all and clear-all, and reset to zero after
	 * deleting; the confirm button opens the dialog only when it is positive.
	 */
	private int checkNum;
	private Button btn_delete;
	private Button bt_confirmDelete;
	private Context ctx;
	private Button btn_back;
	private TextView tv_notifyCount;
	/**
	 * Backing data for NotifyDeleteAdapter: one map per alarm in query order; flag holds the
	 * strings true or false.
	 */
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Rebuilt on each confirm-button press and read later by the delete runnable.
	 */
	private ArrayList<String> deleteIds;
	private AlarmService service;
	private boolean isDelete = false;
	/**
	 * Uses this activity as its listener and is fed only by onTouchEvent.
	 */
	protected GestureDetector gestureDetector = new GestureDetector(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_delete);
		ctx = this;
		findView();
	}

	private void findView() {
		bt_confirmDelete = (Button) findViewById(R.id.bt_confirmDelete);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		lv_notifyinfo = (ListView) this.findViewById(android.R.id.list);
		View emptyView = this.findViewById(android.R.id.empty);
		lv_notifyinfo.setEmptyView(emptyView);

		// list must exist before initData fills it and before the adapter is built over it.
		list = new ArrayList<HashMap<String, String>>();
		initData();
		bt_confirmDelete.setOnClickListener(this);
		notifyAdapter = new NotifyDeleteAdapter(this, list);
		lv_notifyinfo.setAdapter(notifyAdapter);
		lv_notifyinfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The checkbox is reached through the row's ViewHolder tag and toggled first; its
				// new state sets the flag and moves checkNum, e.g. checking two rows gives 2 and
				// unchecking one of them gives 1.
				NotifyDeleteAdapter.ViewHolder holder = (NotifyDeleteAdapter.ViewHolder) view.getTag();
				holder.cb.toggle();
				if (holder.cb.isChecked() == true) {
					list.get(position).put("flag", "true");
					checkNum++;
				} else {
					list.get(position).put("flag", "false");
					checkNum--;
				}
				// Shown after any tap, including one that unchecks the last row.
				bt_confirmDelete.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach the activity.
		return this.gestureDetector.onTouchEvent(event);
	}

	private void initData() {
		alarmInfoList = new ArrayList<AlarmInfo>();

		service = new AlarmService(ctx);
		service.open();
		// Queries by the account name from Mytool and closes the store at once; list rows map one
		// to one onto alarmInfoList.
		alarmInfoList = service.queryAll(Mytool.getAccountName(ctx));
		service.closeDB();
		// Type 1 rows show the sub nickname and type 0 rows the camera nickname, each after the
		// time and the come-from text.
		for (int i = 0; i < alarmInfoList.size(); i++) {
			AlarmInfo alarmInfo = alarmInfoList.get(i);
			if (alarmInfo.getDevType().equals("1")) {
				content = alarmInfo.getAlarmTime() + " " + ctx.getString(R.string.come_from) + " " + alarmInfo.getSubNickName();
			} else if (alarmInfo.getDevType().equals("0")) {
				content = alarmInfo.getAlarmTime() + " " + ctx.getString(R.string.come_from) + " " + alarmInfo.getIpcamNickName();
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("content", content);
			map.put("flag", "false");
			map.put("id", alarmInfo.getId());
			list.add(map);
		}
	}

	private void deleteAlarmDialog(final Context context) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setMessage(getString(R.string.delete_dialog));

		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						dialog.dismiss();
						
						// Shown before the work is posted, so it is on screen while the runnable
						// runs.
						final ProgressDialog pd = new ProgressDialog(ctx);
						pd.setIndeterminate(false);
						pd.setMessage(getString(R.string.not_deleting_please_wait));
						pd.setCancelable(true);
						pd.show();
						
						// Created on the UI thread, so the runnable runs on the main thread after
						// this click returns, not in the background.
						Handler handler = new Handler();
                        handler.post(new Runnable(){
                        	@Override
                        	public void run() {
                        		for (int i = 0; i < deleteIds.size(); i++) {
                                    // Each id is parsed as an int, which throws
                                    // NumberFormatException on a non-numeric id, and the
                                    // notification is cancelled once per id.
                                    int rawId = Integer.parseInt(deleteIds.get(i));
                                    Helper.showLog("NotifyDeleteActivity", "deleteAlarmDialog: " + rawId);
                                    Mytool.cancelNotify(ctx);
                                }
                                service.open();
                                // All selected ids go to the store in one batch call.
                                service.batchDelete(deleteIds);
                                service.closeDB();
                                checkNum = 0;
                                pd.dismiss();
                                
                                // Restarts this activity so initData reloads what remains.
                                refresh();
                        	}
                        });

						
					}
				});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.show();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_delete:
			// alarmInfoList holds the query result, so an empty store only gives a toast.
			if (alarmInfoList.isEmpty()) {
				Helper.showToast(ctx, getString(R.string.not_deletd_obj));
			} else {
				String str = btn_delete.getText().toString().trim();
				// The button label is the mode: on select, every row is flagged, checkNum becomes
				// the row count and the label becomes cancel; on cancel, each true flag is cleared
				// with a decrement and the label returns to select. With three rows: 3 after
				// select, 0 after cancel.
				if (str.equals(getString(R.string.select))) {
					for (int i = 0; i < list.size(); i++) {
						btn_delete.setText(getString(R.string.cancel));
						list.get(i).put("flag", "true");
						checkNum = list.size();
					}
					bt_confirmDelete.setVisibility(View.VISIBLE);
				} else {
					for (int i = 0; i < list.size(); i++) {
						btn_delete.setText(getString(R.string.select));
						if (list.get(i).get("flag").equals("true")) {
							list.get(i).put("flag", "false");
							checkNum--;
						}
					}
					bt_confirmDelete.setVisibility(View.GONE);
				}
				// Redraws from the flags so the checkboxes follow the new state.
				dataChanged();

			}

			break;
		case R.id.btn_back:
			// Closes without deleting; checked flags are dropped with the activity.
			startNotify();

			break;
		case R.id.bt_confirmDelete:
			// Collects the ids of flagged rows into deleteIds, which the confirm dialog deletes.
			Iterator<HashMap<String, String>> iterator = list.iterator();
			deleteIds = new ArrayList<String>();
			while (iterator.hasNext()) {
				HashMap<String, String> temp = iterator.next();

				if (temp.get("flag").equals("true")) {
					Helper.showLog("test", temp.get("id") + "    *****   ");
					deleteIds.add(temp.get("id"));
				}
			}
			// The dialog opens only when checkNum is positive, even though deleteIds is rebuilt on
			// every press.
			if (checkNum > 0) {
				deleteAlarmDialog(ctx);
			} else {
				Helper.showToast(ctx, getString(R.string.not_deletd_obj));
			}

			break;

		}
	}

	private void startNotify() {
		finish();
	}
	
	private void refresh(){
		// Finishes and starts a fresh instance, so onCreate rebuilds the list, flags and a zero
		// checkNum from the store.
		finish();
		Intent intent = new Intent(ctx, NotifyDeleteActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void dataChanged() {
		notifyAdapter.notifyDataSetChanged();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the store in case it was left open.
		if (service != null) {
			service.closeDB();
		}
	}
	
	// 滑动手势方法：
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Helper.showLog("aaa", "  e2.getX()  " + e2.getX());
		// Closes on a rightward fling of over 100 pixels with horizontal speed over 100; e.g. x
		// from 40 to 180 (140 pixels) at 300 per second closes, and a leftward fling never does.
		if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 100) {
			startNotify();
		}

		// Reports every fling as handled, whether or not it closed the screen.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
