package com.rennemex.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A small count shown over another view, such as the unread alarms.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
	}

	/** Shows the badge when hidden and hides it when shown. */
	public void toggle(boolean animate) {
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
