/*
 * Turns JSON response strings into the app's model objects: version checks, status replies, server
 * parameters, camera lists with sub-devices, and alarm records. Each method fills its result
 * inside a try block; on a parse failure it prints the stack trace and returns what was filled so
 * far. The exceptions are getServParam and getVersionUpdateData, which return null instead.
 * getAlarmInfos also queries a local device store through CameraInfoService so that it keeps only
 * alarms for known devices.
 */
package com.rennemex.utils;

import android.content.Context;

import com.rennemex.config.Constant;
import com.rennemex.dbhelp.CameraInfoService;
import com.rennemex.model.AlarmDeviceInfo;
import com.rennemex.model.AlarmInfo;
import com.rennemex.model.CameraInfo;
import com.rennemex.model.NetData;
import com.rennemex.model.ServParam;
import com.rennemex.model.UpdateInfo;
import com.rennemex.model.VersionUpdate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {
	private static final String TAG = "JsonParse";

	/**
	 * 服务端检测最新版本信息
	 * 
	 * @param content
	 */
	public static VersionUpdate getVersionUpdateData(String content) {
		// Stays null if the JSON is malformed. The catch covers only JSONException, so codeid and
		// update must hold integer text.
		VersionUpdate dto = null;
		try {
			JSONObject verUpdateJson = new JSONObject(content);

			String message = verUpdateJson.optString("message");
			int codeid = Integer.parseInt(verUpdateJson
					.optString("codeid"));
			int update = Integer.parseInt(verUpdateJson
					.optString("update"));
			String url = null;
			String version = null;

			// url and version are read only when update is 0; for any other value they stay null
			// in the result.
			if (update == 0) {
				url = verUpdateJson.optString("url"); // 最新版本下载链接
				version = verUpdateJson.optString("version"); // 版本号
			}

			dto = new VersionUpdate(message, codeid, update, url, version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dto;
	}

	/**
	 * message and codeid are required, while count and email fall back to empty strings. If a
	 * required key is missing, the fields set before it are kept.
	 */
	public static NetData getNetData1(String jsonStr) {
		NetData data = new NetData();
		try {
			JSONObject jsobj = new JSONObject(jsonStr);
			data.setMessage(jsobj.getString("message"));
			data.setCodeid(jsobj.getString("codeid"));
			data.setCount(jsobj.optString("count"));
			data.setuEmail(jsobj.optString("email")); // 如果获取不到email值给一个空值
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Compares dotted versions part by part from the left, and the first differing part decides.
	 * For example, old "1.2.9" and new "1.3" give true at the second part (2 < 3), old "1.4" and
	 * new "1.3.5" give false, and equal versions give false. Only as many parts as newVersion has
	 * are compared, each as an int.
	 */
	public static boolean isNewerVersion(String oldVersion, String newVersion) {

		String[] oldStr = oldVersion.split("\\."); // 旧版本
		String[] newStr = newVersion.split("\\."); // 当前版本

		boolean isNewVersion = false; // 初设为不更新
		for (int i = 0; i < newStr.length; i++) {

			int oldPart = Integer.parseInt(oldStr[i]);
			int newPart = Integer.parseInt(newStr[i]);

			if (oldPart < newPart) {
				isNewVersion = true; // 版本号增大后，更新版本
				break;
			} else if (oldPart > newPart) {
				break;
			}
		}

		return isNewVersion;
	}

	/**
	 * Builds one CameraInfo per entry of the devices array. sn, sip, enablemd and typeid are
	 * required; nickname, version and sub are optional.
	 */
	public static ArrayList<CameraInfo> getCameraDevice(String jsonString) {
		ArrayList<CameraInfo> list = new ArrayList<CameraInfo>();

		try {
			JSONObject jsobj = new JSONObject(jsonString);
			JSONArray devicesArr = jsobj.getJSONArray("devices");
			for (int i = 0; i < devicesArr.length(); i++) {
				JSONObject deviceJson = devicesArr
						.getJSONObject(i);
				CameraInfo camera = new CameraInfo();
				String camSn = deviceJson.getString("sn");
				camera.setSn(camSn);
				String camNickName = deviceJson.optString("nickname");
				// An absent or empty nickname falls back to the serial number.
				if (camNickName.isEmpty()) {
					camNickName = camSn;
				}
				camera.setNickName(camNickName);
				camera.setSipPhone(deviceJson.getString("sip"));
				// Defaults are offline, no update and NOT_NEED_UPDATE; these are overwritten only
				// when a version object is present.
				camera.setIsonline(0);
				camera.setUpdate(0);
				camera.setEnablemd(deviceJson.getString("enablemd"));
				camera.setTypeid(deviceJson.getString("typeid"));
				camera.setUpgradeStatus(Constant.NOT_NEED_UPDATE);

				JSONObject versionJson = deviceJson.optJSONObject("version");
				if (versionJson != null) {
					int update = Integer.parseInt(versionJson.getString("update"));
					String new_version = versionJson.getString("new");
					String old_version = versionJson.getString("old");
					camera.setUpdate(update);
					camera.setNewVersion(new_version);
					camera.setOldVersion(old_version);
					camera.setUpdateUrl(versionJson.getString("url"));
					// update 1 forces NEED_MANDATORY_UPGRADE. Otherwise, differing strings such as
					// new "2.1" and old "2.0" give NEED_UPDATE, and equal strings keep
					// NOT_NEED_UPDATE. The versions are compared only for equality, not ordered.
					int upgradeStatus = Constant.NOT_NEED_UPDATE;
					if (update == 1) {
						upgradeStatus = Constant.NEED_MANDATORY_UPGRADE;
					} else if (!new_version.equals(old_version)) {
						upgradeStatus = Constant.NEED_UPDATE;
					}
					camera.setUpgradeStatus(upgradeStatus);
				}
				// Sub-devices use the same nickname fallback and are attached only when sub holds
				// an array.
				JSONArray subArrs = deviceJson.optJSONArray("sub");
				if (subArrs != null) {
					ArrayList<AlarmDeviceInfo> alarmDeviceInfos = new ArrayList<AlarmDeviceInfo>();
					for (int j = 0; j < subArrs.length(); j++) {
						AlarmDeviceInfo deviceInfo = new AlarmDeviceInfo();
						JSONObject subJson = subArrs.getJSONObject(j);
						deviceInfo.setEnablemd(subJson.getString("enablemd"));
						deviceInfo.setTypeid(subJson.getString("typeid"));
						String sn = subJson.getString("sn");
						String nickname = subJson.optString("nickname");
						if (nickname.isEmpty()) {
							nickname = sn;
						}
						deviceInfo.setSn(sn);
						deviceInfo.setNickName(nickname);
						alarmDeviceInfos.add(deviceInfo);
					}

					camera.setAlarmDeviceInfos(alarmDeviceInfos);
				}
				list.add(camera);

				Helper.showLog(TAG, " getCameraDevice camera.toString : "
						+ camera.toString());
			}
			return list;
		} catch (Exception e) {
			// Any exception ends the loop, but the cameras already added are still returned.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Like getNetData1, but also reads token and keeps ServParam as a string. token, email and
	 * ServParam default to empty strings.
	 */
	public static NetData getNetData(String jsonStr) {
		NetData data = new NetData();
		try {
			JSONObject jsobj = new JSONObject(jsonStr);
			data.setMessage(jsobj.getString("message"));
			data.setToken(jsobj.optString("token")); // 如果获取不到token值给一个空值
			data.setCodeid(jsobj.getString("codeid"));
			data.setuEmail(jsobj.optString("email")); // 如果获取不到email值给一个空值
			data.setServParam(jsobj.optString("ServParam"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * SipIp is optional and every other key is required; a missing one yields null rather than a
	 * partly filled object.
	 */
	public static ServParam getServParam(String jsonStr) {
		ServParam param = new ServParam();

		try {
			JSONObject jsobj = new JSONObject(jsonStr);
			param.setSipIp(jsobj.optString("SipIp"));
			param.setStunIp(jsobj.getString("StunIp"));
			param.setSipPort(jsobj.getString("SipPort"));
			param.setSipSSLPort(jsobj.getString("SipSSLPort"));
			param.setWebIp(jsobj.getString("WebIp"));
			param.setWebHttpPort(jsobj.getString("WebHttpPort"));
			param.setWebHttpsPort(jsobj.getString("WebHttpsPort"));
			param.setStunPort(jsobj.getString("StunPort"));
		} catch (JSONException e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}

	/**
	 * The version is read from the text key.
	 */
	public static UpdateInfo getCheckData(String jsonStr) {
		UpdateInfo data = new UpdateInfo();
		try {
			JSONObject jsobj = new JSONObject(jsonStr);
			data.setMessage(jsobj.getString("message"));
			data.setCodeid(jsobj.getString("codeid"));
			data.setUrl(jsobj.getString("url"));
			data.setVersion(jsobj.getString("text"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}

	public static AlarmInfo getAlarmPicIds(String jsonStr) {
		AlarmInfo alarmInfo = new AlarmInfo();
		try {
			JSONObject obj = new JSONObject(jsonStr);
			alarmInfo.setAlarmType(obj.getString("type"));
			alarmInfo.setAlarmPicId(obj.getString("pic"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return alarmInfo;
	}

	public static AlarmInfo getAlarmInfo(String jsonStr) {
		AlarmInfo alarmInfo = new AlarmInfo();
		try {
			JSONObject obj = new JSONObject(jsonStr);
			alarmInfo.setAlarmId(obj.getString("id"));
			alarmInfo.setIpcamSn(obj.getString("sn"));
			alarmInfo.setSubSn(obj.optString("subsn"));
			alarmInfo.setAlarmTime(obj.getString("time"));
			alarmInfo.setAlarmType(obj.getString("type"));
			alarmInfo.setAlarmStatus(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return alarmInfo;
	}

	/**
	 * Only alarms whose sn matches a device stored for userName are kept; the others are skipped
	 * silently.
	 */
	public static ArrayList<AlarmInfo> getAlarmInfos(String jsonStr, Context ctx,
			String userName) {
		ArrayList<AlarmInfo> alarmInfos = null;
		CameraInfoService service = new CameraInfoService(ctx);
		try {
			alarmInfos = new ArrayList<AlarmInfo>();
			JSONObject obj = new JSONObject(jsonStr);
			JSONArray jsonArray = obj.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				String devtype = jb.getString("devtype");
				String devSn = jb.getString("sn");
				CameraInfo info = service.queryBydevSn(devSn, userName);
				if (info != null) {
					AlarmInfo alarmInfo = new AlarmInfo();
					alarmInfo.setAlarmId(jb.getString("id"));
					// time arrives in seconds and is scaled to milliseconds before formatting, so
					// "1500000000" becomes 1500000000000.
					long time = Long.parseLong(jb.getString("time")) * 1000l;

					alarmInfo.setAlarmTime(DateHelper.getAlarmPicTime(time + ""));

					alarmInfo.setIpcamSn(devSn);
					alarmInfo.setAlarmType(jb.getString("type"));
					alarmInfo.setAlarmStatus(0);
					alarmInfo.setDevType(devtype);
					// Type "0" joins its picurl array with commas, so [a, b] gives "a,b" and an
					// empty array gives an empty string. Type "1" stores the sub-device serial
					// instead, and other types get neither.
					if (devtype.equals("0")) {
						StringBuffer stringBuffer = new StringBuffer();
						JSONArray picArray = jb.getJSONArray("picurl");
						if (picArray.length() > 0) {
							stringBuffer.append(picArray.getString(0));
							for (int j = 1; j < picArray.length(); j++) {
								String url = picArray.getString(j);
								stringBuffer.append(",");
								stringBuffer.append(url);
							}
						}
						System.out.println(stringBuffer.toString());
						alarmInfo.setAlarmPicId(stringBuffer.toString());
					} else if (devtype.equals("1")) {
						alarmInfo.setSubSn(jb.optString("subsn"));
					}
					alarmInfos.add(alarmInfo);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so the database is released even when parsing stops early.
			service.closeDB();
		}
		return alarmInfos;
	}

}
