/*
 * Holds shared constants and static helpers that build SIP addresses, a mute command, web page
 * URLs and local storage paths for a user's camera files. The storage helpers go through
 * getCamPath, which yields <root>ecam/<userName>/ and creates it when missing. The per-camera
 * helpers look up the camera's nickname by serial, rename its folder when a new nickname differs,
 * then append a subfolder such as Capture, cameraPicture or Notify. Preferences are read anew on
 * each call.
 */
package com.rennemex.utility;

import android.content.Context;
import android.os.Handler;

import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utils.DateHelper;
import com.rennemex.utils.RennemexPreference;
import com.rennemex.utils.Helper;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.UserPreference;

import java.io.File;
import java.util.Date;

public class Sysconfig {
	/**
	 * SENT_SUCCESS and HANDLER_FAILED share the value 1, so a code from one pair must not be
	 * checked against the other.
	 */
	public static final int SENT_SUCCESS = 1;
	public static final int SENT_FAILED = 2;
	public static final int HANDLER_SUCCESS = 0;
	public static final int HANDLER_FAILED = 1;
	// sharedPreferences
	public static String SHAREPRE_TABLE_NAME = "userinfo";
	public static String SHAREPRE_LOGIN_NAME = "loginName";
	public static String SHAREPRE_LOGIN_EMAIL = "loginName";
	
	// links
	public static String SINA_WEI_BO = "http://e.weibo.com/u/0000000000";
	public static String BRIVARO_OFFICIAL_WEBSITE = "http://www.vendor.example/";
	public static String SERVICE_HOTLINE = "000-000-0000";
	
	// sip handler
	public static Handler mhandler = new Handler();
	
	/**setmusespkParam
	 * @param ctx
	 * @param camSn
	 * @return
	 */
	public static String[] getMuteSpk(Context ctx,String camSn){
		// Index 0 is the user's address and index 1 the camera's, both on the stored SipIp host;
		// for user "bob", camera "C1" and host "h" the result is {"sip:bob@h", "sip:C1@h"}.
		String[] muteSpkNames = new String[2];
		UserPreference userPres = new UserPreference(ctx);
		RennemexPreference rennemexPres = new RennemexPreference(ctx);
		muteSpkNames[0] = "sip:"+userPres.getString("userName")+"@"+rennemexPres.getString("SipIp");
		muteSpkNames[1] = "sip:"+camSn+"@"+rennemexPres.getString("SipIp");
		System.out.println("muteSpkNames[0]: "+muteSpkNames[0]+" muteSpkNames[1]: "+muteSpkNames[1]);
		return muteSpkNames;
	}
	/**get mute spk content
	 * @param opeOrClsSpk
	 * @param opeOrClsMic
	 * @return
	 */
	public static String getMuteSpkContent(int opeOrClsSpk,int opeOrClsMic){
		// The speaker flag is the first param and the mic flag the second; for (1, 0) the body
		// holds <param>1</param><param>0</param> under set_mute.
		return "<cloudcam><method>set_mute</method><param_list><param>"+opeOrClsSpk+"</param><param>"+opeOrClsMic+"</param></param_list></cloudcam>";
	}
	public static String getSipDomain(Context ctx){
		RennemexPreference rennemexPres = new RennemexPreference(ctx);
		// The default_SipIp preference is read first and passed as the second argument when SipIp
		// is read.
		String default_sipIp = rennemexPres.getString("default_SipIp");
		return rennemexPres.getString("SipIp",default_sipIp);
	}
	
	/***   Https
	 */
	public static String getRegisterHtml(Context ctx){
		String request_locale = Mytool.getLanguageEnv();
		String default_WebIp = ctx.getString(R.string.default_httpswebip);
		// The resource base is joined with no separator, so it has to end with a slash. The
		// layouts differ: reg/<locale>/input.html here, <locale>/policy.html for terms, and
		// account/<locale>/forgetpwd.html for password reset.
		String register = default_WebIp+"reg"+"/"+request_locale+"/"+"input.html";
		return register;
	}
	public static String getTermsofServiceHtml(Context ctx){
		String request_locale = Mytool.getLanguageEnv();
		String default_WebIp = ctx.getString(R.string.default_httpswebip);
		String termsofService = default_WebIp+request_locale+"/"+"policy.html";
		return termsofService;
	}
	public static String getFindPwdHtml(Context ctx){
		String default_WebIp = ctx.getString(R.string.default_httpswebip);
		String request_locale = Mytool.getLanguageEnv();
		String findPwd = default_WebIp+"account"+"/"+request_locale+"/"+"forgetpwd.html";
		return findPwd;
	}
	public static String getCamPath(Context ctx) {
		UserPreference preference = new UserPreference(ctx);
		String rootPath = FileHelper.getRootFilePath();
		String userName = preference.getString("userName");
		String camPicPath = rootPath+"ecam"+File.separator+userName + File.separator;
		boolean filePath = FileHelper.fileIsExist(camPicPath);
		// The directory is created on demand, and null is returned only when it is missing and
		// createDirectory fails.
		if(!filePath && !FileHelper.createDirectory(camPicPath))
			camPicPath = null;
		
		return camPicPath;
	}
	
	public static String getUserLocalPath(Context ctx,String userName){
		String userLocalPath = FileHelper.getRootFilePath();
		// Unlike getCamPath, this takes the user name as an argument, adds no trailing separator
		// and neither checks for nor creates the directory.
		return userLocalPath+"ecam"+File.separator+userName;
	}
	
