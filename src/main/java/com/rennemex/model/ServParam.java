/*
 * Groups the server addresses a client connects to: signaling, media (STUN) and web hosts with
 * their ports. Every value is a String, stored and returned without parsing or checks, and
 * toString prints all eight.
 */
package com.rennemex.model;

public class ServParam {
	private String sipIp; // 信令服务器IP地址 端口
	private String stunIp; // 媒体服务器IP地址 端口
	/**
	 * Ports are text, so "1234" is stored as written and a value such as "abc" is accepted just as
	 * well.
	 */
	private String sipPort;
	private String sipSSLPort;
	private String webIp;
	private String webHttpPort;
	private String webHttpsPort;
	private String stunPort;

	public ServParam() {
	}

	/**
	 * Argument order is not grouped by server: stunIp comes second but stunPort comes last, after
	 * the web values, so positional callers have to follow this exact order.
	 */
	public ServParam(String sipIp, String stunIp, String sipPort,
			String sipSSLPort, String webIp, String webHttpPort,
			String webHttpsPort, String stunPort) {
		super();
		this.sipIp = sipIp;
		this.stunIp = stunIp;
		this.sipPort = sipPort;
		this.sipSSLPort = sipSSLPort;
		this.webIp = webIp;
		this.webHttpPort = webHttpPort;
		this.webHttpsPort = webHttpsPort;
		this.stunPort = stunPort;
	}

	public String getSipIp() {
		return sipIp;
	}

	public void setSipIp(String sipIp) {
		this.sipIp = sipIp;
	}

	public String getStunIp() {
		return stunIp;
	}

	public void setStunIp(String stunIp) {
		this.stunIp = stunIp;
	}

	public String getSipPort() {
		return sipPort;
	}

	public void setSipPort(String sipPort) {
		this.sipPort = sipPort;
	}

	public String getSipSSLPort() {
		return sipSSLPort;
	}

	public void setSipSSLPort(String sipSSLPort) {
		this.sipSSLPort = sipSSLPort;
	}

	public String getWebIp() {
		return webIp;
	}

	public void setWebIp(String webIp) {
		this.webIp = webIp;
	}

	public String getWebHttpPort() {
		return webHttpPort;
	}

	public void setWebHttpPort(String webHttpPort) {
		this.webHttpPort = webHttpPort;
	}

	public String getWebHttpsPort() {
		return webHttpsPort;
	}

	public void setWebHttpsPort(String webHttpsPort) {
		this.webHttpsPort = webHttpsPort;
	}

	public String getStunPort() {
		return stunPort;
	}

	public void setStunPort(String stunPort) {
		this.stunPort = stunPort;
	}

	@Override
	public String toString() {
		return "ServParam [sipIp=" + sipIp + ", stunIp=" + stunIp
				+ ", sipPort=" + sipPort + ", sipSSLPort=" + sipSSLPort
				+ ", webIp=" + webIp + ", webHttpPort=" + webHttpPort
				+ ", webHttpsPort=" + webHttpsPort + ", stunPort=" + stunPort
				+ "]";
	}

}
