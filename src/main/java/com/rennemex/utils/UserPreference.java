/*
 * Reads and writes strings, booleans and ints in the private preferences file named by
 * Sysconfig.SHAREPRE_TABLE_NAME. Each put commits right away.
 */
package com.rennemex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennemex.utility.Sysconfig;

/**
 * The logged-in user's settings: name, password, email, token, remember-password state.
 */
public class UserPreference {

	private SharedPreferences mPref;

	public UserPreference(Context ctx) {
		mPref = ctx.getSharedPreferences(Sysconfig.SHAREPRE_TABLE_NAME, Context.MODE_PRIVATE);
	}

	/** An absent key reads as "". */
	public String getString(String key) {
		return mPref.getString(key, "");
	}

	public String getString(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	public boolean getBoolean(String key) {
		// An absent key reads as false; in getInt it reads as 0.
		return mPref.getBoolean(key, false);
	}

	public int getInt(String key) {
		return mPref.getInt(key, 0);
	}

	public void putString(String key, String value) {
		// Each put commits on its own, so a write is on disk before the call returns.
		mPref.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public void putInt(String key, int value) {
		mPref.edit().putInt(key, value).commit();
	}

	/**
	 * Callers use this to batch several changes, and they must commit or apply it themselves or
	 * nothing is saved.
	 */
	public SharedPreferences.Editor getEditor() {
		return mPref.edit();
	}
}
