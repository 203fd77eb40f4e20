/*
 * Builds the request URLs for the web API as plain strings. Each public builder first calls
 * getAddressPrefix, which reloads the server prefix, the stored user name, password and token, and
 * the language code into static fields; the builder then appends a path and query parameters to
 * that prefix. Because those fields are overwritten on every call, a URL reflects the preferences
 * as they stand at that moment. Values are appended exactly as given, with no URL encoding.
 */
package com.rennemex.model;

import android.content.Context;

import com.rennemex.one.R;
import com.rennemex.utils.RennemexPreference;
import com.rennemex.utils.Helper;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.UserPreference;

public class UrlManager {
	/**
	 * Shared by all builders and refreshed by getAddressPrefix before each use; the class keeps no
	 * other state.
	 */
	private static String userName;
	private static String pwd;
	private static String token;
	private static String request_locale;
	public static String addressPrefix;

	/**
	 * Despite its name it returns nothing: it fills addressPrefix and the credential fields as a
	 * side effect, creating fresh preference objects each time. The stored "httpsWebIp" value
	 * wins; the default_httpswebip resource serves both as the lookup default and as the fallback
	 * when the lookup yields null.
	 */
	public static void getAddressPrefix(Context ctx) {

		UserPreference userPres = new UserPreference(ctx);
		RennemexPreference rennemexPres = new RennemexPreference(ctx);
		String default_webIp = ctx.getString(R.string.default_httpswebip);
		Helper.showLog("getAddressPrefix", " [ho] default_webIp: "
				+ default_webIp);
		String addStr = rennemexPres.getString("httpsWebIp",
				default_webIp);
		userName = userPres.getString("userName");
		pwd = userPres.getString("passWord");
		token = userPres.getString("token");
		request_locale = Mytool.getLanguageEnv();
		if (addStr != null) {
			addressPrefix = addStr;
			Helper.showLog("netWork",
					new StringBuilder().append(addressPrefix)
							.append(" addressPrefix  ").toString());
		} else {
			addressPrefix = ctx.getString(R.string.default_httpswebip);
		}

	}

	/**
	 * get the url of add alarm device
	 * 
	 * @param sn
	 * @param type
	 * @param ctx
	 * @return
	 */
	public static String addAlarmDeviceUrl(String sn, String type, Context ctx) {
		// Reload first so userName and pwd reflect the current preferences. Example: with prefix
		// P, user "u", password "p", sn "S" and type "2" the result is P +
		// "devctrl.action?cmd=1&username=u&passwd=p&sn=S&type=2".
		getAddressPrefix(ctx);

		String url = new StringBuilder()
				.append(addressPrefix)
				.append("devctrl.action?cmd=1&username=")
				.append(userName)
				.append("&passwd=")
				.append(pwd)
				.append("&sn=")
				.append(sn)
				.append("&type=")
				.append(type).toString();
		return url;
	}

	/**
	 * 获得服务器版本
	 * 
	 * @param version
	 *            需要检测的版本号
	 * @param ctx
	 * @return
	 */

	public static String getVersionUpdateUrl(String version, Context ctx) {
		getAddressPrefix(ctx);
		// Combines request_locale, set by getAddressPrefix, with the version passed in to form the
		// query.
		String url = new StringBuilder().append(addressPrefix)
				.append("/getversion.action?os=android&project=c01&language=")
				.append(request_locale).append("&v=").append(version)
				.toString();
		return url;
	}

	/**
	 * The userName and pwd parameters shadow the static fields, so the URL carries the values
	 * passed in, not the stored ones; only the prefix and request_locale come from preferences.
	 */
	public static String getLoginUrl(String userName, String pwd, Context ctx) {
		getAddressPrefix(ctx);

		String url = new StringBuilder().append(addressPrefix)
				.append("login.action?action=login&username=")
				.append(userName).append("&passwd=").append(pwd)
				.append("&ret=json&request_locale=").append(request_locale)
				.toString();
		return url;
	}

