package com.rennemex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

import org.linphone.LinphoneService;

public class Mytool {

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text; the cloud platform takes passwords in this form.
	 */
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isEmail(String email) {
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	/**
	 * The request_locale the cloud platform takes: zh_CN for Chinese, en otherwise.
	 */
	public static String getLanguageEnv() {
		Locale locale = Locale.getDefault();
		if ("zh".equals(locale.getLanguage())) {
			return "zh_CN";
		}
		return "en";
	}

	/**
	 * Opens a web page of the cloud platform in the browser; the title goes with it as the page's
	 * title.
	 */
	public static void openActionView(String url, Context ctx, String title) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Removes the alarm notification that LinphoneService.getNotify posts.
	 */
	public static void cancelNotify(Context ctx) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(LinphoneService.ALARM_NOTIFICATION_ID);
	}

	/**
	 * True while the system has memory to spare for decoding pictures.
	 */
	public static boolean hasMemoryToSpare(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return !info.lowMemory;
	}

	/**
	 * Closes the screen and ends the app's process.
	 */
	public static void systemExit(Activity activity) {
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static String getAccountName(Context ctx) {
		return new UserPreference(ctx).getString("userName");
	}
}
