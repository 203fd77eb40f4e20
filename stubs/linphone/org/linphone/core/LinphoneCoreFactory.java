/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return INSTANCE;
	}

	/** A core with its own UDP socket; it reports to the listener from iterate(). */
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener) {
		try {
			return new LinphoneCore(listener);
		} catch (java.net.SocketException e) {
			throw new IllegalStateException("no UDP socket for SIP", e);
		}
	}

	/** identity: sip:user@domain; proxy: host:port of the registrar and outbound proxy. */
	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, boolean enableRegister) {
		return new LinphoneProxyConfig(identity, proxy, enableRegister);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password) {
		return new LinphoneAuthInfo(username, password);
	}
}
