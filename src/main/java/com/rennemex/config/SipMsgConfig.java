package com.rennemex.config;

/**
 * sip消息配置类
 * 
 */
public class SipMsgConfig {
	/** 方法 */
	public static final String METHOD = "method";
	/** 参数 */
	public static final String PARAM = "param";
	/** sn */
	public static final String DEVSN = "devsn";
	/**------------------------- 方法类型定义----------------------------- */
	/** 下载文件 */
	public static final String DOWNLOAD = "download";
	/** 下载进度 */
	public static final String DLPROGRESS = "dlprogress";
	/**  ping命令 */
	public static final String PING = "ping";
	
	/**------------------------- 方法参数定义----------------------------- */
	/** 设备信息不在线 */
	public static final int DEVICE_INFO_NOT_ONLINE = 0;
	/** 设备信息在线 */
	public static final int DEVICE_INFO_ONLINE = 1;
	/** 下载成功 */
	public static final int DOWNLOAD_SUCCESS = 0;
	/** 下载中 */
    public static final int DOWNLOADING = 1; 
    /** 下载失败 */
    public static final int DOWNLOAD_FAILED = 2;
	/** 没有找到sdcard */
    public static final int NOT_FOUND_SDCARD = 3;
	/** sdcard 空间不足*/
    public static final int SDCARD_SPACE = 4;
	
}
