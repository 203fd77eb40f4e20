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
		return userName == null ? "sip:" + domain : "sip:" + userName + "@" + domain;
	}

	/** Reads sip:user@host[:port] from a URI or a header value such as "Name" <sip:...>;tag=x. */
	static LinphoneAddress parse(String text) {
		String uri = text;
		int lt = uri.indexOf('<');
		if (lt >= 0) {
			uri = uri.substring(lt + 1, uri.indexOf('>', lt));
		}
		uri = uri.replaceFirst("^sips?:", "").replaceFirst("[;?].*$", "").trim();
		int at = uri.indexOf('@');
		return new LinphoneAddress(at < 0 ? null : uri.substring(0, at), uri.substring(at + 1));
	}

	@Override
	public String toString() {
		return asString();
	}
}
