/*
 * Collects a Wi-Fi network name and password for a camera and turns them into a
 * semicolon-separated text for QRencoderShowActivity. Every onResume rebuilds the spinner from the
 * current scan results, and the selection listener copies the chosen name into wulanValue.
 * Pressing confirm validates that name and builds qrstr from the time-zone offset, the stored user
 * name, the network name and an optional password. It then opens a confirmation dialog, and only
 * the dialog's OK button starts the next screen, with qrstr as an extra.
 */
package com.rennemex.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.rennemex.main.BaseActivity;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.UserPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class InputWlanActivity extends BaseActivity {

	private Spinner wulan;
	private EditText ps;
	private Button btnSure;
	private UserPreference userPres;
	private ArrayList<String> arraylist;
	/**
	 * Filled on each confirm click and read later by the dialog's OK button.
	 */
	private String qrstr = null;
	/**
	 * Stays null until the spinner reports a selection, and may hold the no-Wi-Fi placeholder
	 * text.
	 */
	private String wulanValue=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.a_twodimension_code);
		LinearLayout screen = (LinearLayout) findViewById(R.id.screen);
		screen.setOnClickListener(this);
		wulan = (Spinner) findViewById(R.id.input_wulan);

		ps = (EditText) findViewById(R.id.input_wulan_ps);
		ps.setOnClickListener(this);
		ps.setOnKeyListener(keyListener);
		btnSure = (Button) findViewById(R.id.two_dimension_btnsure);
		btnSure.setOnClickListener(this);
		userPres = new UserPreference(ctx);
		wulan.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				System.out.println(" setOnFocusChangeListener ");
				// The spinner hides itself whenever it loses focus.
				if (!hasFocus) {
					v.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Helper.showLog("testRennemex", " InputWlanActivity - onResume");
		setWifiData();
	}

	private void setWifiData() {
		// 获取WifiManager
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Scan results may be null. A null result, or any exception while reading the results,
		// leaves the single placeholder entry in place of network names.
		List<ScanResult> scanResults = wifiManager.getScanResults();
		// A new list is built on each resume and shared by the adapter and the selection listener,
		// so positions in both match.
		arraylist = new ArrayList<String>();

		try {
			if (scanResults != null) {
				StringBuffer scanList = new StringBuffer();
				for (ScanResult scanResult : scanResults) {
					scanList.append(scanResult.SSID + " ");
					arraylist.add(scanResult.SSID);
					Log.d("test", "scanList=" + scanList.toString());
				}
				Log.d("test", "arraylist=" + arraylist.size()
						+ arraylist.toString());
			} else {
				arraylist.add(text(R.string.no_search_wifi));
			}
		} catch (Exception e) {
			arraylist.add(text(R.string.no_search_wifi));
		}

		// Wifi名称下拉选
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.a_spinner_item, arraylist);
		wulan.setAdapter(adapter);

		wulan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				
				// position indexes the same list the adapter was built from.
				wulanValue=arraylist.get(position);
		
				System.out.println(" onItemSelected ");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				System.out.println(" onNothingSelected ");

			}
		});
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		setTitle(getString(R.string.network_setting));
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}

	// 显示自定义布局消息框
	private void showCustomMessage() {
		// Builds a dialog without a title from a_layout. OK opens the QR screen with the current
		// qrstr and closes the dialog; Cancel only closes it, leaving qrstr to be rebuilt by the
		// next confirm.
		final Dialog lDialog = new Dialog(ctx);

		// 隐藏Title
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.a_layout); // 给定消息界面

		// 为消息框的确定按钮绑定事件
		Button btn_ok = (Button) lDialog.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(InputWlanActivity.this,
						QRencoderShowActivity.class);

				// qrstr holds the string built by the last confirm click.
				intent.putExtra("qrstr", qrstr);

				startActivity(intent);

				lDialog.dismiss(); // 关闭dialog
			}
		});

		Button btn_cancel = (Button) lDialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		lDialog.show();
	}

	// 硬键盘监听器
	View.OnKeyListener keyListener = new View.OnKeyListener() {

		
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the Enter key is consumed, to hide the keyboard; every other key returns false
			// and reaches the EditText as usual.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				Mytool.hideKeyboard(InputWlanActivity.this);
				return true;
			} else {
				return false;
			}
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.screen:
			Mytool.hideKeyboard(InputWlanActivity.this);
			break;
		case R.id.two_dimension_btnsure:
			// Rejects the case where nothing is selected yet, as well as the placeholder entry.
			if(wulanValue == null || wulanValue.equals(text(R.string.no_search_wifi))){
				Helper.showToast(ctx,text(R.string.wifi_account_failed));
				break;
			}else if(wulanValue.length()>=32){
				Helper.showToast(ctx, text(R.string.wifi_length_failed));
				break;
			}
			
			// getRawOffset is in milliseconds and excludes daylight saving, so this gives minutes
			// east of UTC. The sign is then written inverted: at UTC+8, 28800000 / 60000 = 480
			// becomes "-480"; at UTC-5, -300 becomes "+300"; and UTC itself gives "-0".
			int timeInt = TimeZone.getDefault().getRawOffset() / 60000;
			String timeStr = new StringBuilder().append(timeInt).toString();
			
			if (timeInt >= 0) {
				timeStr = "-" + timeStr;
			} else {
				timeStr = "+" + (timeInt * -1);
			}
			System.out.println(new StringBuilder().append(timeStr).append(
					" **TimeZone**").toString());

			String text_wulan = wulanValue;
			// The password is trimmed, and if nothing is left, both it and its separator are left
			// out.
			String text_wulan_ps = ps.getText().toString().trim();

			// The user name comes from the preference stored under "userName", not from this
			// screen.
			String text_userinfo = userPres.getString("userName");

			if (text_wulan_ps.equals("")) {
				qrstr = new StringBuilder().append(text_userinfo).append(";")
						.append(text_wulan).toString();
			} else {
				qrstr = new StringBuilder().append(text_userinfo).append(";")
						.append(text_wulan).append(";").append(text_wulan_ps)
						.toString();
			}

			// The offset is placed in front last, giving for example "-480;user;HomeNet;secret",
			// or "-480;user;HomeNet" when there is no password.
			qrstr = new StringBuilder().append(timeStr).append(";").append(qrstr)
					.toString();

			showCustomMessage();

			break;

		// The title's left button, registered in initTitleView, closes this screen.
		case R.id.title_btn_left:
			finish();
			break;
		}
	}
}
