/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

/** What the core reports; it calls these from LinphoneCore.iterate(), on the thread that iterates. */
public interface LinphoneCoreListener {
	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);

	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

	void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message);
}
