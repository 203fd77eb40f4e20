package com.rennemex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.rennemex.one.R;

/**
 * The app's waiting dialog: a spinner and a text (tv_loading) that callers may show.
 */
public class MyProgressDialog {

	public static Dialog createLoadingDialog(Context ctx) {
		Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_loading);
		dialog.setCancelable(true);
		return dialog;
	}
}
