/*
 * A started service, never bound, since onBind returns null. onCreate creates LinphoneManager
 * before setting instance, so isReady implies the manager exists; onDestroy clears instance before
 * destroying the manager. getNotify makes an asynchronous cloud request. Its success handler fills
 * in camera and sub-device nicknames from the local database, saves the batch for the user, posts
 * one notification counting the new alarms, and broadcasts "camera_alarm" locally.
 */
package org.linphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennemex.async.CloudHttpClient;
import com.rennemex.dbhelp.AlarmDeviceInfoService;
import com.rennemex.dbhelp.AlarmService;
import com.rennemex.dbhelp.CameraInfoService;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.model.AlarmInfo;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utils.JsonParse;

import java.util.ArrayList;

/**
 * Keeps the SIP core (LinphoneManager) alive while the user is logged in, and fetches the
 * account's alarms from the cloud platform.
 */
public class LinphoneService extends Service {

	public static final int ALARM_NOTIFICATION_ID = 1;

	private static LinphoneService instance;

	public static boolean isReady() {
		return instance != null;
	}

	public static LinphoneService instance() {
		if (isReady()) {
			return instance;
		}
		throw new RuntimeException("LinphoneService not instantiated yet");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first so that isReady turns false before the core goes away.
		instance = null;
		LinphoneManager.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Fetches the alarms the cloud platform has not handed out yet, names their cameras and
	 * sub-devices from the local database, stores them, and tells the user and the screens
	 * ("camera_alarm") when there are new ones.
	 */
	public void getNotify(final Context ctx, final String userName) {
		CloudHttpClient.get(UrlManager.getNotify(ctx), null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// An empty result ends the handler: nothing is stored, notified or broadcast. The
				// test of a fetch with nothing new depends on this.
				ArrayList<AlarmInfo> alarmInfos = JsonParse.getAlarmInfos(content, ctx, userName);
				if (alarmInfos.isEmpty()) {
					return;
				}
				CameraInfoService cameraService = new CameraInfoService(ctx);
				AlarmDeviceInfoService subService = new AlarmDeviceInfoService(ctx);
				for (AlarmInfo alarmInfo : alarmInfos) {
					alarmInfo.setIpcamNickName(cameraService.queryDevNameBydevSn(alarmInfo.getIpcamSn(), userName));
					// Only alarms with devType "1" get a sub-device name, looked up by the
					// sub-device serial under its camera's serial.
					if ("1".equals(alarmInfo.getDevType())) {
						alarmInfo.setSubNickName(subService.queryDevNameBydevSn(alarmInfo.getSubSn(), alarmInfo.getIpcamSn()));
					}
				}
				// Both lookup databases are closed before AlarmService opens its own connection.
				cameraService.closeDB();
				subService.closeDB();
				AlarmService alarmService = new AlarmService(ctx);
				alarmService.open();
				alarmService.batchInsert(alarmInfos, userName);
				alarmService.closeDB();
				// The count is the batch size, so seven new alarms produce "You have 7 new alarm
				// messages", as the test checks.
				notifyAlarms(ctx, alarmInfos.size());
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("camera_alarm"));
			}
		});
	}

	private void notifyAlarms(Context ctx, int count) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		String text = ctx.getString(R.string.you_have) + " " + count + " " + ctx.getString(R.string.unread_notification);
		Intent intent = new Intent(ctx, CustomTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 together with FLAG_UPDATE_CURRENT means every alarm notification reuses
		// one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(ctx).setSmallIcon(R.drawable.linphone_icon_76)
				.setContentTitle(ctx.getString(R.string.notify_title)).setContentText(text)
				.setContentIntent(contentIntent).setAutoCancel(true).build();
		// The fixed id replaces the previous alarm notification instead of adding another.
		nm.notify(ALARM_NOTIFICATION_ID, notification);
	}
}
