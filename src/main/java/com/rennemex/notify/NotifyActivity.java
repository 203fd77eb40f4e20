/*
 * Shows the signed-in user's alarm records in a pull-to-refresh list and reloads them from
 * AlarmService on resume, on a local camera_alarm broadcast, and after a pull. setData opens the
 * store, queries by userName, closes it and installs a new NotifyAdapter each time. Item clicks
 * reuse the service left by the last reload to mark an unread alarm. A type 0 alarm then opens the
 * picture grid and a type 1 alarm shows a dialog. The title's right button opens
 * NotifyDeleteActivity, and back asks before stopping LinphoneService and exiting.
 */
package com.rennemex.notify;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.dbhelp.AlarmService;
import com.rennemex.main.BaseActivity;
import com.rennemex.model.AlarmInfo;
import com.rennemex.notifyimageload.GridViewPerformaceActivity;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.Navbar;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneService;

public class NotifyActivity extends BaseActivity implements View.OnClickListener, MyListView.OnRefreshListener,
		AbsListView.OnScrollListener {
	
    public static final String IMAGES=null;
	private String userName;
	/**
	 * Replaced on every setData call; item clicks read alarms from whichever adapter is current at
	 * that moment.
	 */
	private NotifyAdapter notifyadapter;
	private ListView notifyinfo;
	/**
	 * Created anew in each setData call and left closed; the item-click handler reopens it to
	 * update one alarm, and onDestroy closes it only once setData has run.
	 */
	private AlarmService service;
	
	// 记录ListView会滚动的距离
	private int scrolledX = 0, scrolledY = 0;
	/**
	 * First visible row, saved when the scroll state changes and reapplied in onResume; starts at
	 * zero so the first resume shows the top.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.notify);

		findView();
		// Registered here and unregistered only in onDestroy, so camera_alarm broadcasts reload
		// the list for the activity's whole life, including while it is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("camera_alarm"));
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() { 
		@Override 
        public void onReceive(Context context, Intent intent) { 
			System.out.println("** NotifyActivity mMessageReceiver start **");
			// LocalBroadcastManager delivers on the main thread, so setData can replace the
			// adapter directly.
			setData();
			System.out.println("** NotifyActivity mMessageReceiver end **");
		}
	};

	private void findView() {
		// Read once at creation; every later query and status update uses this name.
		userName = new UserPreference(ctx).getString("userName");
		// The casts to MyListView here and in onRefresh require the layout's android.R.id.list
		// view to be a MyListView, or a ClassCastException is thrown.
		notifyinfo = (ListView) this.findViewById(android.R.id.list);
		
		View emptyView = this.findViewById(android.R.id.empty);
		notifyinfo.setEmptyView(emptyView);
		notifyinfo.setOnScrollListener(this);
		((MyListView) notifyinfo).setOnRefreshListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setData();
		System.out.println(position);
		// Must follow setData, which installs a new adapter; reapplying the saved row keeps the
		// scroll place when returning from another screen.
		notifyinfo.setSelection(position);
	}
	
	private void setData() {
		System.out.println("** onResume setData start **");
		List<AlarmInfo> alarmInfoList = new ArrayList<AlarmInfo>();
        // Open, query, close: the store stays closed between reloads, and a new AlarmService
        // replaces the previous one each time.
        service = new AlarmService(ctx);
        service.open();
        // The query result becomes the adapter's backing list, so status changes made on these
        // items show after notifyDataSetChanged.
        alarmInfoList = service.queryAll(userName);
        service.closeDB();
        
        notifyadapter = new NotifyAdapter(this, alarmInfoList);
        
		notifyinfo.setAdapter(notifyadapter);
		notifyinfo.setOnItemClickListener(new MyOnItemClick());
		System.out.println("** onResume setData end **");
	}

	/**
	 * Called through BaseActivity; sets the title, makes the right button the edit button routed
	 * to onClick, and hides the left button.
	 */
	@Override
	public void initTitleView() {
		super.initTitleView();
		
		TextView tv_title = getTv_title();
		tv_title.setText(text(R.string.notify_activity_title_name));
		
		TextView btnRight = getBtnRight();
		btnRight.setBackgroundResource(R.drawable.title_bar_edit_btn_selector);
		btnRight.setText(text(R.string.notify_edit));
		btnRight.setOnClickListener(this);
		
		hideBtnLeft();
	}
	
	/**
	 * Same setup against a Navbar with id navbar; its right button goes to onClick, which only
	 * acts when the view id is title_btn_right.
	 */
	public void initTitle() {
		Navbar title_bar = (Navbar) findViewById(R.id.navbar);
		title_bar.setTitle(getString(R.string.notify_activity_title_name));
		title_bar.getLeftBtn().setVisibility(View.GONE);

		TextView right_btn = title_bar.getRightBtn();
		right_btn.setOnClickListener(this);
	}
	
	@Override
	public void onRefresh() {
		// The background task just sleeps one second, so the refresh header stays shown about that
		// long; the reload and onRefreshComplete then run on the UI thread in onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				System.out.println("** onPostExecute onRefresh start **");
				setData();
				((MyListView) notifyinfo).onRefreshComplete();
				System.out.println("** onPostExecute onRefresh end **");
			}
		}.execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_right:
			// 点击右上角“编辑”
			Intent intent = new Intent(this, NotifyDeleteActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	private class MyOnItemClick implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Checked first: with no network the tap only shows a toast, so the alarm stays unread
			// and its notification is not cancelled.
			if (!NetConnectionUtils.isNetworkConnected(ctx)) {
				Helper.showToast(ctx, getString(R.string.internet_error));
				return;
			} else {
				// Rows are offset by one from adapter indices: the row at position 1 reads item 0.
				AlarmInfo alarmInfo = (AlarmInfo) notifyadapter.getItem(position - 1);
				int alarmStatus = alarmInfo.getAlarmStatus();
				// Only an unread alarm (status 0) is written back; the store is reopened because
				// setData left it closed.
				if (alarmStatus == 0) {
					service.open();
					service.updateAlarmStatus(alarmInfo, userName);
					service.closeDB();
				}
				
				Integer.parseInt(alarmInfo.getId());
				Mytool.cancelNotify(ctx);
				// Type 0 opens the picture grid, type 1 shows a dialog, and any other type gets
				// only the status update and notification cancel above.
				if (alarmInfo.getDevType().equals("0")) {
					openImageGridView(alarmInfo);
				} else if (alarmInfo.getDevType().equals("1")) {
					String nickName = alarmInfo.getIpcamNickName();
					String content = nickName + " " + alarmInfo.getSubNickName() + ctx.getString(R.string.device_alarms);
					System.out.println(" ** 433 报警  ** content: " + content);
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(nickName + " " + getString(R.string.device_alarms));
					builder.setIcon(R.drawable.pop_up_icon_warning);
					builder.setCancelable(true);
					builder.setMessage(content);
					builder.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Marks the clicked item read in memory and redraws, so its
									// dot changes without a reload.
									alarmInfo.setAlarmStatus(1);
									notifyadapter.notifyDataSetChanged();
								}
							});
					builder.show();
				}
			}
		}
	}
	
	private void openImageGridView(AlarmInfo alarmInfo) {
		// An alarm with no picture id does nothing; otherwise the whole AlarmInfo goes as an
		// extra, which putExtra only accepts as Serializable or Parcelable.
		if (alarmInfo.getAlarmPicId() == null) {
			return;
		}
		
		Intent intent = new Intent(ctx, GridViewPerformaceActivity.class);
		intent.putExtra("alarmInfo", alarmInfo);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back never simply closes this screen: OK stops LinphoneService and exits through
		// Mytool.systemExit, and cancel leaves everything as it was.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setMessage(getString(R.string.logout_confirmation));
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopService(new Intent(Intent.ACTION_MAIN).setClass(NotifyActivity.this, LinphoneService.class));
						Mytool.systemExit(NotifyActivity.this);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		if (service != null) {
			service.closeDB();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Fires on every change between idle, touch scroll and fling, so the saved row is the first
	 * one visible at the latest change, not necessarily at rest.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 记住当前位置，返回时恢复
		position = notifyinfo.getFirstVisiblePosition();
		System.out.println(position);
	}

}
