/*
 * Carries one alarm event as a Serializable bean: ids, the camera and sub-device serial numbers
 * and nicknames, the alarm time, status, type, device type, picture id and alert text. Every value
 * except alarmStatus is kept as a String exactly as received, with no parsing or checks.
 */
package com.rennemex.model;

import java.io.Serializable;

public class AlarmInfo implements Serializable {
	private String id;
	private String alarmId;
	private String ipcamSn;
	private String ipcamNickName;
	private String subSn;
	private String subNickName;
	private String alarmTime;
	private String alert;
	private int alarmStatus;
	private String alarmType;

	public AlarmInfo() {

	}

	/**
	 * Declared after the no-arg constructor but set by the full constructor just like the fields
	 * above.
	 */
	private String devType;
	private String alarmPicId;

	/**
	 * Parameter order differs from field order: subNickName comes before subSn, so a positional
	 * caller that swaps them stores each value in the other field. alert is not a parameter and
	 * stays null until setAlert is called.
	 */
	public AlarmInfo(String id, String alarmId, String ipcamSn,
			String ipcamNickName, String subNickName, String subSn,
			String alarmTime, int alarmStatus, String alarmType,
			String devType, String alarmPicId) {
		super();
		this.id = id;
		this.alarmId = alarmId;
		this.ipcamSn = ipcamSn;
		this.ipcamNickName = ipcamNickName;
		this.subSn = subSn;
		this.subNickName = subNickName;
		this.alarmTime = alarmTime;
		this.alarmStatus = alarmStatus;
		this.alarmType = alarmType;
		this.devType = devType;
		this.alarmPicId = alarmPicId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getIpcamSn() {
		return ipcamSn;
	}

	public void setIpcamSn(String ipcamSn) {
		this.ipcamSn = ipcamSn;
	}

	public String getSubSn() {
		return subSn;
	}

	public void setSubSn(String subSn) {
		this.subSn = subSn;
	}

	public String getIpcamNickName() {
		return ipcamNickName;
	}

	public void setIpcamNickName(String ipcamNickName) {
		this.ipcamNickName = ipcamNickName;
	}

	public String getSubNickName() {
		return subNickName;
	}

	public void setSubNickName(String subNickName) {
		this.subNickName = subNickName;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public int getAlarmStatus() {
		return alarmStatus;
	}

	/**
	 * Stored as given; no range is checked.
	 */
	public void setAlarmStatus(int alarmStatus) {
		this.alarmStatus = alarmStatus;
	}

	public String getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getAlarmPicId() {
		return alarmPicId;
	}

	public void setAlarmPicId(String alarmPicId) {
		this.alarmPicId = alarmPicId;
	}

	/**
	 * Lists every field except alert.
	 */
	@Override
	public String toString() {
		return "AlarmInfo [id=" + id + ", alarmId=" + alarmId + ", ipcamSn="
				+ ipcamSn + ", ipcamNickName=" + ipcamNickName + ", subSn="
				+ subSn + ", subNickName=" + subNickName + ", alarmTime="
				+ alarmTime + ", alarmStatus=" + alarmStatus + ", devType="
				+ devType + ", alarmType=" + alarmType + ", alarmPicId="
				+ alarmPicId + "]";
	}

}
