/*
 * Holds one alarm device record as a Serializable bean: a numeric row id, serial numbers of the
 * device and its camera, a nickname, a type id and a motion-detection flag. Values come in through
 * the full constructor or the setters and go out through the getters.
 */
package com.rennemex.model;

import java.io.Serializable;

public class AlarmDeviceInfo implements Serializable {
	
	/**
	 * Key strings kept beside the fields; SUB and VERSION have no matching field, and no method
	 * here reads any of them.
	 */
	public static final String ID = "_id";
	public static final String SN = "sn";	
	public static final String NICKNAME = "nickname";	
	public static final String ENABLEMD = "enablemd";	
	public static final String TYPE_ID = "typeid";	
	public static final String CAMSN = "camSn";
	public static final String SUB = "sub";
	public static final String VERSION = "version";
	private int _id;	
	private String sn;
	private String nickName;
	private int enablemd;
	private String typeid;
	private String camSn;
	
	public AlarmDeviceInfo() {
		
	}

	public AlarmDeviceInfo(int _id, String sn, String nickName, int enablemd,
			String typeid, String camSn) {
		super();
		this._id = _id;
		this.sn = sn;
		this.nickName = nickName;
		this.enablemd = enablemd;
		this.typeid = typeid;
		this.camSn = camSn;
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


	public String getNickName() {
		return nickName;
	}


	public void setNickName(String nickName) {
		this.nickName = nickName;
	}


	public int getEnablemd() {
		return enablemd;
	}


	/**
	 * Takes text, not an int: Integer.parseInt turns "1" into 1 and throws NumberFormatException
	 * on null or non-numeric input, leaving the old value in place.
	 */
	public void setEnablemd(String enablemd) {
		this.enablemd = Integer.parseInt(enablemd);
	}


	public String getTypeid() {
		return typeid;
	}


	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}


	public String getCamSn() {
		return camSn;
	}


	public void setCamSn(String camSn) {
		this.camSn = camSn;
	}


	@Override
	public String toString() {
		return "AlarmDeviceInfo [_id=" + _id + ", sn=" + sn + ", nickName="
				+ nickName + ", enablemd=" + enablemd + ", typeid=" + typeid
				+ ", camSn=" + camSn + "]";
	}

	
}
