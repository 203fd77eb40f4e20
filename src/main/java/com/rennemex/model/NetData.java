/*
 * Serializable bean for a server reply: message, token, code id, user email, a count and a
 * server-parameter string, all kept as Strings without parsing.
 */
package com.rennemex.model;

import java.io.Serializable;

public class NetData implements Serializable {
	private String message;
	private String token;
	private String codeid;
	private String uEmail;
	private String count;
	/**
	 * Held as raw text; nothing in this class turns it into a ServParam object.
	 */
	private String servParam;

	/**
	 * count is not a parameter; it stays null unless setCount is called afterwards.
	 */
	public NetData(String message, String token, String codeid, String uEmail,
			String servParam) {
		super();
		this.message = message;
		this.token = token;
		this.codeid = codeid;
		this.uEmail = uEmail;
		this.servParam = servParam;
	}

	public NetData() {
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCodeid() {
		return codeid;
	}

	public void setCodeid(String codeid) {
		this.codeid = codeid;
	}

	public String getuEmail() {
		return uEmail;
	}

	public void setuEmail(String uEmail) {
		this.uEmail = uEmail;
	}


	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getServParam() {
		return servParam;
	}

	public void setServParam(String servParam) {
		this.servParam = servParam;
	}

	@Override
	public String toString() {
		return "NetData [message=" + message + ", token=" + token + ", codeid="
				+ codeid + ", uEmail=" + uEmail + ", count=" + count
				+ ", servParam=" + servParam + "]";
	}

}
