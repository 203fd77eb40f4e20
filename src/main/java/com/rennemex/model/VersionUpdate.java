/*
 * Holds a version-check reply: a message, an integer code id, an integer update flag, a download
 * URL and a version string. Unlike CameraInfo.setUpdate, setUpdate here stores the number as given
 * and maps nothing to a boolean.
 */
package com.rennemex.model;

public class VersionUpdate {
	private String message;
	private int codeid;
	private int update;
	private String url;
	private String version;

	public VersionUpdate() {
	}

	public VersionUpdate(String message, int codeid, int update, String url,
			String version) {
		super();
		this.message = message;
		this.codeid = codeid;
		this.update = update;
		this.url = url;
		this.version = version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getCodeid() {
		return codeid;
	}

	public void setCodeid(int codeid) {
		this.codeid = codeid;
	}

	public int getUpdate() {
		return update;
	}

	public void setUpdate(int update) {
		this.update = update;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "VersionUpdate [message=" + message + ", codeid=" + codeid
				+ ", update=" + update + ", url=" + url + ", version="
				+ version + "]";
	}

}
