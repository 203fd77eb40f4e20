/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

/** The SIP user agent: registration, MESSAGEs and calls over UDP to the account's proxy. */
public class LinphoneCore {

	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	/** Adds the account and, when it registers, sends the REGISTER. */
	public void addProxyConfig(LinphoneProxyConfig cfg) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	/** Hands the events received since the last call to the listener. */
	public void iterate() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	/** Unregisters, ends the calls and closes the socket. */
	public void destroy() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	/** A bare name such as a camera serial is addressed at the account's domain. */
	public LinphoneChatRoom createChatRoom(String to) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public LinphoneCall invite(String to) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public LinphoneCall getCurrentCall() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public int getCallsNb() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public void terminateCall(LinphoneCall call) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public boolean isInConference() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public void terminateConference() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public void terminateAllCalls() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public void setDeviceRotation(int rotation) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public void updateCall(LinphoneCall call, LinphoneCallParams params) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}
}
