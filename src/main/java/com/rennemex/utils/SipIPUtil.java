/*
 * Sends a text message over SIP through the Linphone core and logs each delivery state the message
 * reaches. The four constants hold the state numbers the listener switches on.
 */
package com.rennemex.utils;

import android.content.Context;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;

public class SipIPUtil {
	/**
	 * These values are matched against LinphoneChatMessage.State.value() in the listener below.
	 */
	private static final int Idle = 0;// 初始状态
	private static final int InProgress = 1;// 传送中
	private static final int Delivered = 2;// 已送达
	private static final int NotDelivered = 3;// 失败

	public interface OnSendComplete {
		void onComplete(Object result);
	}

	// 向 strSipaddr 发送SIP消息，并记录发送状态
	public static void sendSipMessage(Context ctx, String strSipaddr,
			String msg) {
		// LinphoneManager must already hold a core. Each call creates a chat room for the given
		// SIP address.
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneChatRoom chatRoom = lc.createChatRoom(strSipaddr);

		LinphoneChatMessage chatMessage = chatRoom.createLinphoneChatMessage(msg);
		// The listener is called back as the message changes state, so the final log line can
		// appear before any state is reported.
		chatRoom.sendMessage(chatMessage, new LinphoneChatMessage.StateListener() {

			@Override
			public void onLinphoneChatMessageStateChanged(
					LinphoneChatMessage msg, LinphoneChatMessage.State state) {
				Helper.showLog("SipIPUtil", msg.getText() + ":msg.getText | state: "
						+ state);

				// Every known state only logs its value, and unknown values are ignored.
				switch (state.value()) {
				case Idle:
					Helper.showLog("SipIPUtil", " sendSipMessage| state.value() : "
							+ state.value());
					break;
				case InProgress:
					Helper.showLog("SipIPUtil", " sendSipMessage| state.value() : "
							+ state.value());
					break;
				case Delivered:
					Helper.showLog("SipIPUtil", " sendSipMessage| state.value() : "
							+ state.value());
					break;
				case NotDelivered:
					Helper.showLog("SipIPUtil", " sendSipMessage| state.value() : "
							+ state.value());
					break;
				default:
					break;
				}
			}

		});

		Helper.showLog("SipIPUtil", " [ho] sendSipMessage DevStatus : ");
	}

}
