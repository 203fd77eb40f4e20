/*
 * Stores a string per key in the private "upgrade" preferences file.
 */
package com.rennemex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Upgrade progress of each camera, keyed by its serial.
 */
public class UpgradePreference {

	private SharedPreferences mPref;

	public UpgradePreference(Context ctx) {
		mPref = ctx.getSharedPreferences("upgrade", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// commit writes to disk before returning, blocking the calling thread; its success result
		// is ignored.
		mPref.edit().putString(key, value).commit();
	}
}
