package com.rennemex.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows one shared progress dialog at a time, and stopProgressDialog dismisses it so the next
 * start can create another.
 */
public class MyViewHelp {
	private static ProgressDialog pd = null;
	public static void startProgressDialog(Context ctx, String msg) {
		// While a dialog is still showing, a new call does nothing, so its context and message are
		// ignored.
		if (pd == null) {
			pd = new ProgressDialog(ctx);
			pd.setIndeterminate(false);
			pd.setMessage(msg);
			pd.setCancelable(true);
			pd.show();
		}
	}
	
	public static void stopProgressDialog() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
}