	/**
	 * 注册URL
	 * 
	 * @param uName
	 * @param uPwd
	 * @param rePwd
	 * @param email
	 * @param ctx
	 * @return
	 */
	public static String getRegisterUrl(String uName, String uPwd,
			String rePwd, String email, Context ctx) {
		getAddressPrefix(ctx);

		// nickName, question, answer and authCode are fixed literals, not caller input; only the
		// name, both passwords, the email and the locale vary.
		String url = new StringBuilder().append(addressPrefix)
				.append("reg/add.do?userName=").append(uName).append("&")
				.append("nickName=").append("camuser").append("&email=")
				.append(email).append("&passwd=").append(uPwd)
				.append("&rePasswd=").append(rePwd)
				.append("&question=").append("123456")
				.append("&").append("answer=123456&authCode=7891&os=android&ret=json&request_locale=")
				.append(request_locale).toString();
		return url;
	}

	/**
	 * 获得摄像头列表的url
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getCameraUrl(Context ctx) {
		getAddressPrefix(ctx);
		// Authenticates with the stored token rather than the password, as the rename, delete,
		// image, detection and notify builders also do.
		String url = new StringBuilder().append(addressPrefix)
				.append("bindSet.action?action=bindlist&userName=")
				.append(userName).append("&token=").append(token)
				.append("&ret=json").toString();
		return url;
	}

	/**
	 * 获取摄像头背景图地址
	 * 
	 * @param ctx
	 * @param camSn
	 * @return
	 */
	public static String getCameraBg(Context ctx, String camSn) {
		getAddressPrefix(ctx);
		String url = new StringBuilder().append(addressPrefix)
				.append("ipcamicon.action?userName=").append(userName)
				.append("&token=").append(token).append("&sn=").append(camSn)
				.toString();
		return url;
	}

	/**
	 * 获取重命名设备的url
	 * 
	 * @param sn
	 * @param subSn
	 * @param utf8Name
	 * @param ctx
	 * @param type
	 * 
	 * @return 需要使用的url地址
	 */
	public static String getRenameCameraUrl(String sn, String subSn,
			String utf8Name, Context ctx, String type) {
		getAddressPrefix(ctx);
		String url = new StringBuilder().append(addressPrefix)
				.append("dev_rename.action?username=").append(userName)
				.append("&token=").append(token).append("&sn=").append(sn)
				.append("&subsn=").append(subSn).append("&newName=")
				.append(utf8Name).append("&type=").append(type).toString();
		return url;
	}

	/**
	 * 删除摄像头
	 * 
	 * @param sn
	 * @param type
	 * @param ctx
	 * 
	 * @return
	 */
	public static String getDelCameraUrl(String sn, String type, Context ctx) {
		getAddressPrefix(ctx);
		String url = new StringBuilder().append(addressPrefix)
				.append("bindSet.action?action=del&userName=")
				.append(userName).append("&token=").append(token)
				.append("&sn=").append(sn).append("&type=").append(type)
				.toString();
		return url;
	}

	/**
	 * 删除子设备
	 * 
	 * @param sn
	 * @param subsn
	 * @param type
	 * @param ctx
	 * @return
	 */
	public static String getDelSubDeviceUrl(String sn, String subsn,
			String type, Context ctx) {
		getAddressPrefix(ctx);
		String url = new StringBuilder().append(addressPrefix)
				.append("bindSet.action?action=del&userName=")
				.append(userName).append("&token=").append(token)
				.append("&sn=").append(sn).append("&subsn=").append(subsn)
				.append("&type=").append(type).toString();
		// Logs only the two serial numbers, not the credentials.
		Helper.showLog("md5", "del sub device sn=" + sn + " subsn=" + subsn);
		return url;
	}

	/**
	 * 提交意见
	 * 
	 * @param msg
	 * @param ctx
	 * @return
	 */
	public static String getSentFeedBackUrl(String msg, Context ctx) {
		getAddressPrefix(ctx);
		String url = new StringBuilder().append(addressPrefix)
				.append("suggest.action?msg=").append(msg)
				.append("&username=").append(userName).append("&os=android")
				.toString();
		return url;
	}

	/**
	 * 修改密码
	 * 
	 * @param oldPwd
	 * @param newPwd
	 * @param ctx
	 * @return
	 */
	public static String getUpdateUrl(String oldPwd, String newPwd, Context ctx) {
		getAddressPrefix(ctx);
		String url = new StringBuilder().append(addressPrefix)
				.append("passwd.action?username=").append(userName)
				.append("&passwd=").append(oldPwd).append("&newpasswd=")
				.append(newPwd).toString();
		return url;
	}

