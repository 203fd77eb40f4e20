/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

/** The account at the SIP proxy: identity sip:user@domain, proxy host:port, registration expiry. */
public class LinphoneProxyConfig {
	final String identity;
	final String proxy;
	final boolean registerEnabled;
	int expires = 3600;
	volatile boolean registered;

	LinphoneProxyConfig(String identity, String proxy, boolean registerEnabled) {
		this.identity = identity;
		this.proxy = proxy;
		this.registerEnabled = registerEnabled;
	}

	public void setExpires(int seconds) {
		expires = seconds;
	}

	public boolean isRegistered() {
		return registered;
	}
}
