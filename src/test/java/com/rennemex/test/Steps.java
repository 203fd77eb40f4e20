package com.rennemex.test;

import android.app.Activity;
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
}
