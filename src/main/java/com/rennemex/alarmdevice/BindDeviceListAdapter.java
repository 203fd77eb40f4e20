/*
 * Binds a list of alarm sub-devices belonging to one camera to list rows. Each row shows the
 * device's nickname, or its serial number when the nickname is null or empty, and an on/off
 * switch. Flipping a switch enables two buttons owned by the calling screen and calls
 * openOrcloseDeviceAlarm, which shows a progress dialog and sends an HTTP GET built by UrlManager.
 * On a success code, the camera is messaged over SIP, the local database is updated and the
 * matching list entry is changed in memory. The list is kept by reference, so the caller and this
 * adapter share the same objects.
 */
package com.rennemex.alarmdevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.config.Constant;
import com.rennemex.dbhelp.AlarmDeviceInfoService;
import com.rennemex.model.AlarmDeviceInfo;
import com.rennemex.model.CameraInfo;
import com.rennemex.model.NetData;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.MySwitch;
import com.rennemex.utils.SipIPUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

public class BindDeviceListAdapter extends BaseAdapter {

	private int state = 0;
	private Context ctx;
	/**
	 * Holds the caller's list by reference. setData swaps it and redraws the rows, while
	 * openOrcloseDeviceAlarm edits its elements in place.
	 */
	private ArrayList<AlarmDeviceInfo> subDevices;
	/**
	 * The camera that all sub-devices belong to. Its serial goes into every request as sn, and its
	 * SIP number receives the alarm message.
	 */
	private CameraInfo cameraInfo;
	/**
	 * Buttons of the hosting screen, enabled and turned white whenever any switch in any row is
	 * flipped.
	 */
	private Button btnFirst;
	private Button btnSecond;

	public BindDeviceListAdapter(Context ctx,
			ArrayList<AlarmDeviceInfo> subDevices, CameraInfo cameraInfo,
			Button btnFirst, Button btnSecond) {
		this.ctx = ctx;
		this.subDevices = subDevices;
		this.cameraInfo = cameraInfo;
		this.btnFirst = btnFirst;
		this.btnSecond = btnSecond;
	}

