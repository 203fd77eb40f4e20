/*
 * Tab host that shows one embedded activity at a time inside a FrameLayout, using the
 * ActivityGroup's LocalActivityManager. It opens on the device list, and onClick swaps in the
 * device, notify or setting activity by the id of the tapped view. Pressing back asks for
 * confirmation, then stops LinphoneService and exits the app through Mytool.systemExit.
 */
package com.rennemex.main;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.rennemex.camera.MonitorManagerActivity;
import com.rennemex.notify.NotifyActivity;
import com.rennemex.one.R;
import com.rennemex.set.PersonalSettingsActivity;
import com.rennemex.utils.Mytool;

import org.linphone.LinphoneService;

public class MainActivity extends ActivityGroup {
	private final String TAG = "MainActivity";
	private FrameLayout frame_main;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		frame_main = (FrameLayout)findViewById(R.id.frame_main);
		//默认进入设备列表
		Intent intent_device = new Intent(MainActivity.this,MonitorManagerActivity.class);
		intent_device.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Each tab is started under a fixed id ("device", "notify", "setting") in the
		// LocalActivityManager, and only its decor view is placed in the frame.
		frame_main.addView(getLocalActivityManager().startActivity("device",intent_device).getDecorView());

	}
	
	public void onClick(View view){
		//更换选项卡的时候需要把framelayout中的全部内容清空才能添加新的选项卡
		frame_main.removeAllViewsInLayout();
		// Clearing happens before the switch, so a view id matching no case leaves the frame
		// empty.
		switch(view.getId()){
		case R.id.linear_device:
			Intent intent_device = new Intent(MainActivity.this, MonitorManagerActivity.class);
			intent_device.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			frame_main.addView(getLocalActivityManager().startActivity("device", intent_device).getDecorView());
			break;
			
		case R.id.linear_notify:
			Intent intent_notify = new Intent(MainActivity.this, NotifyActivity.class);
			intent_notify.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			frame_main.addView(getLocalActivityManager().startActivity("notify", intent_notify).getDecorView());
			break;
			
		case R.id.linear_setting:
			Intent intent_setting = new Intent(MainActivity.this,PersonalSettingsActivity.class);
			intent_setting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			frame_main.addView(getLocalActivityManager().startActivity("setting", intent_setting).getDecorView());
			break;

		}
	}
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask); // 图标
		builder.setMessage(getString(R.string.logout_confirmation));
		builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The SIP service is stopped before the exit so that it does not keep running
				// after the app closes.
				stopService(new Intent(Intent.ACTION_MAIN).setClass(MainActivity.this,LinphoneService.class));
				Mytool.systemExit(MainActivity.this);
			}
		});
		// The cancel button has no listener, so it only dismisses the dialog and the app stays
		// open.
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.show();
	}
}
