package com.rennemex.test;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.rennemex.main.CustomTabActivity;
import com.rennemex.main.LoginActivity_Blue;
import com.rennemex.main.StartActivity;
import com.rennemex.one.R;
import com.rennemex.utils.UserPreference;

import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** Steps many tests share: the stand-in at its seed data, and a user logged in from the app's start. */
public class Steps {

	/** The stand-in of this JVM, back at its seed data. */
	public static StandIn standIn() {
		StandIn s = StandIn.start();
		s.reset();
		return s;
	}

	/** From StartActivity (guide already seen) through LoginActivity_Blue to the main screen. */
	public static Host loginAs(String user, String password) {
		standIn();
		new UserPreference(RuntimeEnvironment.getApplication()).putBoolean("isFirstStart", true);
		Host host = Host.launch(StartActivity.class);
		LoginActivity_Blue login = host.waitForTop(LoginActivity_Blue.class);
		type(login, R.id.ed_userName, user);
		type(login, R.id.ed_passWord, password);
		click(login, R.id.btn_login);
		host.waitForTop(CustomTabActivity.class);
		return host;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + a.getResources().getResourceEntryName(id) + " on " + a);
		}
		v.performClick();
	}

	/** A finger pulls the list down from its top, 320 px, and lets go: a pull to refresh. */
	public static void pullDown(View list) {
		pull(list, MotionEvent.ACTION_DOWN, 10);
		for (int y = 30; y <= 330; y += 20) {
			pull(list, MotionEvent.ACTION_MOVE, y);
		}
		pull(list, MotionEvent.ACTION_UP, 330);
	}

	private static void pull(View list, int action, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, 100, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}
}
