/*
 * Lists the 433 alarm sub-devices bound to one camera and lets the user add, rename, delete, arm
 * and disarm them. The camera comes from the "cameraInfo" intent extra, and the list is read from
 * the local AlarmDeviceInfoService store on each resume. An add is a chain of steps. The title's
 * right button records the current device count and sends a SIP "add_433" request. The
 * voice-prompt panel's OK then opens the trigger panel, whose OK polls the camera list until this
 * camera's sub-device count grows. Failures the camera reports over SIP are stored in
 * addDevErrorMsg by onMessageReceived and end the search. Arming, disarming and deletion send SIP
 * messages to the camera as well as calling the server, and rename and delete also update the
 * local store.
 */
package com.rennemex.alarmdevice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.config.Constant;
import com.rennemex.dbhelp.AlarmDeviceInfoService;
import com.rennemex.main.BaseActivity;
import com.rennemex.model.AlarmDeviceInfo;
import com.rennemex.model.CameraInfo;
import com.rennemex.model.NetData;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.SipIPUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneChatMessage;

/**
 * 警报开关设备界面
 */
@SuppressLint("NewApi")
public class BindDeviceList extends BaseActivity implements
		OnItemClickListener {

	private final String TAG = "BindDeviceList";
	private String cameraSn;
	private String sipPhone;
	/**
	 * devices is the list shown and edited; alarmDeviceInfos holds the server list from the last
	 * detected add, which then becomes devices.
	 */
	private ArrayList<AlarmDeviceInfo> devices, alarmDeviceInfos;
	private CameraInfo cameraInfo;
	private EditText nameEdit;
	private View voicePromptDev;
	private View triggerDev;
	private View add433dev_devlist;
	private ListView lv_bdAlarmDevice;
	private Button btn_fullArming;
	private Button btn_fullDisarm;
	private BindDeviceListAdapter deviceListAdapter;
	private LinearLayout linear_Arming;
	private View contentView;
	private PopupWindow popupWindow;
	/**
	 * Sub-device count before an add, set from the store when the add button is pressed and after
	 * a delete; a server count above it means the add succeeded.
	 */
	private int deviceSize_old;
	String utf8Name;
	/**
	 * Row tapped last; the popup's delete and rename handlers read this field at click time, so
	 * they act on the most recent tap.
	 */
	int position;
	private String uName;
	private String pwd;
	private ProgressDialog pd;
	int index = 0;
	private boolean cancelSearch = false;
	/**
	 * Cleared by every dialog shown through showMessageDialog or alertDialog, so a reported error
	 * is shown once.
	 */
	private String addDevErrorMsg;
	/**
	 * Both buffers are rebuilt by setSubEm just before arming or disarming, and are read right
	 * after by those branches.
	 */
	private StringBuffer sipStrBuf;
	private StringBuffer webStrBuf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.bdlist_alarm_main);
		// getSerializableExtra returns null when the extra is missing, and the next line would
		// then throw; every method here relies on cameraInfo.
		cameraInfo = (CameraInfo) getIntent().getSerializableExtra("cameraInfo");
		cameraSn = cameraInfo.getSn();
		sipPhone = cameraInfo.getSipPhone();
		initUI();
	}

	/**
	 * what 0 starts a search and polls at once; what 1 hides both add panels and any progress
	 * dialog, then shows msg.obj as text, so obj must be non-null.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				searchAlarmDevice();
				mHandler.post(runnable);
				break;
			case 1:
				if (voicePromptDev != null && voicePromptDev.getVisibility() == View.VISIBLE) {
					voicePromptDev.setVisibility(View.GONE);
				}
				if (triggerDev != null && triggerDev.getVisibility() == View.VISIBLE) {
					triggerDev.setVisibility(View.GONE);
				}
				if (pd != null) {
					pd.dismiss();
				}
				String msgStr = msg.obj.toString();
				showMessageDialog(msgStr);
				break;
			}
		}
	};
    
	/**
	 * Stops polling before showing the text, so any error shown here also ends a running search.
	 */
	private void showMessageDialog(String message) {
		clearRunAndDialog();
		addDevErrorMsg = null;
		Builder builder = new Builder(ctx);
		builder.setTitle(text(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setMessage(message);
		builder.setPositiveButton(text(R.string.ok), null);
		builder.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt from the store each time the screen returns.
		setDeviceData();
	}

	/**
	 * Only a non-empty list gets a new adapter and the item listener; an empty one just hides the
	 * arming bar.
	 */
	private void setDeviceData() {
		AlarmDeviceInfoService service = new AlarmDeviceInfoService(ctx);
		devices = service.queryAll(cameraSn);
		service.closeDB();
		if (!devices.isEmpty()) {
			deviceListAdapter = new BindDeviceListAdapter(ctx, devices,
					cameraInfo, btn_fullArming, btn_fullDisarm);
			lv_bdAlarmDevice.setAdapter(deviceListAdapter);
			linear_Arming.setVisibility(View.VISIBLE);
			lv_bdAlarmDevice.setOnItemClickListener(this);
		} else {
			linear_Arming.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends a search: dismisses the progress dialog and removes any pending poll, including the
	 * repost that runnable schedules for itself.
	 */
	private void clearRunAndDialog() {
		stopProgressDialog();
		if (runnable != null) {
			mHandler.removeCallbacks(runnable);
		}
	}

	/**
	 * Polls once, then reposts itself every 5000 ms; only removeCallbacks in clearRunAndDialog
	 * stops the loop.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			getAlarmData();
			mHandler.postDelayed(this, 5000);
		}
	};
	/**
	 * Polls answered during the current add; reset to 0 by the trigger panel's OK and compared
	 * with 6 in getAlarmData.
	 */
	private int requestCount;

	/**
	 * Fetches the camera list and compares this camera's sub-device count with deviceSize_old; a
	 * larger count means the add worked, so polling stops and the store, list and adapter take the
	 * server list.
	 */
	private void getAlarmData() {
		String url = UrlManager.getCameraUrl(ctx);
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					// Checked before the increment below. The first poll runs 1 s after the search
					// starts and later ones every 5 s, so the seventh response sees 6, about 31 s
					// in, and ends the search with the failure dialog. That response is still
					// parsed, because alertDialog clears addDevErrorMsg.
					if (requestCount >= 6) {
						alertDialog();
					}
					// addDevErrorMsg is filled by onMessageReceived when the camera reports a
					// failed add over SIP; a non-null value ends the search with that text instead
					// of parsing the server list.
					if (addDevErrorMsg == null) {
						ArrayList<CameraInfo> cameraInfos = JsonParse.getCameraDevice(content);
						for (CameraInfo cam : cameraInfos) {
							if (cam.getSn().equals(cameraSn)) {
								int new_SubDevs = cam.getAlarmDeviceInfos().size();
								Helper.showLog(TAG, " test new_SubDevs: "
										+ new_SubDevs + " deviceSize_old: " + deviceSize_old);
								// The arming bar follows the server count on every poll, even
								// before an add is detected.
								if (new_SubDevs > 0) {
									linear_Arming.setVisibility(View.VISIBLE);
								} else {
									linear_Arming.setVisibility(View.GONE);
								}
								Helper.showLog(TAG, " ** deviceSize_old: ** " + deviceSize_old);
								// 绑定成功
								if (new_SubDevs > deviceSize_old) {
									// Polling stops here, so one new device ends the search, and
									// deviceSize_old takes the new count.
									clearRunAndDialog();
									deviceSize_old = new_SubDevs;
									Helper.showToast(
											ctx,
											text(R.string.bind_device_success));
									alarmDeviceInfos = cam.getAlarmDeviceInfos();
									// The server list is written to the store under cameraSn
									// before it replaces the shown list and adapter.
									AlarmDeviceInfoService service = new AlarmDeviceInfoService(ctx);
									service.batchUpdate(alarmDeviceInfos,
											cameraSn);
									service.closeDB();
									devices = alarmDeviceInfos;
									deviceListAdapter = new BindDeviceListAdapter(
											ctx, devices, cameraInfo, btn_fullArming, btn_fullDisarm);
									lv_bdAlarmDevice
											.setAdapter(deviceListAdapter);
									deviceListAdapter.notifyDataSetChanged();
									lv_bdAlarmDevice.setOnItemClickListener(BindDeviceList.this);
								}
							}
						}
						requestCount++;
					} else {
						Helper.showLog(TAG, "001 [devlog] addDevErrorMsg: "
								+ addDevErrorMsg);
						showMessageDialog(addDevErrorMsg);
					}
				} catch (Exception e) {
					// Any exception from parsing or the view updates is only logged; the loop in
					// runnable keeps polling.
					Helper.showLog(TAG, text(R.string.all_exception));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// A failed request ends the search at once with the generic add-failure dialog.
				alertDialog();
			}
		});
	}

	/**
	 * Same steps as showMessageDialog but with the fixed add-failure text; used when polling runs
	 * too long or a request fails.
	 */
	private void alertDialog() {
		clearRunAndDialog();
		addDevErrorMsg = null;
		Builder builder = new Builder(ctx);
		builder.setTitle(text(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setMessage(text(R.string.failed_to_add_device));
		builder.setPositiveButton(text(R.string.ok), null);
		builder.show();
	}

	private void initUI() {
		lv_bdAlarmDevice = (ListView) findViewById(android.R.id.list);
		linear_Arming = (LinearLayout) findViewById(R.id.linear_Arming);
		voicePromptDev = findViewById(R.id.add433dev_voice_prompts);
		triggerDev = findViewById(R.id.add433dev_triggering_device);
		// add433dev_devlist and triggerDev are found by the same id, so both fields refer to one
		// view.
		add433dev_devlist = findViewById(R.id.add433dev_triggering_device);
		Button btn_TriDevOk = (Button) findViewById(R.id.btn_add433_TriDevOk);
		// The panel and arming buttons all route to onClick below, which switches on the view id.
		btn_TriDevOk.setOnClickListener(this);
		Button btn_TriDevCancel = (Button) findViewById(R.id.btn_add433_TriDevCancel);
		btn_TriDevCancel.setOnClickListener(this);
		Button btn_VoPrmOk = (Button) findViewById(R.id.btn_add433_VoPrmOk);
		btn_VoPrmOk.setOnClickListener(this);
		Button btn_VoPrmCancel = (Button) findViewById(R.id.btn_add433_VoPrmCancel);
		btn_VoPrmCancel.setOnClickListener(this);
		ListView lv_bdAlarmDevice = (ListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		// The empty view shows while the list has no adapter or no rows.
		lv_bdAlarmDevice.setEmptyView(emptyView);
		btn_fullArming = (Button) findViewById(R.id.btn_fullArming);
		btn_fullArming.setOnClickListener(this);
		btn_fullDisarm = (Button) findViewById(R.id.btn_fullDisarm);
		btn_fullDisarm.setOnClickListener(this);
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		TextView tv_title = getTv_title();
		tv_title.setText(text(R.string.alarm_device_list));
		TextView btnRight = getBtnRight();
		btnRight.setBackgroundResource(R.drawable.title_bar_setting_btn_selector);
		btnRight.setText(text(R.string.add));
		// Left closes the screen and right starts an add; both are handled in onClick.
		getBtnLeft().setOnClickListener(this);
		getBtnRight().setOnClickListener(this);
	}

	private void sendBindDevMsg() {
		// Only an online camera gets the add request; cancelSearch is reset so the camera's add
		// notifications are read again.
		if (cameraInfo.isIsonline()) {
			voicePromptDev.setVisibility(View.VISIBLE);
			add433dev_devlist.setFocusable(false);
			cancelSearch = false;
			SipIPUtil.sendSipMessage(ctx, cameraInfo.getSipPhone(), "{\"method\":\"add_433\"}");
		} else {
			Helper.showToast(ctx, text(R.string.bdlist_not_online));
		}
	}

	/**
	 * Shows a cancelable progress dialog and schedules the first poll after 1000 ms. Cancelling it
	 * asks whether to stop: OK ends the search, and Cancel restarts it.
	 */
	private void searchAlarmDevice() {
		Dialog dialog = createProgressDialog(ctx);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Builder builder = new Builder(ctx);
				builder.setTitle(text(R.string.prompt));
				builder.setIcon(R.drawable.pop_up_icon_ask);
				builder.setMessage(text(R.string.abort_search));
				builder.setPositiveButton(text(R.string.ok),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearRunAndDialog();
						// Once set, SIP add notifications are ignored; the "cancel" choice below
						// or a new add sets it back to false.
						cancelSearch = true;
					}
				});
				builder.setNegativeButton(text(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clearRunAndDialog();
								// searchAlarmDevice queues a poll in 1000 ms; the removal and
								// repost below swap it for an immediate poll. requestCount is not
								// reset, so the restarted search keeps counting toward 6.
								searchAlarmDevice();
								mHandler.removeCallbacks(runnable);
								mHandler.post(runnable);
								cancelSearch = false;
							}
						});
				builder.show();
			}
		});
		mHandler.postDelayed(runnable, 1000);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.title_btn_left:
			finish();
			break;
		case R.id.title_btn_right:
			AlarmDeviceInfoService service = new AlarmDeviceInfoService(ctx);
			// The count before the add is the baseline that getAlarmData compares against.
			deviceSize_old = service.queryCountBydevSn(cameraSn);
			service.closeDB();
			Helper.showLog(TAG, " deviceSize_old " + deviceSize_old);
			sendBindDevMsg();
			break;
		case R.id.btn_fullArming:// 全布防
			// The enabled states track the last action: arming disables Arm and enables Disarm,
			// and disarming the reverse, so a second tap on the same button does nothing.
			if (btn_fullArming.isEnabled()) {
				if (!NetConnectionUtils.isNetworkConnected(ctx)) {
					Helper.showToast(ctx, ctx.getString(R.string.internet_error));
					return;
				}
				// setSubEm must run first, since it builds sipStrBuf and webStrBuf from the
				// current devices and marks each device with the new state.
				setSubEm("1");
				btn_fullDisarm.setEnabled(true);
				btn_fullDisarm.setTextColor(getResources().getColor(R.color.white));
				btn_fullArming.setEnabled(false);
				btn_fullArming.setTextColor(getResources().getColor(R.color.gray));
				// With devices A and B this is {"method":"enable_433_alarm",
				// "param":[{"dev":["A","B"]}, 1]}; the trailing 1 arms, 0 disarms.
				String str = "{\"method\":\"enable_433_alarm\", \"param\":[{\"dev\":["+sipStrBuf.toString()+"]}, 1]}";
				Helper.showLog(TAG, str);
				SipIPUtil.sendSipMessage(ctx, cameraInfo.getSipPhone(),
						"{\"method\":\"enable_433_alarm\", \"param\":[{\"dev\":["+sipStrBuf.toString()+"]}, 1]}");
				deviceListAdapter.openOrcloseDeviceAlarm(Constant.OPEN_DEVICE_ALARM, cameraSn, webStrBuf.toString(), "1");
			}
			break;
		case R.id.btn_fullDisarm:// 全撤防
			if (btn_fullDisarm.isEnabled()) {
				if (!NetConnectionUtils.isNetworkConnected(ctx)) {
					Helper.showToast(ctx, ctx.getString(R.string.internet_error));
					return;
				}
				setSubEm("0");
				btn_fullDisarm.setEnabled(false);
				btn_fullDisarm.setTextColor(getResources().getColor(R.color.gray));
				btn_fullArming.setEnabled(true);
				btn_fullArming.setTextColor(getResources().getColor(R.color.white));
				SipIPUtil.sendSipMessage(ctx, cameraInfo.getSipPhone(),
						"{\"method\":\"enable_433_alarm\", \"param\":["
								+ "{\"dev\":" + "[" + sipStrBuf.toString() + "]" +"}, 0]}");
				// Both branches pass "1" as the last argument; the arm or disarm choice is carried
				// by the constant.
				deviceListAdapter.openOrcloseDeviceAlarm(Constant.CLOSE_DEVICE_ALARM, cameraSn, webStrBuf.toString(), "1");
			}
			break;
		// Trigger panel OK: requestCount restarts at 0, an error already reported over SIP is
		// shown without polling, and otherwise the search starts.
		case R.id.btn_add433_TriDevOk:
			triggerDev.setVisibility(View.GONE);
			requestCount = 0;
			if (addDevErrorMsg != null) {
				Helper.showLog(TAG, " [devlog]: " + addDevErrorMsg);
				showMessageDialog(addDevErrorMsg);
				addDevErrorMsg = null;
			} else {
				searchAlarmDevice();
			}
			break;
		case R.id.btn_add433_TriDevCancel:
			triggerDev.setVisibility(View.GONE);
			break;
		case R.id.btn_add433_VoPrmOk:
			voicePromptDev.setVisibility(View.GONE);
			// Voice prompt OK leads to the trigger panel, the second step of an add.
			triggerDev.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_add433_VoPrmCancel:
			voicePromptDev.setVisibility(View.GONE);
			break;
		}
		// Any click also closes the row popup if it is showing.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Marks every device with enable and builds both serial lists. With devices null both buffers
	 * stay empty, so the SIP list becomes [] and the web string is empty.
	 */
	private void setSubEm(String enable) {
		sipStrBuf = new StringBuffer();
		webStrBuf = new StringBuffer();
		if (devices != null) {
			for (int i = 0; i < devices.size(); i++) {
				AlarmDeviceInfo info = devices.get(i);
				info.setEnablemd(enable);
				// Each serial is wrapped in quotes, so devices A and B give "A","B" inside the SIP
				// JSON, while webStrBuf gives &subsn=A&subsn=B for the web request.
				sipStrBuf.append( "\""+info.getSn()+"\""); 
				// A comma goes only between entries, never after the last.
				if (i != devices.size() -1) {
					sipStrBuf.append(",");
				}
				webStrBuf.append("&subsn="+info.getSn());
			}
			deviceListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * utf8Name is a field read in the callback, so the store gets the most recent name passed in.
	 * Only the success code updates the store, and codes not listed below show no message.
	 */
	private void renameSubDevice(String newName, final String subSn) {
		utf8Name = newName;
		Helper.showLog(TAG, cameraSn + " : cameraSn  subSn : "+ subSn);
		String url = UrlManager.getRenameCameraUrl(cameraSn, subSn, utf8Name,ctx, "1");
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				NetData netData = JsonParse.getNetData(content);
				if (netData.getCodeid().equals(Constant.NET_CODEID_SUCCESS)) {// 重命名设备昵称成功
					AlarmDeviceInfoService service = new AlarmDeviceInfoService(ctx);
					service.updateDevName(utf8Name, subSn, cameraSn);
					service.closeDB();
					deviceListAdapter.notifyDataSetChanged();
					Helper.showToast(ctx, text(R.string.rename_sucess));
				} else if (netData.getCodeid().equals("E_DEV_RENAME_PARAM")) {
					Helper.showToast(ctx, text(R.string.rename_param_error));
				} else if (netData.getCodeid().equals("E_DEV_RENAME_NODEVICE")) {
					Helper.showToast(ctx, text(R.string.device_not_exist));
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Helper.showToast(ctx, text(R.string.all_exception));
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		position = pos;
		switch (parent.getId()) {
		case android.R.id.list:
			// The popup content is inflated once and reused for every row.
			if (contentView == null) {
				contentView = View.inflate(getApplicationContext(), R.layout.popup_window_bdlist, null);
			}
			// Grows from nothing to full size, anchored at the left edge and mid height, over 200
			// ms.
			ScaleAnimation animation = new ScaleAnimation(0F, 1.0F, 0F, 1.0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0.5F);
			animation.setDuration(200);
			contentView.startAnimation(animation);
			LinearLayout linearlayout_delete = (LinearLayout) contentView.findViewById(R.id.linearlayout_delete);
			LinearLayout linearlayout_rename = (LinearLayout) contentView.findViewById(R.id.linearlayout_rename);

			// These listeners read the position field rather than pos when clicked.
			linearlayout_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSubDevice(position);
					popupWindow.dismiss();
				}
			});
			linearlayout_rename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setRenameText(position);
					popupWindow.dismiss();
				}
			});
			popupWindow = new PopupWindow(contentView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.showAsDropDown(view, Gravity.CENTER, 1);
			break;
		}
	}

	/**
	 * The edit box gets id 1 and an editor-action listener that returns true, consuming the
	 * keyboard action so only the dialog's OK submits.
	 */
	private void setRenameText(int position) {
		nameEdit = new EditText(ctx);
		nameEdit.setId(1);
		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				return true;
			}
		});
		reNameDialog(position);
	}

	private void reNameDialog(final int position) {
		// setCancelable(false) keeps back and outside touches from closing the dialog; only OK or
		// Cancel closes it.
		new AlertDialog.Builder(ctx).setCancelable(false)
				.setTitle(getString(R.string.manager_monitor_dialog_input_newname)).setView(nameEdit)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = nameEdit.getText().toString().trim();
						nameEdit = (EditText) findViewById(1);
						// Without a network nothing is renamed, and setNetworkMethod is called
						// instead.
						if (!NetConnectionUtils.isNetworkConnected(ctx)) {
							NetConnectionUtils.setNetworkMethod(ctx);
						} else {
							String subSn = devices.get(position).getSn();
							// The name is already trimmed. Over 140 characters or empty is refused
							// with a toast. The in-memory nickname changes before the request and
							// is not reverted if the server refuses.
							if (newName.length() > 140) {
								Helper.showToast(ctx, text(R.string.rename_length_error));
							} else {
								if (newName.trim().length() > 0) {
									devices.get(position).setNickName(newName);
									Helper.showLog(TAG, "  newName : " + newName+ " subSn :" + subSn);
									renameSubDevice(newName, subSn);
								} else {
									Helper.showToast(ctx, text(R.string.name_can_not_be_empty));
								}
							}
						}
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	private void deleteSubDevice(final int position) {
		// The serial is taken at tap time; the device with that serial is removed when the
		// response arrives.
		final String subSn = devices.get(position).getSn();
		String url = UrlManager.getDelSubDeviceUrl(cameraSn, subSn, "1", ctx);
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				NetData netData = JsonParse.getNetData(content);
				if (netData.getCodeid().equals(Constant.NET_CODEID_SUCCESS)) {
					for (AlarmDeviceInfo subDev : devices) {
						Helper.showLog(TAG, "begin"+subDev.toString());
					}
					// Walking backwards keeps the indices valid while removing, so every entry
					// with that serial goes.
					for (int i = devices.size() - 1; i >= 0; i--) {
						if (devices.get(i).getSn().equals(subSn)) {
							devices.remove(i);
						}
					}
					for (AlarmDeviceInfo subDev : devices) {
						Helper.showLog(TAG, "end"+subDev.toString());
					}
					Helper.showLog(TAG, "  subSn: " + subSn);
					// Sent only after the server confirms; for serial A the text is
					// {"method":"delete_433","param":[{"dev":["A"]}]}.
					SipIPUtil.sendSipMessage(ctx,
							cameraInfo.getSipPhone(),
							"{\"method\":\"delete_433\",\"param\":[" + "{\"dev\":" + "[" + "\"" + subSn + "\"" + "]" + "}]}");
					// The reduced count becomes the baseline for the next add, and zero hides the
					// arming bar.
					deviceSize_old = devices.size();
					if (deviceSize_old == 0) {
						linear_Arming.setVisibility(View.GONE);
					}
					AlarmDeviceInfoService service = new AlarmDeviceInfoService(ctx);
					Helper.showLog(TAG, cameraSn + " cameraSn  | deleteSubDevice | subSn " + subSn);
					boolean delete = service.deleteByDevSn(cameraSn, subSn);
					Helper.showLog(TAG, " delete : " + delete);
					service.closeDB();
					deviceListAdapter.notifyDataSetChanged();
					Helper.showToast(ctx, text(R.string.del_bind_seccess));
				} else if (netData.getCodeid().equals("E_BIND_PARAMNULL")) {
					Helper.showToast(ctx, text(R.string.bind_list_null));
				} else if (netData.getCodeid().equals("E_BIND_LIST_SIPNULL")) {
					Helper.showToast(ctx, text(R.string.no_sip_server));
				} else if (netData.getCodeid().equals("E_BIND_LIST_DEVERR")) {
					Helper.showToast(ctx, text(R.string.device_error));
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Helper.showToast(ctx, text(R.string.all_exception));
			}
		});
	}

	/**
	 * Only notify_add_433 is read. The param array is compared as text: [1] leaves addDevErrorMsg
	 * as it is, [0], [2], [4] and [5] set the add-failure text, [3] sets the already-bound text,
	 * and any other value clears it. The value is consumed by the next poll or by the trigger
	 * panel's OK.
	 */
	@Override
	public void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id) {
		try {
			if (cancelSearch) {
				System.out.println(" Cancel Search 433 device");
			} else {
				// Text that is not a JSON object, or that lacks method or param, throws
				// JSONException and is only printed. getString on the param array returns its JSON
				// text, such as [1].
				JSONObject object = new JSONObject(message.getText());
				if (object.getString("method").equals("notify_add_433")) {
					String param = object.getString("param");
					if (!param.equals("[1]")) {
						addDevErrorMsg = null;
						if (param.equals("[0]") || param.equals("[2]")
								|| param.equals("[4]") || param.equals("[5]")) {
							addDevErrorMsg = getString(R.string.failed_to_add_device);
						} else if (param.equals("[3]")) {
							addDevErrorMsg = getString(R.string.repeat_binding_equipment);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
