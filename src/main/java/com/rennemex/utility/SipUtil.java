/*
 * Sends a text as a SIP chat message through the Linphone core and records the outcome in
 * returnValue from the message state listener.
 */
package com.rennemex.utility;

import android.content.Context;

import com.rennemex.utils.Helper;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;

/**
 * SipUtility
 */

public class SipUtil {
	/**
	 * Starts false and changes only from the listener: state value 2 sets it true, 3 sets it
	 * false, and any other value is only logged, so it holds the last such state seen.
	 */
	private boolean returnValue;
	
	 /**
	  * A chat room is requested for strSipaddr on every call, and the message is sent with the
	  * listener attached so its state changes feed returnValue.
	  */
	 private void sendSipMessage(Context ctx,String strSipaddr,String msg) {
	        LinphoneCore lc = LinphoneManager.getLc();
	        LinphoneChatRoom chatRoom = lc.createChatRoom(strSipaddr);
	        LinphoneChatMessage chatMessage = chatRoom.createLinphoneChatMessage(msg);
	        chatRoom.sendMessage(chatMessage,new LinphoneChatMessage.StateListener() {
				@Override
				public void onLinphoneChatMessageStateChanged(
						LinphoneChatMessage msg, LinphoneChatMessage.State state) {
					Helper.showLog("SipIPUtil", msg.getText()+":msg.getText | state: "+state);
					switch (state.value()) {
					case 0:
						Helper.showLog("SipIPUtil", "初始化 | state.value() : "+state.value());
						break;
					case 1:
						Helper.showLog("SipIPUtil", "开始绑定"+"| state.value() : "+state.value());
						break;
					case 2:
						Helper.showLog("SipIPUtil", "绑定成功"+"| state.value() : "+state.value());
						setReturnValue(true);
						break;
					case 3:
						Helper.showLog("SipIPUtil", "绑定失败"+"| state.value() : "+state.value());
						setReturnValue(false);
						break;

					default:
						break;
					}
				}
	        	
	        });
	        
	    }
	 
	 public boolean isReturnValue() {
		return returnValue;
	}
	 public void setReturnValue(boolean returnValue) {
		this.returnValue = returnValue;
	}

}
