/*
 * String result codes for network requests: "0" marks success, and each other value names a
 * failure case.
 */
package com.brivaro.http_utils;

public final class Const {
	public static final String NETDATA_SUCCESS = "0";
	public static final String E_NODATA = "E_NODATA";	// 没网络
	public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR"; // 请求失败，请稍后重试
	public static final String NOTEXIST_USERNAME = "NOTEXIST_USERNAME"; // 此用户名不存在
}
