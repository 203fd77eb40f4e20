/*
 * App-wide constants: the network success code, the bottom-tab definitions, handler message codes,
 * alarm on/off values and the software-update states.
 */
package com.rennemex.config;

import com.rennemex.alarm.AlarmInfoActivity;
import com.rennemex.camera.CameraManagerActivity;
import com.rennemex.one.R;
import com.rennemex.set.PersonalSettingsActivity;

/**
 * 
 * @description:  配置类
 *
 */
public class Constant {
	public static final String NET_CODEID_SUCCESS = "0";


	/**
	 * The three arrays are parallel. Index i of each gives the icon, the label and the activity of
	 * the same tab, so they must stay the same length and order.
	 */
	public static final class ConValue{
		public static int[] mImageViewArray = { R.drawable.tab_selector_device, R.drawable.tab_selector_alarm, 
			R.drawable.tab_selector_setting};
		public static int[] mTextviewArray = { R.string.surveillance_management, R.string.message_notification, R.string.more };
		public static Class[] mTabClassArray = {CameraManagerActivity.class,AlarmInfoActivity.class,
			PersonalSettingsActivity.class };
	}

	public static final int HANDLER_MSG_SUCCESS = 0;
	public static final int HANDLER_MSG_FAILED = 1;

	public static final int    OPEN_DEVICE_ALARM= 1;//  打开报警 
	public static final int    CLOSE_DEVICE_ALARM= 0; //  关闭报警 

	/**
	 * 更新状态
	 */
	public static final int NOT_NEED_UPDATE = 0;
	
	public static final int NEED_UPDATE = 1;
	
	public static final int NEED_MANDATORY_UPGRADE = 2;
	
	public static final int IS_UPDATING = 3;

}
