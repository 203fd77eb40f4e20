/*
 * Shows the signed-in user's cameras in a pull-to-refresh list, keeps the local camera and alarm
 * tables in step with the server, and reacts to JSON chat messages that cameras send over SIP.
 * onCreate asks the server for the list and onResume shows the locally stored list; when the
 * server answers, camManHandler deletes local cameras and alarm sub-devices the server no longer
 * reports, together with their alarms, then rebuilds the adapter. Camera messages either fetch a
 * background picture, change an upgrade status through sipMsgHandler, or store download progress
 * for the adapter to draw. Tapping an online camera places a SIP video call, and the call screen
 * opens when the call reaches OutgoingInit.
 */
package com.rennemex.camera;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.config.Constant;
import com.rennemex.config.SipMsgConfig;
import com.rennemex.dbhelp.AlarmDeviceInfoService;
import com.rennemex.dbhelp.AlarmService;
import com.rennemex.dbhelp.CameraInfoService;
import com.rennemex.main.BaseActivity;
import com.rennemex.model.AlarmDeviceInfo;
import com.rennemex.model.CameraInfo;
import com.rennemex.model.NetData;
import com.rennemex.model.UrlManager;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.RennemexPreference;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.SipIPUtil;
import com.rennemex.utils.UpgradePreference;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.MyListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.InCallActivity1;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressText;

/**
 * 监控设备管理 摄像机
 *
 */
public class CameraManagerActivity extends BaseActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener,MyListView.OnRefreshListener{
	private final String TAG = "CameraManagerActivity";
	private RennemexPreference ecamPres;
	private UpgradePreference upgradePres;
	private UserPreference userPres;
	private MyListView mListview;
	/**
	 * Message code for a plain list redraw; it shares camManHandler's switch with
	 * Constant.HANDLER_MSG_SUCCESS and HANDLER_MSG_FAILED, so its value has to differ from both.
	 */
	private final int UPDATING_ADAPTER = 3;
	private MonitorManagerAdapter deviceAdapter;
	/**
	 * Current list shared by the server load, the database load and the getPic runnable; whichever
	 * load ran last decides which cameras getPic asks for pictures.
	 */
	private ArrayList<CameraInfo> cameraInfos;
	/**
	 * Camera from the last list tap; startVideoCallActivity hands it to the call screen, so it
	 * must be set before the call starts.
	 */
	private CameraInfo cameraInfo;

