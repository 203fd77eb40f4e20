/*
 * Shows the signed-in user's cameras from the local database, each with a live online check, and
 * lets the user open a camera's bound-device list or start adding a camera. Every onResume and
 * every pull-to-refresh reloads the list from CameraInfoService, builds a fresh
 * BindAlarmDeviceAdapter, and asks that adapter to ping each camera. Ping results arrive later and
 * redraw the rows. Tapping the empty view opens network settings when offline, and otherwise
 * starts InputWlanActivity with the isAddCamera preference set.
 */
package com.rennemex.alarmdevice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.rennemex.camera.InputWlanActivity;
import com.rennemex.dbhelp.CameraInfoService;
import com.rennemex.main.BaseActivity;
import com.rennemex.model.CameraInfo;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.MyListView;

import java.util.ArrayList;

/**告警管理
 */
public class BindAlarmDevice extends BaseActivity  implements MyListView.OnRefreshListener
{

	/**所有摄像机的主视图UI*/
	private MyListView lv_bdAlarmDevice;
	/**告警管理的Adapter*/
	private BindAlarmDeviceAdapter alarmDevAdapter;
	/**用户偏好*/
	private  UserPreference userPres;
	/**
	 * Debugging TAG
	 */
	private final String TAG = "BindAlarmDevice";
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.bind_alarm_device);
		initUI();
		// userPres is created after initUI, but it is only read inside the empty-view click
		// listener, so it exists before any click can happen.
		userPres = new UserPreference(ctx);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume means the list and online states are rebuilt each time the
		// screen comes back to the front.
		getAlarmDeviceData();
	}
	
	/*
	 * 获取摄像机列表数据
	 */
	private void getAlarmDeviceData()
	{
		CameraInfoService service = new CameraInfoService(ctx);
		ArrayList<CameraInfo> cameraInfos = service.queryByUserName(getUserName());
		// The database is closed here because the cameras are already copied into the in-memory
		// list that the adapter keeps.
		service.closeDB();
		// A new adapter replaces the old one on each reload, so every reload starts from the
		// database state and repeats the online checks.
		alarmDevAdapter = new BindAlarmDeviceAdapter(ctx, cameraInfos);
		lv_bdAlarmDevice.setAdapter(alarmDevAdapter);
		
		/*
		 * 检查设备是否在线
		 */
		for(CameraInfo camInfo : cameraInfos) 
		{
			Helper.showLog(TAG, " test camInfo checkDevIsonline ");
			// Each call only sends a ping; the icon changes later, when the adapter's delivery
			// callback reports a state.
			alarmDevAdapter.checkDevIsonline(camInfo);
		}
	    
	}
	
	@Override
	public void onRefresh()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// The background step only waits one second; the actual reload runs on the UI
					// thread in onPostExecute.
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}
			protected void onPostExecute(Void result)
			{
				getAlarmDeviceData();
				// This ends the list's refresh state only after the new adapter is in place.
				lv_bdAlarmDevice.onRefreshComplete();
			};
		}.execute();
	}
	
	@Override
	public void initTitleView()
	{
		super.initTitleView();
		getTv_title().setText(text(R.string.bind_device_list));
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}
	
	
	
	/**初始化UI*/
	private void initUI()
	{
		// The layout must provide the platform ids list and empty; the empty view is shown while
		// the adapter has no cameras.
		lv_bdAlarmDevice = (MyListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		lv_bdAlarmDevice.setEmptyView(emptyView);
		lv_bdAlarmDevice.setOnRefreshListener(this);
		
		emptyView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(!NetConnectionUtils.isNetworkConnected(ctx)) 
				{
					// With no network, the user is sent to network setup instead of the add-camera
					// flow.
					NetConnectionUtils.setNetworkMethod(ctx);
				} 
				else 
				{
					/*
					 * 点击跳转到绑定界面
					 */
					userPres.putBoolean("isAddCamera", true);
					Intent intent = new Intent(ctx,InputWlanActivity.class);
					startActivity(intent);
				}
			}
		});
		lv_bdAlarmDevice.setOnItemClickListener(new MyOnItemClickListener());
	}
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The list's positions run one ahead of the adapter's indexes, so tapping the first
			// camera gives position 1, which maps to index 0.
			position = position - 1;
			CameraInfo cameraInfo = (CameraInfo) alarmDevAdapter.getItem(position);
			Intent intent = new Intent(ctx, BindDeviceList.class);
			// The whole CameraInfo is passed as an extra, so it has to be Serializable or
			// Parcelable for putExtra to accept it.
			intent.putExtra("cameraInfo", cameraInfo);
			startActivity(intent);
			
		}
		
	}
}
