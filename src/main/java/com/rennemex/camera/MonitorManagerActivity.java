/*
 * Shows the signed-in user's cameras in a pull-to-refresh list and starts a Linphone video call to
 * a camera when its row is tapped. getCameraData fetches the list over HTTP; on success it builds
 * a new adapter, and showCamera binds it, stores serial-to-nickname pairs in the application
 * object and schedules a SIP picture request to each camera. Camera replies arrive in
 * onMessageReceived: picture notices start an image download that is written under a temporary
 * name and renamed into place, and firmware reports update the application's per-camera upgrade
 * status and stored progress before the list is redrawn. One Handler drives all delayed and
 * repeating work, including the checkCameras loop that runs between onResume and onPause. The
 * static mMonitor flag records whether the screen is active and gates the registration-status
 * path.
 */
package com.rennemex.camera;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.dbhelp.AlarmService;
import com.rennemex.main.BaseActivity;
import com.rennemex.main.RennemexApplication;
import com.rennemex.model.CameraInfo;
import com.rennemex.model.NetData;
import com.rennemex.model.UrlManager;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.BadgeView;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.Navbar;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.SipIPUtil;
import com.rennemex.utils.UpgradePreference;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.MyListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
 * 摄像头列表
 */
public class MonitorManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        LinphoneSimpleListener.LinphoneOnCallStateChangedListener,
        LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener, MyListView.OnRefreshListener {

    // 摄像头列表
    private ArrayList<CameraInfo> data;
    // listview
    private MyListView mListview;
    // 适配器
    private MonitorManagerAdapter adapter;
    // 点击的摄像头在列表中的位置
    int pos;
    // 进度框
    private ProgressDialog pd;
    // 当前呼叫的摄像头
    private CameraInfo cameraInfo;
    /**
     * Set by getCameraData to the camera-list address before each request; onMessageReceived uses
     * its own local url for picture downloads.
     */
    private String url;
    // 用户登录的用户名
    private String loginName;
    // 报警数据库
    private AlarmService service;
    /**
     * Unread alarm count from AlarmService.queryAlarmStatus for loginName, re-read on every resume
     * and on each camera_alarm broadcast.
     */
    private int alarmStatus;
    // 提示未读报警数
    private BadgeView badge;
    private final String TAG = "MonitorManagerActivity";
    // 监控界面是否处于活动状态
    public static int mMonitor = 0;
    /**
     * Source of the login name and of the isLogin flag that decides whether getPic sends picture
     * requests.
     */
    private UserPreference userPres;
    /**
     * Per-camera firmware download progress keyed by serial: set to "0" on each download report
     * and to the received param on each dlprogress message.
     */
    private UpgradePreference upgradePres;
    /**
     * Application-scoped store for camera nicknames, the serial-to-name map and
     * cameraUpdateStatus, so these survive this activity being recreated by refreshData.
     */
    private RennemexApplication application;
    /**
     * Runs once, 3 s after onCreate, and hands the context and login name to the running
     * LinphoneService.
     */
    private Runnable selectAlarmInfos = new Runnable() {
        @Override
        public void run() {
            LinphoneService.instance().getNotify(ctx, loginName);
        }
    };
    /**
     * Posted 1 s after every onResume; it skips the start request when the service already reports
     * ready.
     */
    private Runnable startSipService = new Runnable() {
        public void run() {
            if (!LinphoneService.isReady()) {
                startService(new Intent(Intent.ACTION_MAIN).setClass(MonitorManagerActivity.this,
                        LinphoneService.class));
            }
        }
    };
    /**
     * Handles each camera_alarm local broadcast by re-reading the unread count; it does nothing
     * while badge is null.
     */
    private android.content.BroadcastReceiver mMessageReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 更新报警图片提示有为读消息
            if (badge != null) {
                // A fresh AlarmService is opened and closed for each broadcast, replacing the one
                // held in service.
                service = new AlarmService(ctx);
                service.open();
                alarmStatus = service.queryAlarmStatus(loginName);
                service.closeDB();
                badge.setText(alarmStatus + "");
            }
            System.out.println(" ReceiverActivity mMessageReceiver end ");
        }
    };
    // 发现摄像头时,刷新
    private android.content.BroadcastReceiver mAddDeviceReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through onRefresh, so the list reloads after its one-second delay rather than
            // at once.
            onRefresh();
        }
    };
    // 侦听返回的图片
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    // 返回的图片更新背景
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    Helper.showLog(TAG, " handler dispatchMessage loadImage Failed!");
                    break;
                // Replaces data with an empty list before showCamera, so the application's name
                // map becomes empty and getPic has no cameras to message; msg.obj is read as a
                // String.
                case 2:
                    String message = (String) msg.obj;
                    data = new ArrayList<CameraInfo>();
                    showCamera(data);
                    break;
                case 3:
                    // Re-runs showCamera on the current list, refreshing online state and the name
                    // map.
                    showCamera(data);
                    break;

            }
        }
    };
    /**
     * Sends a getpic SIP message to each camera only when the isLogin preference is true and
     * FileHelper reports SD information above zero. It then clears isLogin, so later runs send
     * nothing until loadNewCamera sets the flag again.
     */
    private Runnable getPic = new Runnable() {
        @Override
        public void run() {
            boolean isLogin = userPres.getBoolean("isLogin");
            if (isLogin && FileHelper.getSdInfo(ctx) > 0) {
                for (CameraInfo info : data) {
                    SipIPUtil.sendSipMessage(ctx, info.getSipPhone(), "{\"method\":\"getpic\"}");
                }
                userPres.putBoolean("isLogin", false);
            }
        }
    };
    /**
     * For each camera, refreshes online state through the adapter and requests a picture only when
     * the camera is online and has no saved background image.
     */
    private Runnable checkCameras = new Runnable() {
        @Override
        public void run() {
            // 检查在线状态,缺少背景图时请求图片
            if (data != null) {
                for (CameraInfo cam : data) {
                    Helper.showLog(TAG, " [ho] runnable is not updating ");
                    adapter.checkDevIsonline(cam);
                    String nickName = application.getCamNickName(cam.getSn());
                    String camPicPath = Sysconfig.getCameraBgPath(ctx, cam.getSn(), nickName);
                    // The expected file is the camera's background folder plus the serial and
                    // .jpg; for example, serial A1 checks folder + "A1.jpg".
                    boolean fileExists = FileHelper.fileIsExist(camPicPath + cam.getSn() + ".jpg");
                    if (!fileExists && cam.isIsonline()) {
                        SipIPUtil.sendSipMessage(ctx, cam.getSipPhone(), "{\"method\":\"getpic\"}");
                    }
                }
            }
            // Re-posting at the end of every pass, even while data is null, keeps the 15 s loop
            // going until onPause or ExitAsyncTask removes it.
            handler.postDelayed(this, 15000);
        }
    };
    // 手机当前方向角度
    private int mAlwaysChangingPhoneAngle = -1;
    /**
     * Created on first use in startOrientationSensor, and disabled and cleared in onDestroy.
     */
    private OrientationEventListener mOrientationHelper;
    /**
     * Sets isLogin before posting getPic, so that run actually sends the picture requests.
     */
    private Runnable loadNewCamera = new Runnable() {
        @Override
        public void run() {
            userPres.putBoolean("isLogin", true);
            handler.post(getPic);
        }
    };
    /**
     * Wraps launching a fresh ExitAsyncTask in a Runnable so the exit can be posted to the
     * handler.
     */
    private Runnable runExitAsyncTask = new Runnable() {
        @Override
        public void run() {
            ExitAsyncTask exitAsyncTask = new ExitAsyncTask();
            exitAsyncTask.execute();
        }
    };
    /**
     * Counts dlprogress messages; it is reset to 0 as soon as it reaches 1, so every message
     * passes the check and is stored.
     */
    private int progressCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both receivers listen on the local broadcast manager only, for the actions
        // "camera_alarm" and "mAddDeviceReceiver", until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("camera_alarm"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mAddDeviceReceiver,
                new IntentFilter("mAddDeviceReceiver"));
        userPres = new UserPreference(ctx);
        upgradePres = new UpgradePreference(ctx);
        loginName = userPres.getString("userName");
        application = (RennemexApplication) getApplication();
        // The layout must be set before the findViewById calls below, or they would find no views.
        baseSetContentView(R.layout.main_monitor_manager);
        createProgressDialog(ctx);
        mListview = (MyListView) findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        // The empty view is shown while the list's adapter has no rows.
        mListview.setEmptyView(emptyView);
        mListview.setOnRefreshListener(this);
        mMonitor = 1;
        Mytool.hasMemoryToSpare(ctx);

        // The camera list is not requested here; onResume calls getCameraData while data is still
        // null.
        handler.postDelayed(selectAlarmInfos, 3000);
    }

    /**
     * Sets up the Navbar title with the left button hidden and the right button routed to onClick,
     * which opens CameraOptions.
     */
    public void initTitle() {
        Navbar title_bar = (Navbar) findViewById(R.id.navbar);
        title_bar.setTitle(getString(R.string.monitor_manager));
        title_bar.getLeftBtn().setVisibility(View.GONE);
        TextView right_btn = title_bar.getRightBtn();
        right_btn.setBackgroundResource(R.drawable.a_title_right_btn);
        right_btn.setOnClickListener(this);
    }

    @Override
    public void initTitleView() {
        super.initTitleView();
        TextView tv_title = getTv_title();
        tv_title.setText(text(R.string.monitor_manager));
        hideBtnLeft();
        TextView btnRight = getBtnRight();
        btnRight.setBackgroundResource(R.drawable.a_title_right_btn);
        btnRight.setOnClickListener(this);
        tv_title.setOnClickListener(this);
    }

    private void refreshData() {
        // Reloads by finishing this instance and starting a new one. The new instance starts with
        // data null, so its onResume fetches the list; the extra also matches a refresh case in
        // onNewIntent.
        finish();
        Intent intent = new Intent(ctx, MonitorManagerActivity.class);
        intent.putExtra("intentActivity", "isMonitorManager");
        startActivity(intent);
    }

    /**
     * 下拉刷新
     */
    public void onRefresh() {
        // Waits about one second on a background thread, then on the UI thread requests the list
        // and ends the pull-to-refresh animation. onRefreshComplete runs right after the request
        // is sent, not after the reply.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // An interrupted sleep is only printed; the list is still requested.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                getCameraData();
                mListview.onRefreshComplete();
            }

        }.execute();
    }

    /**
     * @describe: 更新，未读的报警消息数
     */
    private void setUnreadAlarm() {
        // Only updates alarmStatus; the badge text is written only by mMessageReceiver.
        service = new AlarmService(ctx);
        service.open();
        alarmStatus = service.queryAlarmStatus(loginName);
        service.closeDB();
    }

    private void showCamera(ArrayList<CameraInfo> camInfos) {
        HashMap<String, String> camNames = new HashMap<String, String>();
        // Binds the current adapter field, not one built from camInfos, so callers must set
        // adapter first, as getCameraData does.
        mListview.setAdapter(adapter);
        for (CameraInfo cam : camInfos) {
            adapter.checkDevIsonline(cam);
            // Duplicate serials keep the last nickname; for example, cameras A1, B2 and A1 give a
            // map of size 2.
            camNames.put(cam.getSn(), cam.getNickName());
        }
        System.out.println("addCamera: " + camNames.size());
        // Replaces the application's serial-to-name map, which checkCameras and onMessageReceived
        // read back through getCamNickName.
        application.setCamNames(camNames);
        // Pictures are requested 1 s after binding, and only if getPic finds isLogin set.
        handler.postDelayed(getPic, 1000);
        mListview.setOnItemClickListener(this);
        stopProgressDialog();
    }

    /**
     * 接收服务端返回的摄像头信息
     */
    public void getCameraData() {
        // 获取该用户的拥有的摄像头信息
        url = UrlManager.getCameraUrl(ctx);
        // async-http callbacks run on the thread that created the handler, here the UI thread, so
        // the branches below may touch views and the adapter directly.
        CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String content) {
                System.out.println("  onSuccess ");
                NetData netData = JsonParse.getNetData(content);
                // Only codeid "0" rebuilds the list. Any other code stops the progress dialog and
                // shows a message; a wrong token shows the exit dialog and posts closeApplication
                // after 5 s.
                if (netData.getCodeid().equals("0")) {
                    // data and adapter are replaced together, so callSipPhone's index into data
                    // matches the adapter's rows.
                    data = JsonParse.getCameraDevice(content);
                    adapter = new MonitorManagerAdapter(ctx, data);
                    showCamera(data);
                } else if (netData.getCodeid().equals("E_BIND_LIST_NULL")) {
                    stopProgressDialog();
                    Helper.showToast(ctx, text(R.string.bind_list_null));
                } else if (netData.getCodeid().equals("E_BIND_LIST_SIPNULL")) {
                    stopProgressDialog();
                    Helper.showToast(ctx, text(R.string.no_sip_server));
                } else if (netData.getCodeid().equals("E_BIND_LIST_DEVERR")) {
                    stopProgressDialog();
                    Helper.showToast(ctx, text(R.string.device_error));
                } else if (netData.getCodeid().equals("E_WRONG_TOKEN")) {
                    stopProgressDialog();
                    exitYkznAlertDialog();
                    handler.postDelayed(closeApplication, 5000);
                } else {
                    boolean hasMessages = handler.hasMessages(3);
                    stopProgressDialog();
                    Helper.showToast(ctx, text(R.string.all_exception));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                System.out.println(" onFailure content ");
                if (data != null) {
                    for (CameraInfo info : data) {
                    }
                    adapter.notifyDataSetChanged();
                }
                stopProgressDialog();
                Helper.showToast(ctx, getString(R.string.loading_time_out));
            }
        });
    }

    /**
     * 呼叫提示
     *
     * @param number 要呼叫的电话号码
     */
    private void getPhoneNumberAndCall(String number) {
        // Wraps the number in an AddressText because newOutgoingCall takes that view.
        AddressText address = new AddressText(this, null);
        address.setText(number);

        // A call is placed only when Linphone reports no calls at all, so a tap during any
        // existing call does nothing.
        if (LinphoneManager.getLc().getCallsNb() == 0) {
            LinphoneManager.getInstance().newOutgoingCall(address);
        }
    }

    // 摄像头列表点击事件,模拟拨打
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's ViewHolder is used only by the upgrade dialog.
        MonitorManagerAdapter.ViewHolder holder = (MonitorManagerAdapter.ViewHolder) view.getTag();
        // 判断网络
        boolean isConnected = NetConnectionUtils.isNetworkConnected(ctx);// 网络是否正常
        if (!isConnected) {
            Helper.showToast(ctx, getString(R.string.internet_error));
        } else {
            boolean isHighBandwidthConnection = LinphoneUtils.isHighBandwidthConnection(ctx);// true正常
            // isHighBandwidthConnection is true when bandwidth is enough; false shows the warning
            // and no call is made.
            if (!isHighBandwidthConnection) { // 提示网络带宽不足
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(ctx.getString(R.string.app_name)).setIcon(R.drawable.pop_up_icon_ask)
                        .setMessage(getString(R.string.callphone_prompt_network_judgment))
                        .setPositiveButton(text(R.string.ok), null).show();
            } else {
                // The list position is shifted down by one to index the adapter and data; for
                // example, position 1 gives index 0.
                pos = position - 1;
                CameraInfo cam = (CameraInfo) adapter.getItem(pos);
                // 提示摄像头不在线
                if (!cam.isIsonline()) {
                    Helper.showToast(ctx, text(R.string.device_is_not_online));
                } else {
                    // A serial with no entry gives a null status and falls through to the call
                    // branch, the same as NOT_NEED_UPDATE.
                    RennemexApplication.UPDATE_STATUS status = application.cameraUpdateStatus.get(cam.getSn());
                    if (status == RennemexApplication.UPDATE_STATUS.IS_UPDATING) {
                        Helper.showToast(ctx, getString(R.string.being_upgraded));
                    } else if (status == RennemexApplication.UPDATE_STATUS.NEED_UPDATE) {
                        adapter.alertDialog(holder, cam, R.string.need_upgrade);
                    } else {
                        // On Wi-Fi the call starts at once; on mobile data the user confirms
                        // first. With neither detected, nothing happens.
                        boolean isWifi = NetConnectionUtils.isWifiConnected(ctx); // 是否在wifi下
                        boolean isMobile = NetConnectionUtils.isMobileConnected(ctx);// 是否在移动网络下
                        if (isWifi) {
                            callSipPhone(pos);
                        } else if (isMobile) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(ctx.getString(R.string.app_name)).setIcon(R.drawable.pop_up_icon_ask)
                                    .setMessage(text(R.string.monitor_callphone_prompt))
                                    .setPositiveButton(text(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reads the pos field when the button is pressed, so
                                            // it uses the index stored by the latest tap.
                                            callSipPhone(pos);
                                        }
                                    }).setNegativeButton(text(R.string.cancel), null).show();
                        }
                    }
                }
            }
        }
    }

    private void callSipPhone(int position) {
        // Indexes data rather than the adapter. cameraInfo is kept for startVideoCallActivity,
        // which passes it to the call screen when OutgoingInit arrives.
        cameraInfo = data.get(position);
        String phone = cameraInfo.getSipPhone();
        getPhoneNumberAndCall(phone);
    }

    /**
     * Click事件侦听
     */
    @Override
    public void onClick(View v) {
        // Base class click handling runs first; this switch adds only the settings button.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_btn_right:
                Intent setIntent = new Intent(this, CameraOptions.class);
                startActivity(setIntent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both receivers registered in onCreate, so a destroyed instance no longer reacts
        // to broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAddDeviceReceiver);
        if (pd != null)
            pd.dismiss();
        mMonitor = 0;
        service.closeDB();
        // The orientation listener is stopped so it no longer changes Linphone's device rotation
        // after this screen is gone.
        if (mOrientationHelper != null) {
            mOrientationHelper.disable();
            mOrientationHelper = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMonitor = 1;
        // The list is fetched only when data is null, so returning from the call screen or
        // settings keeps the existing list.
        if (data == null) {
            getCameraData();
        }
        if (data != null) {
            for (CameraInfo info : data) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                // For each camera, this only prints every serial-to-name pair held by the
                // application.
                Iterator<Map.Entry<String, String>> iter = application.getCamNames().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    Object key = entry.getKey();
                    Object val = entry.getValue();
                    System.out.println(key + " -- " + val);
                }
            }
        }
        setUnreadAlarm();
        handler.postDelayed(startSipService, 1000);
        // checkCameras first runs 30 s after resume and then every 15 s; onPause removes it, so
        // each resume starts a single chain.
        handler.postDelayed(checkCameras, 30000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMonitor = 0;
        // Stops the 15 s check loop while the screen is hidden; onResume posts it again.
        handler.removeCallbacks(checkCameras);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (badge != null) {
            badge.toggle(true);
        }
    }

    @Override
    public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
        // The service must be ready before registration state is read; otherwise the change is
        // ignored.
        if (LinphoneService.isReady()) {
            // Registration changes are shown only while mMonitor is nonzero: it is set to 1 in
            // onCreate and onResume and to 0 in onPause and onDestroy.
            if (mMonitor != 0) {
                displayRegStatus(state);
            }
        }
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        // Only OutgoingInit leads to an action, opening the call screen as soon as the outgoing
        // call starts rather than when it is answered.
        if (state == LinphoneCall.State.IncomingReceived) {

        } else if (state == LinphoneCall.State.OutgoingInit) {
            // 视频通话
            startVideoCallActivity(call);
        } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error
                || state == LinphoneCall.State.CallReleased) {

            if ((message != null) && (!message.equals("Call declined.")) && (!message.equals("User not found."))) {
                if (message != null && message.equals("Incompatible media parameters.")) {

                }
            }
        }
    }

    private void displayRegStatus(LinphoneCore.RegistrationState state) {
        String status = getStatusText(state);
        if (status != null) {
        }
    }

    /**
     * Returns connected only when the state is RegistrationOk and the default proxy also reports
     * registered. RegistrationOk with an unregistered proxy falls through to not connected. Any
     * exception, such as a null core after the manager is destroyed, leaves the result null.
     */
    private String getStatusText(LinphoneCore.RegistrationState state) {
        String status = null;
        try {
            if (state == LinphoneCore.RegistrationState.RegistrationOk
                    && LinphoneManager.getLcIfManagerNotDestroyedOrNull().getDefaultProxyConfig().isRegistered()) {
                status = getResources().getString(R.string.status_connected);
            } else if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
                status = getResources().getString(R.string.status_in_progress);
            } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                status = getResources().getString(R.string.status_error);
            } else {
                status = getResources().getString(R.string.status_not_connected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Synchronized so that two callers cannot each create a listener; an existing listener is
     * reused and enabled again on every call.
     */
    private synchronized void startOrientationSensor() {
        if (mOrientationHelper == null) {
            mOrientationHelper = new LocalOrientationEventListener(this);
        }
        mOrientationHelper.enable();
    }

    /**
     * cameraInfo was set by callSipPhone before the call was placed, so the call screen receives
     * the tapped camera. Starting the orientation listener lets Linphone's device rotation follow
     * the phone during the call.
     */
    public void startVideoCallActivity(LinphoneCall currentCall) {
        Intent intent = new Intent(this, InCallActivity1.class);
        intent.putExtra("VideoEnabled", true);
        intent.putExtra("cameraInfo", cameraInfo);
        startOrientationSensor();
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Three values reload the screen through refreshData, isBaseActivity shows the exit
        // dialog, and a missing or other value is ignored.
        String intentActivity = intent.getStringExtra("intentActivity");
        if (intentActivity != null) {
            if (intentActivity.equals("isBaseActivity")) {
                exitYkznAlertDialog();
            } else if (intentActivity.equals("LoadingIpCamera")) {
                refreshData();
            } else if (intentActivity.equals("isMonitorManager")) {
                refreshData();
            } else if (intentActivity.equals("isNotifyActivity")) {
                refreshData();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is passed to the base class's closeActivity and does not call super, so the default
        // finish does not run here.
        closeActivity();
    }

    /**
     * Builds a new task each time, because an AsyncTask instance can be executed only once.
     */
    private void start() {
        ExitAsyncTask exitAsyncTask = new ExitAsyncTask();
        exitAsyncTask.execute();
    }

    /**
     * Stops background work before closing. doInBackground removes the check loop, cancels
     * notification id 0 and stops LinphoneService if it is ready. onPostExecute then dismisses the
     * dialog and finishes this activity on the UI thread.
     */
    class ExitAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            System.out.println(" ExitAsyncTask doInBackground ");
            if (checkCameras != null) {
                handler.removeCallbacks(checkCameras);
            }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 0 is the same id used for the upgrade notice in onMessageReceived.
            nm.cancel(0);
            if (LinphoneService.isReady()) {
                boolean colseService = stopService(new Intent(Intent.ACTION_MAIN).setClass(MonitorManagerActivity.this,
                        LinphoneService.class));
                Helper.showLog(TAG, " exitAsyncTask colseService: " + colseService);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            System.out.println(" ExitAsyncTask onPostExecute ");
            if (pd != null) {
                pd.dismiss();
            }
            finish();
        }

    }

    @Override
    public void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id) {
        super.onMessageReceived(from, message, id);
        try {
            if (message.getText() != null) {
                // Each message is JSON with method, param and devsn. Non-JSON text or a missing
                // key throws JSONException, which is caught below, and the message is dropped.
                JSONObject jsonObject = new JSONObject(message.getText());
                String method = jsonObject.getString("method");
                String param = jsonObject.getString("param");

                Helper.showLog(TAG, " [ho] onMessageReceived method: " + method + " param: " + param);
                // 返回的图片
                String devSn = jsonObject.getString("devsn");
                // Each message keeps its own name, so the runnables posted below show this
                // camera's name even when a later message arrives before they run.
                final String newNickName = application.getCamNickName(devSn);
                // The download runs only when a nickname is known and the serial passes
                // isSingleFileName, so the serial is used only as one name inside the camera's
                // folder.
                if (method.equals("pic") && param.equals("1")) {
                    // 获取昵称，
                    String url = UrlManager.getCameraBg(ctx, devSn);
                    // 存图片
                    if (newNickName != null && isSingleFileName(devSn)) {
                        String camFilePath_root = Sysconfig.getCameraBgPath(ctx, devSn, newNickName);
                        String camFilePath_new = camFilePath_root + devSn + "_new.jpg";
                        loadImageFromInternet(url, camFilePath_new, devSn);
                    }
                } else if (method.equals("download")) {
                    // Every download report resets the stored progress to "0" before param picks
                    // the new status: 1 updating, 0 downloaded and installing, and 2, 3 or 4 a
                    // failure that sets NEED_UPDATE and shows a reason.
                    upgradePres.putString(devSn, "0");
                    if (param.equals("1")) {
                        application.cameraUpdateStatus.put(devSn, RennemexApplication.UPDATE_STATUS.IS_UPDATING);
                    } else if (param.equals("0")) {
                        System.out.println(devSn);
                        application.cameraUpdateStatus.put(devSn, RennemexApplication.UPDATE_STATUS.NOT_NEED_UPDATE);

                        // Adapter and notification work goes through handler so it runs on the
                        // main thread, where the handler was created.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                NotificationManager nm = (NotificationManager) ctx
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                // Uses the older Notification constructor with setLatestEventInfo.
                                // Posting under id 0 means each new notice replaces the previous
                                // one.
                                Notification notification = new Notification(
                                        R.drawable.linphone_icon_76,
                                        "摄像头:" + newNickName
                                                + " 下载安装包成功,摄像头正在安装新软件,请稍后..",
                                        System.currentTimeMillis());
                                Intent intent = new Intent(ctx, MonitorManagerActivity.class);// 点击通知后,要执行的界面
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Tapping the notice opens this activity; FLAG_UPDATE_CURRENT
                                // reuses any existing pending intent with request code 0 and
                                // replaces its extras.
                                PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), "摄像头:"
                                        + newNickName + " 下载安装包成功,摄像头正在安装新软件,请稍后..", contentIntent);
                                // All bits are set, so the notice uses every default, including
                                // sound, vibration and lights.
                                notification.defaults = ~0;
                                // Assigned rather than OR'ed, so AUTO_CANCEL is the only flag and
                                // the notice clears when tapped.
                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                nm.notify(0, notification);
                            }
                        });
                    } else if (param.equals("2")) {
                        application.cameraUpdateStatus.put(devSn, RennemexApplication.UPDATE_STATUS.NEED_UPDATE);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Helper.showToast(ctx, newNickName + " " + getString(R.string.failed_down_network_error));
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else if (param.equals("3")) {
                        application.cameraUpdateStatus.put(devSn, RennemexApplication.UPDATE_STATUS.NEED_UPDATE);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Helper.showToast(ctx, newNickName + " " + getString(R.string.failed_not_find_sd));
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else if (param.equals("4")) {
                        application.cameraUpdateStatus.put(devSn, RennemexApplication.UPDATE_STATUS.NEED_UPDATE);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Helper.showToast(ctx, newNickName + " " + getString(R.string.failed_sd_space));
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else if (method.equals("dlprogress")) {
                    Helper.showLog(TAG, "dlprogress devSn0: " + devSn + " param:" + param);
                    progressCount++;
                    if (progressCount >= 1) {
                        Helper.showLog(TAG, "progressCount: " + progressCount);
                        Helper.showLog(TAG, "dlprogress devSn1: " + devSn + " param:" + param);
                        progressCount = 0;
                        // The received param is stored as this camera's progress before the list
                        // is redrawn.
                        upgradePres.putString(devSn, param);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class LocalOrientationEventListener extends OrientationEventListener {
        public LocalOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(final int o) {
            if (o == OrientationEventListener.ORIENTATION_UNKNOWN)
                return;

            // Snaps the raw 0-359 reading to the nearest quarter turn: under 45 or over 315 gives
            // 0, under 135 gives 90, under 225 gives 180, and the rest give 270. For example, 100
            // gives 90.
            int degrees = 270;
            if (o < 45 || o > 315)
                degrees = 0;
            else if (o < 135)
                degrees = 90;
            else if (o < 225)
                degrees = 180;

            // Only a change of quarter updates Linphone, so small movements within one quarter
            // cost nothing.
            if (mAlwaysChangingPhoneAngle == degrees) {
                return;
            }
            mAlwaysChangingPhoneAngle = degrees;
            // For example, 90 becomes 270 and 270 becomes 90, while 0 and 180 stay the same.
            degrees = (360 - degrees) % 360; // compensate the different orientation
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.setDeviceRotation(degrees);
                LinphoneCall currentCall = lc.getCurrentCall();

                if (currentCall == null)
                    return;

                // The call is updated only when it has the camera and video enabled, so audio-only
                // calls are left untouched.
                if (currentCall.cameraEnabled() && currentCall.getCurrentParamsCopy().getVideoEnabled()) {
                    lc.updateCall(currentCall, null);
                }
            }

        }
    }

    /**
     * True only for a non-empty name that is not . or .. and has no directory part. For example,
     * "A1" passes, but "a/b" fails because File.getName returns "b".
     */
    private static boolean isSingleFileName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.equals(new File(name).getName());
    }

    /**
     * Writes the bytes to picPath, then renames <sn>_new.jpg in the same folder to <sn>.jpg and
     * redraws the list. A failed write skips the rename, leaving any existing <sn>.jpg untouched.
     * The rename source is rebuilt from camSn, so picPath must end in camSn + "_new.jpg", as
     * onMessageReceived builds it.
     */
    public synchronized void loadImageFromInternet(final String url, final String picPath, final String camSn) {
        CloudHttpClient.get(url, null, new BinaryHttpResponseHandler() {

            @Override
            public void onSuccess(byte[] binaryData) {
                boolean loadImg = FileHelper.writeFile(picPath, binaryData);
                // The folder is everything before the last slash; for example, /x/y/A1_new.jpg
                // gives /x/y.
                String rootPath = picPath.substring(0, picPath.lastIndexOf("/"));
                if (loadImg) {
                    File from = new File(rootPath, camSn + "_new" + ".jpg");
                    File to = new File(rootPath, camSn + ".jpg");
                    boolean rename = from.renameTo(to);
                    // The list is redrawn only after a successful rename, so rows never show the
                    // half-finished temporary file.
                    if (rename) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });
    }
}