	/**
	 * Last screen angle sent to the SIP core; -1 matches no angle the listener computes, so the
	 * first reading is always applied.
	 */
	private int mAlwaysChangingPhoneAngle = -1;
	private LocalOrientationEventListener mOrientationHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.main_monitor_manager);
		initUI();
		// Unread-alarm check, delayed five seconds; onDestroy cancels it if the screen closes
		// first.
		camManHandler.postDelayed(selectAlarmInfos, 5000);
		// onResume runs after this and fills the list from the database at once; the server answer
		// replaces it when it arrives.
		getCameraData();
	}
	private void initUI() {
		ecamPres = new RennemexPreference(ctx);
		upgradePres = new UpgradePreference(ctx);
		userPres=new UserPreference(ctx);
		mListview = (MyListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		mListview.setEmptyView(emptyView);
		mListview.setOnRefreshListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Helper.showLog(TAG, " onResume ");

		setCameraInfoData();
	}

	/**
	 * 获取摄像机设备
	 */
	private void getCameraData(){
		String url = UrlManager.getCameraUrl(ctx);
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			// Any answer whose codeid is not "0" counts as failure, but the body is still sent
			// along; the handler's failure branch only shows a toast.
			public void onSuccess(String content) {
				NetData netData = JsonParse.getNetData(content);
				int msgWhat = Constant.HANDLER_MSG_SUCCESS;
				Helper.showLog(TAG, " ** onSuccess **: ");
				if (!netData.getCodeid().equals("0")) {
					msgWhat = Constant.HANDLER_MSG_FAILED;
				}
				Message devMes = new Message();
				devMes.what = msgWhat;
				devMes.obj = content;
				camManHandler.sendMessage(devMes);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Transport failure carries no body, so the handler must not read obj for
				// HANDLER_MSG_FAILED.
				Message devMes = new Message();
				devMes.what = Constant.HANDLER_MSG_FAILED;
				camManHandler.sendMessage(devMes);
			}
		});
	}
	/**
	 * cameraInfoData
	 */
	private void setCameraInfoData(){
		// Reads the cameras stored for the current user; the DB helper is closed straight after
		// the query.
		CameraInfoService service = new CameraInfoService(ctx);
		cameraInfos = service.queryByUserName(getUserName());
		service.closeDB();

		// Runs one second later against the cameraInfos field: the list loaded just above, or the
		// server's list if it has answered by then.
		camManHandler.postDelayed(getPic, 1000);
		setCameraAdapterData(cameraInfos);
	}
	/**
	 * setCameraAdapterData
	 */
	private void setCameraAdapterData(ArrayList<CameraInfo> cameraInfos){
		// A null list leaves the previous adapter and click listener in place.
		if (cameraInfos != null) {
			deviceAdapter = new MonitorManagerAdapter(ctx,cameraInfos );
			mListview.setAdapter(deviceAdapter);
			
			for (CameraInfo deviceInfo : cameraInfos) {
				Helper.showLog(TAG, " checkDevIsonline deviceInfo.getNickName" + deviceInfo.getNickName());
				deviceAdapter.checkDevIsonline(deviceInfo);
				
				// A picture already cached as <camera path><sn>.jpg is reused; only online cameras
				// without one are asked, and the picture arrives later as a "pic" message in
				// onMessageReceived.
				String camPicPath = Sysconfig.getCameraBgPath(ctx, deviceInfo.getSn(), deviceInfo.getNickName());
				boolean fileExists = FileHelper.fileIsExist(camPicPath + deviceInfo.getSn() + ".jpg");
				if (!fileExists&&deviceInfo.isIsonline()) {
					SipIPUtil.sendSipMessage(ctx, deviceInfo.getSipPhone(), "{\"method\":\"getpic\"}");
				} 
				
			}
			
			// The click listener is attached only once an adapter exists, so onItemClick can rely
			// on deviceAdapter.
			mListview.setOnItemClickListener(new MyOnItemClickListener());
		}
	}
	/**
	 * 刷新时更新数据库信息
	 */
	private Handler camManHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Constant.HANDLER_MSG_SUCCESS:
				cameraInfos = new ArrayList<CameraInfo>();
				String msgContent = (String) msg.obj;
				Helper.showLog(TAG, msgContent);
				// Parsed server list; it becomes the shared cameraInfos list and the source for
				// the database update below.
				cameraInfos =JsonParse.getCameraDevice(msgContent);
				CameraInfoService service=new CameraInfoService(ctx);
				// Reconciles by serial number: with local cameras A and B and server cameras B and
				// C, A's alarms and row are deleted, then batchUpdate writes B and C.
				ArrayList<CameraInfo> infos=service.queryByUserName(getUserName());
				boolean cam_has=false;
				if (infos!=null) {
					for(CameraInfo info:infos){
						cam_has=false;
						for (CameraInfo deviceInfo : cameraInfos) {
							if (info.getSn().equals(deviceInfo.getSn())) {
								cam_has = true;
								break;
							}
						}
						if (!cam_has) {
							AlarmService alarmService = new AlarmService(ctx);
							alarmService.open();
							alarmService.deleteByCameraSn(info.getSn());
							alarmService.closeDB();
							service.deleteByDevSn(getUserName(), info.getSn());
						}
					}
				}
				// Runs after the deletions so the table ends up holding exactly what the server
				// reported for this user, plus rows batchUpdate leaves alone.
				service.batchUpdate(cameraInfos, getUserName());
				service.closeDB();
				
				// Same reconciliation one level down: each camera's stored alarm sub-devices are
				// compared by serial with the server's, and missing ones lose their alarms and
				// their row.
				for (CameraInfo camInfo : cameraInfos) {
					String camSn = camInfo.getSn();
					ArrayList<AlarmDeviceInfo> alarmDeviceInfos = camInfo.getAlarmDeviceInfos();
					AlarmDeviceInfoService deviceInfoService = new AlarmDeviceInfoService(ctx);
					ArrayList<AlarmDeviceInfo> deviceInfos = deviceInfoService.queryAll(camInfo.getSn());
					boolean sub_has = false;
					if (infos != null) {
						for (AlarmDeviceInfo info : deviceInfos) {
							sub_has = false;
							for (AlarmDeviceInfo deviceInfo : alarmDeviceInfos) {
								if (info.getSn().equals(deviceInfo.getSn())) {
									sub_has = true;
									break;
								}
							}
							if (!sub_has) {
								AlarmService alarmService = new AlarmService(ctx);
								alarmService.open();
								alarmService.deleteBySubSn(camSn,info.getSn());
								alarmService.closeDB();
								deviceInfoService.deleteByDevSn(camSn, info.getSn());
							}
						}
					}
					deviceInfoService.batchUpdate(alarmDeviceInfos, camSn);
					deviceInfoService.closeDB();
				}
				// Rebuilding the adapter also re-checks online state and asks for any missing
				// pictures.
				setCameraAdapterData(cameraInfos);
				break;
			case Constant.HANDLER_MSG_FAILED:
				Helper.showToast(ctx,getString(R.string.device_error));
				break;
			case UPDATING_ADAPTER:
				// A progress message or a finished picture can come before any adapter exists, so
				// the redraw is skipped then.
				if(deviceAdapter!=null){
					deviceAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	// 样式
	@Override
	public void initTitleView() {
		super.initTitleView();
		TextView tv_title = getTv_title();
		tv_title.setText(text(R.string.monitor_manager));
		hideBtnLeft();
		TextView btnRight = getBtnRight();
		btnRight.setBackgroundResource(R.drawable.a_title_right_btn);

		// Right title button opens the camera options screen; the title itself routes clicks to
		// this activity's inherited onClick.
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent setIntent = new Intent(CameraManagerActivity.this, CameraOptions.class);
				startActivity(setIntent);
			}
		});

		tv_title.setOnClickListener(this);
	}

	// 当用户下载更新完成后后台发送通知
	private void downLoadSuccess(String nickName) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.linphone_icon_76, getString(R.string.notify_camera)+ nickName+ getString(R.string.notify_update_success), System.currentTimeMillis());
		Intent intent = new Intent(ctx, MonitorManagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), getString(R.string.notify_camera)+ nickName+ getString(R.string.notify_update_success), contentIntent);
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Fixed id 0, so a newer success notification replaces the previous one instead of
		// stacking.
		nm.notify(0, notification);
	}
	// 摄像头数据
	@Override
	public void onMessageReceived(LinphoneAddress from,LinphoneChatMessage message, int id) {
		int download_status = 0;
		super.onMessageReceived(from, message, id);
		if (message.getText() != null) {
			Helper.showLog(TAG, " onMessageReceived getText " + message.getText());
			JSONObject jsonObject;
			String method;
			String param;
			String devSn;
			try {
				jsonObject = new JSONObject(message.getText());
				method = jsonObject.getString("method");
				param = jsonObject.getString("param");
				devSn = jsonObject.getString("devsn");
				
				CameraInfoService service = new CameraInfoService(ctx);
				// Looks the sender up among the current user's stored cameras by its serial.
				CameraInfo info = service.queryBydevSn(devSn, getUserName());
				service.closeDB();
				// A camera the last load removed from the list may still answer a picture request.
				if (method.equals("pic") && param.equals("1") && info != null) { // 背景图片
					String url = UrlManager.getCameraBg(ctx, devSn);
					String camFilePath_root = Sysconfig.getCameraBgPath(ctx, devSn, info.getNickName());
					// The picture first goes to <sn>_new.jpg; loadImageFromInternet renames it to
					// <sn>.jpg only after a complete write.
					String camFilePath_new = camFilePath_root + devSn + "_new.jpg";
					loadImageFromInternet(url, camFilePath_new, devSn);
				} else if (method.equals("download")) { // 升级
					// A download result resets the stored progress for this camera to "0" before
					// its status changes.
					upgradePres.putString(devSn, "0");
					download_status = Integer.parseInt(param);
					int upgradeStatus = SipMsgConfig.DOWNLOADING;
					// Known result codes pass through unchanged; any other number falls back to
					// DOWNLOADING.
					switch (download_status) {
					case SipMsgConfig.DOWNLOAD_SUCCESS: // 成功
						upgradeStatus = SipMsgConfig.DOWNLOAD_SUCCESS;
						break;
					case SipMsgConfig.DOWNLOADING: // 升级中
						upgradeStatus = SipMsgConfig.DOWNLOADING;
						break;
					case SipMsgConfig.DOWNLOAD_FAILED: // 网络错误
						upgradeStatus = SipMsgConfig.DOWNLOAD_FAILED;
						break;
					case SipMsgConfig.NOT_FOUND_SDCARD: // 未找到sd卡
						upgradeStatus = SipMsgConfig.NOT_FOUND_SDCARD;
						break;
					case SipMsgConfig.SDCARD_SPACE: // sd卡空间不足
						upgradeStatus = SipMsgConfig.SDCARD_SPACE;
						break;
					default:
						break;
					}
					Helper.showLog(TAG,	" onMessage info.toString : " + info.toString());
					Message downLoadMsg = new Message();
					downLoadMsg.what = upgradeStatus;
					downLoadMsg.obj = info;
					sipMsgHandler.sendMessage(downLoadMsg);
				} else if (method.equals("dlprogress")) { // 更新进度

					// Progress is kept per camera serial as the raw param string; the adapter
					// reads it when redrawing.
					upgradePres.putString(devSn, param);
					camManHandler.sendEmptyMessage(UPDATING_ADAPTER);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 升级
	private Handler sipMsgHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			CameraInfo info = (CameraInfo) msg.obj;
			String nickName = info.getNickName();
			int upgradeStatus = info.getUpgradeStatus();
			boolean update = info.isUpdate();
			Helper.showLog(TAG, " sipMsgHandler info.tostring : " + info.toString());
			Helper.showLog(TAG, " sipMsgHandler upgradeStatus : " + upgradeStatus);
			Helper.showLog(TAG, " sipMsgHandler update : " + update);
			int params;
			// Starting value when no case overrides it: mandatory or optional upgrade, depending
			// on the camera's update flag, so after a failure the upgrade is offered again.
			if (update) {
				params = Constant.NEED_MANDATORY_UPGRADE; // 强制
			} else {
				params = Constant.NEED_UPDATE; // 不强制
			}
			switch (msg.what) {
			// Success clears the upgrade need and posts the notification; DOWNLOADING marks the
			// camera busy so taps are refused.
			case SipMsgConfig.DOWNLOAD_SUCCESS:
				params = Constant.NOT_NEED_UPDATE;
				downLoadSuccess(nickName);
				break;
			case SipMsgConfig.DOWNLOADING:
				params = Constant.IS_UPDATING; // upgrading
				break;
			case SipMsgConfig.DOWNLOAD_FAILED:
				Helper.showToast(ctx, getString(R.string.failed_down_network_error));
				break;
			case SipMsgConfig.NOT_FOUND_SDCARD:
				Helper.showToast(ctx, getString(R.string.failed_not_find_sd));
				break;
			case SipMsgConfig.SDCARD_SPACE:
				Helper.showToast(ctx, getString(R.string.failed_sd_space));
				break;
			default:
				break;
			}	
			Helper.showLog(TAG, "**sipMsgHandler upgradeStatus:  **" + params);
			info.setUpgradeStatus(params);
			CameraInfoService service = new CameraInfoService(ctx);
			int i = service.update(info, getUserName());
			ArrayList<CameraInfo> infos=service.queryByUserName(getUserName());
			service.closeDB();
			Helper.showLog(TAG, "**sipMsgHandler update i:  **" + i);
			deviceAdapter.setData(infos);
		}
	};

	/**
	 * 监听活跃sip分机号 用来获取摄像机背景图片
	 */
	private Runnable getPic = new Runnable() {
		@Override
		public void run() {
			boolean isLogin=userPres.getBoolean("isLogin");
			if (!isLogin||FileHelper.getSdInfo(ctx)<=0 ) {
				return;
			}
			if (cameraInfos != null) {
				for (CameraInfo info : cameraInfos) {
					SipIPUtil.sendSipMessage(ctx, info.getSipPhone(), "{\"method\":\"getpic\"}");
				}
			}
			// Clearing the flag makes this a one-time refresh after login; later resumes rely on
			// the per-camera missing-file check instead.
			userPres.putBoolean("isLogin", false);
		}
	};

	/**
	 * Downloads a camera picture to picPath, which must be "<dir>/<sn>_new.jpg", then renames it
	 * to <sn>.jpg in the same directory so a failed write never replaces the existing picture.
	 */
	public synchronized void loadImageFromInternet(String url,final String picPath, final String camSn) {
		CloudHttpClient.get(url, null, new BinaryHttpResponseHandler() {

			@Override
			public void onSuccess(byte[] binaryData) {
				boolean loadImg = FileHelper.writeFile(picPath, binaryData);
				// Directory part of picPath, cut at the last "/"; for "/x/cam/AB_new.jpg" it is
				// "/x/cam".
				String rootPath = picPath.substring(0, picPath.lastIndexOf("/"));
				if (loadImg) {
					File from = new File(rootPath, camSn + "_new.jpg");
					File to = new File(rootPath, camSn + ".jpg");
					boolean rename = from.renameTo(to);
					// Only a successful rename triggers a redraw; a failed write or rename leaves
					// the old picture shown.
					if (rename) {
						camManHandler.sendEmptyMessage(UPDATING_ADAPTER);
					}
				}
			}

		});

	}

	/**
	 * Builds "sip:<serial>@<server>", taking the server from the SipIp preference with
	 * default_SipIp as fallback, and dials it.
	 */
	private void callSipPhone(CameraInfo cameraInfo) {
		String sipIpStr = ecamPres.getString("default_SipIp");
		String sipIp = ecamPres.getString("SipIp", sipIpStr);
		String phone = "sip:" + cameraInfo.getSn() + "@" + sipIp;
		getPhoneNumberAndCall(phone);
	}

	private void getPhoneNumberAndCall(String number) {
		LinphoneManager.AddressType address = new AddressText(CameraManagerActivity.this, null);
		address.setText(number);
		// Dials only when no call is in progress; otherwise the tap places no call.
		if (LinphoneManager.getLc().getCallsNb() == 0) {
			LinphoneManager.getInstance().newOutgoingCall(address);
		}
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		// The call screen opens as soon as the outgoing call is created, not when it is answered.
		if (state == LinphoneCall.State.OutgoingInit) {
			startVideoCallActivity(call);
		} else {
			Helper.showLog(TAG, " onCallStateChanged state: " + state);
		}
	}
	@SuppressWarnings("unused")
	private void displayRegStatus(LinphoneCore.RegistrationState state) {
		getStatusText(state);
	}
	/**
	 * Maps a registration state to a status string; RegistrationOk counts as connected only if the
	 * default proxy is also registered, and any exception, such as a missing core, yields null.
	 */
	private String getStatusText(LinphoneCore.RegistrationState state) {
		String msg;
		try {
			if (state == LinphoneCore.RegistrationState.RegistrationOk && LinphoneManager.getLcIfManagerNotDestroyedOrNull().getDefaultProxyConfig().isRegistered()) {
				msg = getResources().getString(R.string.status_connected);
			} else if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
				msg = getResources().getString(R.string.status_in_progress);
			} else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
				msg = getResources().getString(R.string.status_error);
			} else {
				msg = getResources().getString(R.string.status_not_connected);
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = null;
		}
		return msg;
	}
	// 始终感应加速器
	private synchronized void startOrientationSensor() {
		if (mOrientationHelper == null) {
			mOrientationHelper = new LocalOrientationEventListener(this);
		}
		mOrientationHelper.enable();
	}
	private class LocalOrientationEventListener extends OrientationEventListener {
		public LocalOrientationEventListener(Context context) {
			super(context);
		}
		@Override
		public void onOrientationChanged(int o) {
			// Buckets the sensor angle into 0, 90, 180 or 270: 45 to below 135 gives 90, 135 to
			// below 225 gives 180, 225 to 315 gives 270, the rest gives 0.
			if (o == OrientationEventListener.ORIENTATION_UNKNOWN) {
				return;
			}
			int degrees = 270;
			if (o >= 45 && o <= 315) {
				if (o < 135) {
					degrees = 90;
				} else if (o < 225) {
					degrees = 180;
				}
			} else {
				degrees = 0;
			}
			// Repeated readings in the same bucket do nothing, so the core is updated only when
			// the bucket changes.
			if (mAlwaysChangingPhoneAngle == degrees) {
				return;
			}
			mAlwaysChangingPhoneAngle = degrees;
			// Device rotation runs opposite to the phone angle: 90 gives 270, 180 gives 180, 0
			// gives 0.
			int rotation = (360 - degrees) % 360;
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if (lc != null) {
				lc.setDeviceRotation(rotation);
				LinphoneCall currentCall = lc.getCurrentCall();
				if (currentCall != null) {
					// The call is renegotiated only while the local camera is sending video, so
					// the new rotation reaches the other side.
					if (currentCall.cameraEnabled() && currentCall.getCurrentParamsCopy().getVideoEnabled()) {
						lc.updateCall(currentCall, null);
					}
				}
			}
		}
	}
	/**
	 * Opens the video call screen with the tapped camera and starts tracking phone orientation for
	 * the call.
	 */
	public void startVideoCallActivity(LinphoneCall currentCall) {
		Intent intent = new Intent(this, InCallActivity1.class);
		intent.putExtra("VideoEnabled", true);
		intent.putExtra("cameraInfo", cameraInfo);
		startOrientationSensor();
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
	}
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list's positions run one ahead of the adapter's items, so position 1 maps to
			// item 0.
			int devPosition = position - 1;
			cameraInfo = (CameraInfo) deviceAdapter.getItem(devPosition);
			int status = cameraInfo.getUpgradeStatus();
			// Checks run in order: upgrading, no network, low bandwidth, offline, mandatory
			// upgrade; the first that applies shows a message and no call is made.
			if (status == Constant.IS_UPDATING) { 
				Toast.makeText(ctx, ctx.getString(R.string.being_upgraded), Toast.LENGTH_SHORT).show();
			} else {
				boolean isConnected =NetConnectionUtils.isNetworkConnected(ctx);
				if (!isConnected) {
					Helper.showToast(ctx, getString(R.string.internet_error));
				} else {
					boolean isHighBandwidthConnection = LinphoneUtils.isHighBandwidthConnection(ctx);
					if (!isHighBandwidthConnection) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setTitle(ctx.getString(R.string.app_name))
								.setIcon(R.drawable.pop_up_icon_ask)
								.setMessage(getString(R.string.callphone_prompt_network_judgment))
								.setPositiveButton(text(R.string.ok), null).show();
					} else {
						if (!cameraInfo.isIsonline()) {
							Helper.showToast(ctx,text(R.string.device_is_not_online));
						} else {
							MonitorManagerAdapter.ViewHolder holder = (MonitorManagerAdapter.ViewHolder) view.getTag();
							if (status == Constant.NEED_MANDATORY_UPGRADE) {
								deviceAdapter.alertDialog(holder, cameraInfo,R.string.mandatory_upgrade);
							} else if (status == Constant.IS_UPDATING) {
								Toast.makeText(ctx, ctx.getString(R.string.being_upgraded), Toast.LENGTH_SHORT).show();
							} else {
								// On Wi-Fi the call starts at once; on mobile data the user must
								// confirm first; with neither, the tap does nothing.
								boolean isWifi = NetConnectionUtils.isWifiConnected(ctx);
								boolean isMobile = NetConnectionUtils.isMobileConnected(ctx);
								if (isWifi) {
									callSipPhone(cameraInfo);
								} else {
									if (isMobile) {
										AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
										builder.setTitle(ctx.getString(R.string.app_name))
												.setIcon(R.drawable.pop_up_icon_ask)
												.setMessage(text(R.string.monitor_callphone_prompt))
												.setPositiveButton(text(R.string.ok),new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																callSipPhone(cameraInfo);
															}
														})
												.setNegativeButton(text(R.string.cancel), null).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 通知当前是否有未读报警信息
	 */
	private Runnable selectAlarmInfos = new Runnable() {

		@Override
		public void run() {
			LinphoneService.instance().getNotify(ctx, getUserName());
		}
	};
	@Override
	public void onBackPressed() {
		closeActivity();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (selectAlarmInfos!=null) {
			// Drops the delayed alarm check if it has not run yet.
			camManHandler.removeCallbacks(selectAlarmInfos);
		}
		// The picture request of onResume goes too: after an exit the SIP service is gone.
		camManHandler.removeCallbacks(getPic);
		if (mOrientationHelper != null) {
			// Stops sensor updates started by the last call.
			mOrientationHelper.disable();
		}
	}
	@Override
	public void onRefresh() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Waits one second off the UI thread, then asks the server for the list again.
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				getCameraData();
				// The refresh header is closed as soon as the request is sent; the list updates
				// later when the server answers.
				mListview.onRefreshComplete();
			}
		}.execute();
	}
}
