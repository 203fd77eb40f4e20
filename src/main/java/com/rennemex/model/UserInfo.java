/*
 * Holds one stored account as an immutable record, except for the password, which can be replaced
 * after construction.
 */
package com.rennemex.model;

/**
 * A row of tab_userInfo: an account this device has logged in with.
 */
public class UserInfo {
	private Integer id;
	private String userAccount;
	private String userpassword;
	/** "0" when the password is remembered, "1" when not. */
	private String isCheck;
	private String userEmail;
	private String userToken;

	public UserInfo(Integer id, String userAccount, String userpassword, String isCheck, String userEmail,
			String userToken) {
		this.id = id;
		this.userAccount = userAccount;
		this.userpassword = userpassword;
		this.isCheck = isCheck;
		this.userEmail = userEmail;
		this.userToken = userToken;
	}

	public Integer getId() {
		return id;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public String getUserpassword() {
		return userpassword;
	}

	/**
	 * This is the only setter, so a changed password can be put into the record.
	 */
	public void setUserpassword(String userpassword) {
		this.userpassword = userpassword;
	}

	public String getIsCheck() {
		return isCheck;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public String getUserToken() {
		return userToken;
	}
}
