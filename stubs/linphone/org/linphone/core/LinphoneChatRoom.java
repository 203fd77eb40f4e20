/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

/** MESSAGEs to and from one peer. */
public class LinphoneChatRoom {

	public LinphoneAddress getPeerAddress() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public LinphoneChatMessage createLinphoneChatMessage(String text) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	/** Sends the MESSAGE; the listener hears InProgress, then Delivered or NotDelivered. */
	public void sendMessage(LinphoneChatMessage message, LinphoneChatMessage.StateListener listener) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}
}
