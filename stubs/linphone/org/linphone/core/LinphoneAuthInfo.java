/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

/** The account's credentials, answered to the registrar's digest challenge. */
public class LinphoneAuthInfo {
	final String username;
	final String password;

	LinphoneAuthInfo(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
