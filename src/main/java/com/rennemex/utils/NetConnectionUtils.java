/*
 * Reads the active network from the ConnectivityManager to tell whether any, Wi-Fi or mobile
 * connection is up. It also shows a dialog that leads the user to the system's wireless settings.
 */
package com.rennemex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.rennemex.one.R;

public class NetConnectionUtils {

	private static NetworkInfo activeNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The result is null when no network is active; every check below guards against that.
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context ctx) {
		NetworkInfo info = activeNetwork(ctx);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context ctx) {
		NetworkInfo info = activeNetwork(ctx);
		// Connected networks of other types, such as Ethernet, pass isNetworkConnected but fail
		// both this check and the mobile check.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnected(Context ctx) {
		NetworkInfo info = activeNetwork(ctx);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Tells the user there is no network and offers the system's network settings.
	 */
	public static void setNetworkMethod(final Context ctx) {
		// The dialog needs a context that can show a window, such as an Activity.
		new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.prompt))
				.setMessage(ctx.getString(R.string.internet_error))
				.setPositiveButton(ctx.getString(R.string.network_setting), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ctx.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton(ctx.getString(R.string.cancel), null).show();
	}
}
