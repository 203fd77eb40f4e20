/*
 * Holds the fields parsed from a version answer; of these fields only codeid can be read back.
 */
package com.rennemex.model;

/**
 * The cloud platform's answer to getversion.action.
 */
public class UpdateInfo {
	private String message;
	private String codeid;
	private String url;
	private String version;

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCodeid() {
		return codeid;
	}

	public void setCodeid(String codeid) {
		this.codeid = codeid;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
