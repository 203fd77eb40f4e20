/*
 * Serializable bean for a sub-device of a camera: serial number, motion-detection flag, type id
 * and nickname, all held as Strings with no parsing.
 */
package com.rennemex.model;

import java.io.Serializable;

public class SubDevice implements Serializable {
	private String subDeviceSn;
	/**
	 * Kept as text, unlike the int enablemd of AlarmDeviceInfo, so no conversion and no
	 * NumberFormatException happen here.
	 */
	private String subEnablemd;
	private String subTypeid;
	private String subNickname;

	public SubDevice(String subDeviceSn, String subEnablemd, String subTypeid,
			String subNickname) {
		super();
		this.subDeviceSn = subDeviceSn;
		this.subEnablemd = subEnablemd;
		this.subTypeid = subTypeid;
		this.subNickname = subNickname;
	}

	public SubDevice() {
		super();
	}

	public String getSubDeviceSn() {
		return subDeviceSn;
	}

	public void setSubDeviceSn(String subDeviceSn) {
		this.subDeviceSn = subDeviceSn;
	}

	public String getSubEnablemd() {
		return subEnablemd;
	}

	public void setSubEnablemd(String subEnablemd) {
		this.subEnablemd = subEnablemd;
	}

	public String getSubTypeid() {
		return subTypeid;
	}

	public void setSubTypeid(String subTypeid) {
		this.subTypeid = subTypeid;
	}

	public String getSubNickname() {
		return subNickname;
	}

	public void setSubNickname(String subNickname) {
		this.subNickname = subNickname;
	}

	/**
	 * The output leaves out subNickname.
	 */
	@Override
	public String toString() {
		return "SubDevice [subDeviceSn=" + subDeviceSn + ", subEnablemd="
				+ subEnablemd + ", subTypeid=" + subTypeid + "]";
	}

}
