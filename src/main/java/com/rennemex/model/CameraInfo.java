/*
 * Describes one camera of a user as a Serializable bean, including its online state,
 * motion-detection flag, firmware versions, update link, upgrade status and the alarm devices
 * attached to it. Some setters take raw numeric or text values and convert them: integer flags
 * become booleans and the motion-detection flag is parsed from text. The attached devices live in
 * a list of AlarmDeviceInfo that starts empty.
 */
package com.rennemex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraInfo implements Serializable {
	/**
	 * Key strings paired with the fields; none of them is read inside this class.
	 */
	public static final String ID = "_id";
	public static final String SN = "sn";
	public static final String SIP_PHONE = "sip";
	public static final String NICKNAME = "nickname";
	public static final String ISONLINE = "isonline";
	public static final String ENABLEMD = "enablemd";
	public static final String NEW_VERSION = "new";
	public static final String OLD_VERSION = "old";
	public static final String TYPE_ID = "typeid";
	public static final String UPDATE = "isUpdate";
	public static final String UPGRADESTATUS = "upgradeStatus";
	public static final String UPDATEURL = "url";
	public static final String VERSION = "version";
	public static final String DEVICES = "devices";
	public static final String USERNAME = "userName";
	private int _id;
	private String sn;
	private String sipPhone;
	private String nickName;
	private boolean isonline;
	private int enablemd;
	private boolean update;
	private String newVersion;
	private String oldVersion;
	private String updateUrl;
	private int upgradeStatus;
	private String typeid;
	private String userName;
	/**
	 * Starts as an empty list so a bean built by the no-arg constructor can be added to at once;
	 * the full constructor and setAlarmDeviceInfos replace it with the caller's list, which may be
	 * null.
	 */
	private ArrayList<AlarmDeviceInfo> alarmDeviceInfos = new ArrayList<AlarmDeviceInfo>();

	public CameraInfo() {
	}

	public CameraInfo(int _id, String sn, String sipPhone, String nickName,
			boolean isonline, int enablemd, boolean update, String newVersion,
			String oldVersion, String updateUrl, int upgradeStatus,
			String typeid, String userName,
			ArrayList<AlarmDeviceInfo> alarmDeviceInfos) {
		super();
		this._id = _id;
		this.sn = sn;
		this.sipPhone = sipPhone;
		this.nickName = nickName;
		this.isonline = isonline;
		this.enablemd = enablemd;
		this.update = update;
		this.newVersion = newVersion;
		this.oldVersion = oldVersion;
		this.updateUrl = updateUrl;
		this.upgradeStatus = upgradeStatus;
		this.typeid = typeid;
		this.userName = userName;
		this.alarmDeviceInfos = alarmDeviceInfos;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getSipPhone() {
		return sipPhone;
	}

	public void setSipPhone(String sipPhone) {
		this.sipPhone = sipPhone;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public boolean isIsonline() {
		return isonline;
	}

	/**
	 * Only 1 maps to true; 0, 2 or -1 all give false.
	 */
	public void setIsonline(int isonline) {
		boolean isOnline = false;
		if (isonline == 1)
			isOnline = true;
		this.isonline = isOnline;
	}

	public int getEnablemd() {
		return enablemd;
	}

	/**
	 * Parsed with Integer.parseInt: "1" gives 1, while null or "on" throws NumberFormatException
	 * and keeps the old value.
	 */
	public void setEnablemd(String enablemd) {
		this.enablemd = Integer.parseInt(enablemd);
	}

	public boolean isUpdate() {
		return update;
	}

	/**
	 * Same mapping as setIsonline: only 1 means an update is needed, any other number clears the
	 * flag.
	 */
	public void setUpdate(int upgrade) {
		boolean need_upgrade = false;
		if (upgrade == 1)
			need_upgrade = true;
		this.update = need_upgrade;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public String getOldVersion() {
		return oldVersion;
	}

	public void setOldVersion(String oldVersion) {
		this.oldVersion = oldVersion;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public int getUpgradeStatus() {
		return upgradeStatus;
	}

	public void setUpgradeStatus(int upgradeStatus) {
		this.upgradeStatus = upgradeStatus;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this camera's devices.
	 */
	public ArrayList<AlarmDeviceInfo> getAlarmDeviceInfos() {
		return alarmDeviceInfos;
	}

	public void setAlarmDeviceInfos(
			ArrayList<AlarmDeviceInfo> alarmDeviceInfos) {
		this.alarmDeviceInfos = alarmDeviceInfos;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Prints each attached AlarmDeviceInfo through its own toString; the update flag is not
	 * included.
	 */
	@Override
	public String toString() {
		return "CameraInfo [_id=" + _id + ", sn=" + sn + ", sipPhone="
				+ sipPhone + ", nickName=" + nickName + ", isonline="
				+ isonline + ", enablemd=" + enablemd + ", newVersion="
				+ newVersion + ", oldVersion=" + oldVersion + ", updateUrl="
				+ updateUrl + ", upgradeStatus=" + upgradeStatus + ", typeid="
				+ typeid + ", userName=" + userName + ", alarmDeviceInfos="
				+ alarmDeviceInfos + "]";
	}

}