	public static String getCamLocalPath(Context ctx,String camNickName){
		String camFilePath = getCamPath(ctx);
		// If getCamPath returns null, so does this. The call may also create the user directory.
		return camFilePath == null ? null : camFilePath+camNickName;
	}
	public static String getSnapPicture(Context ctx,String camSn,String newNickName){
		Helper.showLog("Sysconfig", "** [ho] comming getSnapPicture **");
		UserPreference userPres = new UserPreference(ctx);
		// The nickname preference is keyed by serial and defaults to the serial itself, so a
		// camera never renamed has its folder named after camSn.
		String oldNickName = userPres.getString(camSn,camSn);
		
		String camFilePath = getCamPath(ctx);
		String filePath = oldNickName;//默认filePath等于旧的昵称
		
		//如果新昵称不等于旧昵称的时候就需要更新
		if(!oldNickName.equals(newNickName)){
			//重命名文件夹名字
			File oldFile = new File(camFilePath,oldNickName);
			File newFile = new File(camFilePath,newNickName);
			// Example: with stored "C1" and new "Porch", <camPath>C1 is renamed to <camPath>Porch
			// and Porch is stored under the serial, so the next call with Porch skips the rename;
			// the preference is written whatever renameTo returns.
			oldFile.renameTo(newFile);
			//更新昵称
			userPres.putString(camSn,newNickName);
			filePath = newNickName;
			Helper.showLog("Sysconfig", "** [ho]  reNameTo  getSnapPicture filePath:"+filePath+"**");
		}
		
		// The last folder is DateHelper.format of the current time, so the path depends on when
		// the method is called.
		return camFilePath+filePath+File.separator+"Capture"+File.separator+"" +DateHelper.format(new Date())+File.separator;
	}
	
	public static String getCamVideoPath(Context ctx,String camSn,String newNickName){
		Helper.showLog("Sysconfig", "** [ho] comming getCamVideoPath **");
		UserPreference userPres = new UserPreference(ctx);
		String oldNickName = userPres.getString(camSn,camSn);
		
		String camFilePath = getCamPath(ctx);
		String filePath = oldNickName;//默认filePath等于旧的昵称
		//如果新昵称不等于旧昵称的时候就需要更新
		if(!oldNickName.equals(newNickName)){
			//重命名文件夹名字
			File oldFile = new File(camFilePath,oldNickName);
			File newFile = new File(camFilePath,newNickName);
			oldFile.renameTo(newFile);
			//更新昵称
			userPres.putString(camSn,newNickName);
			filePath = newNickName;
			Helper.showLog("Sysconfig", "** [ho]  reNameTo  getCamVideoPath filePath:"+filePath+"**");
		}
		
		camFilePath = camFilePath+filePath+File.separator+"Capture"+File.separator+"" +DateHelper.format(new Date())+File.separator;
		Helper.showLog("Sysconfig", "** [ho] camFilePath :"+camFilePath+"**");
		return camFilePath;
	}
	
	public static String getCameraBgPath(Context ctx,String camSn,String newNickName){
		Helper.showLog("Sysconfig", "** [ho] comming getCameraBgPath **");
		UserPreference userPres = new UserPreference(ctx);
		String oldNickName = userPres.getString(camSn,camSn);
		
		String camFilePath = getCamPath(ctx);
		String filePath = oldNickName;//默认filePath等于旧的昵称
		//如果新昵称不等于旧昵称的时候就需要更新
		if(!oldNickName.equals(newNickName)){
			//重命名文件夹名字
			File oldFile = new File(camFilePath,oldNickName);
			File newFile = new File(camFilePath,newNickName);
			oldFile.renameTo(newFile);
			//更新昵称
			userPres.putString(camSn,newNickName);
			filePath = newNickName;
			Helper.showLog("Sysconfig", "** [ho]  reNameTo  getCameraBgPath filePath:"+filePath+"**");
		}
		
		// Unlike the capture helpers, this path has no date part, so every call for one camera
		// yields the same folder.
		return camFilePath+filePath+File.separator+"cameraPicture"+File.separator;
	}
	
	/**
	 * @param ctx
	 * @param camSn
	 * @param newNickName
	 * @param alarmTime
	 * @return
	 */
	public static String camImageLoadPath(Context ctx,String camSn,String newNickName,String alarmTime){
		Helper.showLog("Sysconfig", "** [ho] comming camImageLoadPath **");
		UserPreference userPres = new UserPreference(ctx);
		String oldNickName = userPres.getString(camSn,camSn);
		
		String camFilePath = getCamPath(ctx);
		String filePath = oldNickName;//默认filePath等于旧的昵称
		//如果新昵称不等于旧昵称的时候就需要更新
		if(!oldNickName.equals(newNickName)){
			//重命名文件夹名字
			File oldFile = new File(camFilePath,oldNickName);
			File newFile = new File(camFilePath,newNickName);
			oldFile.renameTo(newFile);
			//更新昵称
			userPres.putString(camSn,newNickName);
			filePath = newNickName;
			Helper.showLog("Sysconfig", "** [ho]  reNameTo  camImageLoadPath filePath:"+filePath+"**");
		}
		// The folder is named after the text of alarmTime before its first space.
		return camFilePath+filePath+File.separator+"Notify"+File.separator+""+getAlarmPicTime(alarmTime)+File.separator;
	}
	/**
	 * Example: if "file" starts at index 10 and "username" at index 50, the name is characters 38
	 * through 48 plus ".jpg". If "username" is absent, the end index becomes -2 and substring
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String getCamImageName(String picUrl) {
		// image name: text from 28 chars after "file" up to the character before "username"
		String camImageName = picUrl.substring(picUrl.indexOf("file")+28, picUrl.indexOf("username")-1);
		camImageName = camImageName + ".jpg";
		return camImageName;
	}
	
	public static String getAlarmPicTime(String time){
		// Keeps only the first space-separated piece: "a b" gives "a", text with no space comes
		// back whole, and text beginning with a space gives an empty string.
		return time.split(" ")[0];
	}
	
}