	@Override
	public int getCount() {
		return subDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return this.subDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(ArrayList<AlarmDeviceInfo> deviceInfos) {
		this.subDevices = deviceInfos;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final AlarmDeviceInfo info = subDevices.get(position);
		Log.i("com.lxd.activity", " 进入   getView ");
		ViewHolder holder = null;

		// Rows are recycled. A view is inflated only when the list has none to reuse, and its
		// ViewHolder is stored as the tag so later binds skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.bind_device_list_item, null);

			// 带出设备列表
			holder.tv_DeviceName = (TextView) convertView
					.findViewById(R.id.tv_DeviceName);
			holder.switch_btn = (MySwitch) convertView
					.findViewById(R.id.switch_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String nickName = info.getNickName();

		if (nickName != null && !nickName.equals("")) {
			// 如果 昵称存在
			holder.tv_DeviceName.setText(nickName);
		} else {
			// 如果昵称 不存在
			holder.tv_DeviceName.setText(info.getSn());
		}

		// 开关逻辑处理
		final int enabled = info.getEnablemd();
		Log.i("com.lxd.activity", new StringBuilder().append(enabled).append(
				" : enabled").toString());

		// The switch state is set from the stored flag on every bind, because a recycled row
		// otherwise keeps the state of the device it last displayed.
		holder.switch_btn.setOnOff(info.getEnablemd());

		// A new listener replaces the old one on each bind, so a recycled row acts on the device
		// now at its position rather than the one it was created for.
		holder.switch_btn.setListener(new MySwitch.SwitchListener() {

			@Override
			public void on() {
				// The buttons are enabled before the request is sent, whether or not the request
				// later succeeds.
				setAlarmBtnEnabled();
				openOrcloseDeviceAlarm(Constant.OPEN_DEVICE_ALARM, cameraInfo.getSn(), info.getSn(),
						"1");
			}

			@Override
			public void off() {
				setAlarmBtnEnabled();
				openOrcloseDeviceAlarm(Constant.CLOSE_DEVICE_ALARM, cameraInfo.getSn(), info.getSn(),
						"1");
			}
		});

		return convertView;

	}

	private void setAlarmBtnEnabled() {
		btnFirst.setEnabled(true);
		btnSecond.setEnabled(true);
		btnFirst.setTextColor(ctx.getResources().getColor(R.color.white));
		btnSecond.setTextColor(ctx.getResources().getColor(R.color.white));
	}

	final class ViewHolder {
		private MySwitch switch_btn;
		private TextView tv_DeviceName;
	}

	/**
	 * 开启 关闭报警请求
	 */
	public void openOrcloseDeviceAlarm(final int enableMD, final String sn,
			final String subsn, String type) {
		// The message defaults to the open text and only CLOSE_DEVICE_ALARM switches it, so any
		// other enableMD value is shown as opening.
		String msg = ctx.getString(R.string.open_the_alarm);
		if (enableMD == Constant.CLOSE_DEVICE_ALARM) {
			msg = ctx.getString(R.string.close_the_alarm);
		}
		Helper.showLog("LinphoneService", msg);
		final ProgressDialog pd_openOrClose = new ProgressDialog(ctx);
		pd_openOrClose.setIndeterminate(false);
		pd_openOrClose.setMessage(msg);
		// The dialog is cancelable, so the user may close it early; the response handlers still
		// call dismiss on it, which then has no visible effect.
		pd_openOrClose.setCancelable(true);
		pd_openOrClose.show();

		String urlCamera = UrlManager.getHumanDetectionUrl(enableMD, sn, subsn, type,
				ctx);

		Helper.showLog("test", urlCamera);
		CloudHttpClient.get(urlCamera, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				NetData netData = JsonParse.getNetData(content);
				// Any codeid other than the success constant is reported as a failed setting and
				// changes nothing locally, even though the HTTP call itself succeeded.
				if (netData.getCodeid().equals(Constant.NET_CODEID_SUCCESS)) {
					Helper.showLog("BindDeviceListAdapter",
							" openOrcloseDeviceAlarm enableMD: " + enableMD);
					// For subsn "A1" and enableMD 1 the body is {"method":"enable_433_alarm",
					// "param":[{"dev":["A1"]}, 1]}. A full arm or disarm passes
					// "&subsn=A&subsn=B": BindDeviceList has told the camera already, and each
					// sub-device named is stored.
					if (!subsn.startsWith("&subsn=")) {
						SipIPUtil.sendSipMessage(ctx, cameraInfo.getSipPhone(),
								"{\"method\":\"enable_433_alarm\", \"param\":[{\"dev\":[\""
										+ subsn + "\"]}, " + enableMD + "]}");
					}

					AlarmDeviceInfoService service = new AlarmDeviceInfoService(
							ctx);
					// Splitting a single serial such as "A1" yields just that serial, so one row
					// is updated. A combined string gives one update call per part.
					for (String devSn : subsn.split("&subsn=")) {
						service.updateDevPirStatus(enableMD, sn, devSn);
					}
					// The database helper is closed right after the updates; each successful
					// response opens a new one.
					service.closeDB();
					// Only an entry whose serial equals subsn exactly is updated in memory, and
					// enableMD is stored as text, so 1 becomes "1".
					for (AlarmDeviceInfo device : subDevices) {
						if (device.getSn().equals(subsn)) {
							device.setEnablemd(String.valueOf(enableMD));
						}
					}

					pd_openOrClose.dismiss();
					Helper.showToast(ctx, ctx.getString(R.string.setting_success));
				} else {
					pd_openOrClose.dismiss();
					Helper.showToast(ctx, ctx.getString(R.string.setting_failed));
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// Network or HTTP errors only dismiss the dialog and show a toast; nothing here
				// moves the switch back.
				super.onFailure(error);
				pd_openOrClose.dismiss();
				Helper.showToast(ctx, ctx.getString(R.string.internet_error));
			}
		});
	}
}
