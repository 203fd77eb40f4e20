package com.rennemex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Server addresses the cloud platform hands out at login (httpsWebIp, SipIp, ports).
 */
public class RennemexPreference {

	private SharedPreferences mPref;

	public RennemexPreference(Context ctx) {
		mPref = ctx.getSharedPreferences("rennemex", Context.MODE_PRIVATE);
	}

	/** An absent key reads as "". */
	public String getString(String key) {
		return mPref.getString(key, "");
	}

	public String getString(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	public void putString(String key, String value) {
		mPref.edit().putString(key, value).commit();
	}
}