	/**
	 * 获取用户信息
	 * 
	 * @param userName
	 * @param passWd
	 * @param ctx
	 * @return
	 */
	public static String getUserInfo(String userName, String passWd, Context ctx) {
		getAddressPrefix(ctx);
		// As in getLoginUrl, the parameters shadow the static fields; the URL has the same shape
		// as getUpdateUrl but without newpasswd.
		String url = new StringBuilder().append(addressPrefix)
				.append("passwd.action?username=").append(userName)
				.append("&passwd=").append(passWd).toString();
		return url;
	}

	/**
	 * 检测版本更新
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getCheckupdateUrl(Context ctx) {
		getAddressPrefix(ctx);
		// Carries only os=android, with no version or language, unlike getVersionUpdateUrl.
		String url = new StringBuilder().append(addressPrefix)
				.append("getversion.action?os=android").toString();
		return url;
	}

	/**
	 * 获取报警信息用id
	 * 
	 * @param ctx
	 * @param alarmId
	 * @return
	 */
	public static String getAlarmInfoById(Context ctx, String alarmId) {
		getAddressPrefix(ctx);
		// Sends the stored password rather than the token.
		String url = new StringBuilder().append(addressPrefix)
				.append("getalarm.action?username=").append(userName)
				.append("&passwd=").append(pwd).append("&id=").append(alarmId)
				.toString();
		return url;
	}

	/**
	 * @param sn
	 * @param file
	 * @param ctx
	 * @return 获取图片
	 */
	public static String getLoaderImage(String sn, String file, Context ctx) {
		getAddressPrefix(ctx);
		String url = new StringBuilder().append(addressPrefix)
				.append("picdown.action?sn=").append(sn).append("&file=")
				.append(file).append("&username=").append(userName)
				.append("&token=").append(token).toString();
		return url;
	}

	/**
	 * 开启或关闭移动侦测
	 * 
	 * @param enableMD
	 *            0:关闭运动侦测, 1:打开运动侦测
	 * @param sn
	 * @param subsn
	 * @param type
	 * @param ctx
	 * @return
	 */
	public static String getHumanDetectionUrl(int enableMD, String sn, String subsn,
			String type, Context ctx) {
		getAddressPrefix(ctx);
		// enableMD is appended as a number with no range check, so any int reaches the URL.
		String url = new StringBuilder().append(addressPrefix)
				.append("devctrl.action?enablemd=").append(enableMD)
				.append("&username=").append(userName).append("&token=")
				.append(token).append("&sn=").append(sn).append("&subsn=")
				.append(subsn).append("&type=").append(type).toString();
		return url;
	}

	/**
	 * 撤防　布防
	 * 
	 * @param enableMD
	 *            true 时 enablemd=1，false 时 enablemd=0
	 * @param sn
	 * @param subsn
	 * @param type
	 * @param ctx
	 * @return
	 */
	public static String openOrcloseAllArming(boolean enableMD, String sn,
			String subsn, String type, Context ctx) {
		getAddressPrefix(ctx);
		// Maps the flag to the query value: true gives enablemd=1, false gives enablemd=0; the
		// rest of the URL matches getHumanDetectionUrl.
		int enableMDstatus = 0;
		if (enableMD)
			enableMDstatus = 1;
		String url = new StringBuilder().append(addressPrefix)
				.append("devctrl.action?enablemd=").append(enableMDstatus)
				.append("&username=").append(userName).append("&token=")
				.append(token).append("&sn=").append(sn).append("&subsn=")
				.append(subsn).append("&type=").append(type).toString();
		return url;
	}

	/**
	 * 找回密码
	 * 
	 * @param account
	 * @param ctx
	 * @return
	 */
	public static String getFindPassWord(String account, Context ctx) {
		getAddressPrefix(ctx);

		// Takes the account name from the argument; no stored credential is sent.
		String url = new StringBuilder().append(addressPrefix)
				.append("account/getpassword.action?username=").append(account)
				.append("&request_locale=").append(request_locale).toString();
		return url;
	}
	
	public static String getNotify(Context ctx){
		getAddressPrefix(ctx);
		// Asks for JSON output with ret=json, as the login, register and camera-list URLs do.
		String url = new StringBuilder().append(addressPrefix)
				.append("getnotify.action?username=").append(userName)
				.append("&token=").append(token).append("&ret=json")
				.toString();
		return url;
	}
}
