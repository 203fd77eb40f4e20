/*
 * Static helpers that show short Toasts and write error-level log lines, converting int arguments
 * to their decimal text first.
 */
package com.rennemex.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 自己实现的工具类，显示Toast 和log
 * 
 */
public class Helper {

	public static void showToast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context ctx, int id) {
		Toast.makeText(ctx, String.valueOf(id), Toast.LENGTH_SHORT).show();
	}

	public static void showLog(String tag, String text) {
		// Log.e receives the text "null" in place of a null message.
		if (text == null) {
			text = "null";
		}
		Log.e(tag, text);
	}

	public static void showLog(String tag, int id) {
		Log.e(tag, String.valueOf(id));
	}
}
