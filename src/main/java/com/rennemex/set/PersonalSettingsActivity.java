/*
 * Settings hub whose rows each open another screen. findView wires every row and the logout button
 * to onClick, which switches on the view id. The album row needs a non-empty root file path. The
 * network setup and alarm device rows need a connection. The account, feedback, attention, about
 * and help rows open directly. Logout and the back key both call closeActivity from BaseActivity.
 */
package com.rennemex.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rennemex.alarmdevice.BindAlarmDevice;
import com.rennemex.camera.InputWlanActivity;
import com.rennemex.camera.PersonalInfoActivity;
import com.rennemex.main.BaseActivity;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.snap.pictures.SnapPicOnedirActivity;
import com.rennemex.utils.Helper;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.UserPreference;

/**
 *个人设置界面
 */
public class PersonalSettingsActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Created in findView from this activity.
	 */
	private UserPreference userPres;
	private LinearLayout btnAlbum;
	private LinearLayout btnMycount;
	private LinearLayout btnNetWorkSetting;
	private LinearLayout btnFeedBack;
	private LinearLayout input_ip;
	private LinearLayout btnAttentionUs;
	private LinearLayout btnAbout;
	private LinearLayout help_activity;
	private Button btn_logout;

	private LinearLayout bind_AlarmDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.more);
		findView();
	}

	private void findView() {
		btnAlbum = (LinearLayout) findViewById(R.id.albumbtn);
		btnAlbum.setOnClickListener(this);
		btnMycount = (LinearLayout) findViewById(R.id.mycountbtn);
		btnMycount.setOnClickListener(this);
		bind_AlarmDevice = (LinearLayout) findViewById(R.id.bind_AlarmDevice);
		bind_AlarmDevice.setOnClickListener(this);
		btnNetWorkSetting = (LinearLayout) findViewById(R.id.networkset_btn);
		btnNetWorkSetting.setOnClickListener(this);
		userPres = new UserPreference(this);
		userPres.getBoolean("detect_state");
		btnFeedBack = (LinearLayout) findViewById(R.id.feedbackbtn);
		btnFeedBack.setOnClickListener(this);
		help_activity = (LinearLayout) findViewById(R.id.help_activity);
		help_activity.setOnClickListener(this);

		btnAttentionUs = (LinearLayout) findViewById(R.id.attentionusbtn);
		btnAttentionUs.setOnClickListener(this);
		btnAbout = (LinearLayout) findViewById(R.id.about_btn);
		btnAbout.setOnClickListener(this);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(this);
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		// Both title buttons are hidden, so the screen shows only its title.
		setTitle(getResources().getString(R.string.safe_title));
		hideBtnRight();
		hideBtnLeft();
	}

	/**
	 * 网络状态检测
	 */
	private void checkNetStatus() {
		// 设置网络
		boolean bo = NetConnectionUtils.isNetworkConnected(ctx);
		if (!bo) {
			NetConnectionUtils.setNetworkMethod(ctx);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through closeActivity, the same path as the logout button, instead of the
		// default finish.
		closeActivity();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		boolean bo;

		Intent mycountIntent;
		Intent helpIntent = null;
		Intent inputWlanIntent;
		Intent feedBackIntent;
		Intent attentionusIntent;
		Intent aboutIntent;
		Intent bindDeviceIntent;

		switch (v.getId()) {
		case R.id.mycountbtn:
			mycountIntent = new Intent(PersonalSettingsActivity.this,
					PersonalInfoActivity.class);
			startActivity(mycountIntent);
			break;
		case R.id.albumbtn:
			// 跳入相册
			try {
				// An empty root path shows the no-storage toast and returns. Any exception while
				// reading it shows the same toast.
				String rootFilePath = FileHelper.getRootFilePath();
				Helper.showLog("test", rootFilePath);
				if (rootFilePath.equals("")) {
					Helper.showToast(ctx,text(R.string.sdcard_does_not_exist));
					return;
				}
				Intent albumIntent = new Intent(
						PersonalSettingsActivity.this,
						SnapPicOnedirActivity.class);
				// The path is handed to the album screen under the key rootFilePath.
				albumIntent.putExtra("rootFilePath", rootFilePath);
				startActivity(albumIntent);
			} catch (Exception e) {
				Helper.showToast(ctx, text(R.string.sdcard_does_not_exist));
			}

			break;
		case R.id.networkset_btn:
			// 跳入网络设置界面

			bo = NetConnectionUtils.isNetworkConnected(ctx);
			// The network setup screen opens only while connected; otherwise a toast is shown and
			// the click ends.
			if (!bo) {
				Helper.showToast(ctx, getString(R.string.internet_error));
				return;
			}

			inputWlanIntent = new Intent(PersonalSettingsActivity.this,
					InputWlanActivity.class);
			startActivity(inputWlanIntent);
			break;
		case R.id.feedbackbtn:
			// 跳用户意见界面
			feedBackIntent = new Intent(PersonalSettingsActivity.this,
					FeedBackActivity.class);
			// No connectivity check here, since FeedBackActivity checks the network itself when
			// sending.
			startActivity(feedBackIntent);
			break;
		case R.id.attentionusbtn:
			// 跳关注我们界面
			attentionusIntent = new Intent(PersonalSettingsActivity.this,
					AttentionUsActivity.class);
			startActivity(attentionusIntent);
			break;
		case R.id.about_btn:
			// 跳到关于我们界面
			aboutIntent = new Intent(PersonalSettingsActivity.this,
					AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.title_btn_left:
			finish();
			break;
		case R.id.bind_AlarmDevice:
			// Binding an alarm device also requires a connection, with the same toast and early
			// return when offline.
			bo = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo) {
				Helper.showToast(ctx, getString(R.string.internet_error));
				return;
			}

			bindDeviceIntent = new Intent(PersonalSettingsActivity.this,
					BindAlarmDevice.class);
			startActivity(bindDeviceIntent);

			break;
		case R.id.help_activity:
			// HelpActivity needs no import because it sits in this same package.
			helpIntent = new Intent(PersonalSettingsActivity.this,
					HelpActivity.class);
			startActivity(helpIntent);
			break;
		case R.id.btn_logout:
			// Logout calls closeActivity, the same as pressing back.
			closeActivity();
			break;
		default:
			break;
		}

	}

}
