/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

/** A SIP address such as sip:alice@localhost. */
public class LinphoneAddress {
	private final String userName;
	private final String domain;

	public LinphoneAddress(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public String asString() {
		return "sip:" + userName + "@" + domain;
	}

	@Override
	public String toString() {
		return asString();
	}
}
