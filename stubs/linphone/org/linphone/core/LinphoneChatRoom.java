/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

/** MESSAGEs to and from one peer. */
public class LinphoneChatRoom {
	private final LinphoneCore core;
	private final LinphoneAddress peer;

	LinphoneChatRoom(LinphoneCore core, LinphoneAddress peer) {
		this.core = core;
		this.peer = peer;
	}

	public LinphoneAddress getPeerAddress() {
		return peer;
	}

	public LinphoneChatMessage createLinphoneChatMessage(String text) {
		return new LinphoneChatMessage(text, core.identity());
	}

	/** Sends the MESSAGE; the listener hears InProgress, then Delivered or NotDelivered. */
	public void sendMessage(LinphoneChatMessage message, LinphoneChatMessage.StateListener listener) {
		core.sendMessage(this, message, listener);
	}
}
