/*
 * Tests the newer login screen, LoginActivity_Blue, and provides static helpers that
 * LoginActivityTest and RegisterActivityTest also import. start() sets isFirstStart so
 * StartActivity forwards straight to the login screen, and login() fills the two fields and taps
 * login. The first test points the StandIn data at another host and checks that every SIP, web and
 * user preference and the local user row come from that host and from the login answer. The second
 * test covers the error toasts, a remembered account that fills the fields again, picking and
 * deleting it from the drop-down along with its alarms and camera folder, and the two external
 * links.
 */
package com.rennemex.main;

import static com.rennemex.test.Steps.click;
import static com.rennemex.test.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.rennemex.dbhelp.AlarmService;
import com.rennemex.dbhelp.UserService;
import com.rennemex.model.AlarmInfo;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.RennemexPreference;
import com.rennemex.utils.UserPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivity_BlueTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the current text of the EditText with this id, and throws ClassCastException if the
	 * id names another kind of view.
	 */
	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/**
	 * Resolves the string resource first, then waits until Robolectric's latest toast shows
	 * exactly that text, with the text also passed as the wait's label.
	 */
	static void toast(Host host, int id) {
		String text = RuntimeEnvironment.getApplication().getString(id);
		host.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Tapping the popupwindow view opens the saved-account list, so the shadow application's
	 * latest popup is that list and its content view is cast to ListView.
	 */
	static ListView dropDown(Activity login) {
		click(login, R.id.popupwindow);
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * Builds a fresh view for row 0 from the adapter instead of reading a laid-out child, taps its
	 * delete control, confirms the alert and waits for the delete-success toast. Only the first
	 * saved account is reached this way.
	 */
	static void delete(Host host, ListView list) {
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_popupDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(host, R.string.delete_success);
	}

	private Host start() {
		// With isFirstStart true, StartActivity skips its guide pages and opens
		// LoginActivity_Blue, which StartActivityTest shows from the other side.
		new UserPreference(app).putBoolean("isFirstStart", true);
		Host host = Host.launch(StartActivity.class);
		host.waitForTop(LoginActivity_Blue.class);
		return host;
	}

	private void login(Host host, String user, String password) {
		type(host.top(), R.id.ed_userName, user);
		type(host.top(), R.id.ed_passWord, password);
		click(host.top(), R.id.btn_login);
	}

	@Test
	public void logsInWithTheServParamOfTheFirstAnswer() {
		StandIn s = Steps.standIn();
		// the first answer names 127.0.0.1: the second login and the SIP account must use it
		s.data.host = "127.0.0.1";
		Host host = start();
		login(host, "alice", "alice123");
		host.waitForTop(CustomTabActivity.class);

		// Each SIP key is checked on its own: domain, proxy with port 5060, UDP transport, an
		// expiry of 604800 seconds (seven days), STUN server and ICE enabled.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("alice", p.getString("pref_username_key", null));
		// The SIP preferences hold the MD5 of the password, while UserPreference below holds it in
		// plain text.
		assertEquals(Data.md5("alice123"), p.getString("pref_passwd_key", null));
		assertEquals("127.0.0.1", p.getString("pref_domain_key", null));
		assertEquals("127.0.0.1:5060", p.getString("pref_proxy_key", null));
		assertEquals("pref_transport_udp_key", p.getString("pref_transport_key", null));
		assertEquals("604800", p.getString("pref_expire_key", null));
		assertEquals("127.0.0.1", p.getString("pref_stun_server_key", null));
		assertTrue(p.getBoolean("pref_ice_enable_key", false));
		// The https base for web calls is built from the same host that the first answer named.
		assertEquals("https://127.0.0.1:8443/brivaro/", new RennemexPreference(app).getString("httpsWebIp"));
		UserPreference up = new UserPreference(app);
		assertEquals("alice alice123 alice@example.com " + s.data.users.get("alice").token, up.getString("userName") + " "
				+ up.getString("passWord") + " " + up.getString("email") + " " + up.getString("token"));
		// The local user table must hold the email from the login answer, and the database is
		// closed again before the host closes.
		UserService users = new UserService(app).open();
		assertEquals("alice@example.com", users.selUserinfo("alice").getUserEmail());
		users.closeDB();
		host.close();
	}

	@Test
	public void errorsRememberedAccountItsDeleteAndTheLinks() {
		Steps.standIn();
		Host host = start();
		login(host, "alice", "alice999");
		toast(host, R.string.log_passwd_error);
		login(host, "nobody", "alice123");
		toast(host, R.string.log_user_not_exits);
		// linear_remembers is the row that toggles remembering, as LoginInputChecksTest shows
		// through the checkStatus preference.
		click(host.top(), R.id.linear_remembers);
		login(host, "alice", "alice123");
		host.waitForTop(CustomTabActivity.class);
		host.close();
		// One stored alarm for the account lets the test check that deleting the account also
		// removes its alarms.
		AlarmInfo alarm = new AlarmInfo();
		alarm.setAlarmId("101");
		AlarmService alarms = new AlarmService(app).open();
		alarms.batchInsert(new ArrayList<>(List.of(alarm)), "alice");
		File folder = new File(Sysconfig.getCamPath(app));

		host = start();
		Activity login = host.top();
		assertEquals("alice alice123", text(login, R.id.ed_userName) + " " + text(login, R.id.ed_passWord));
		// Both fields are emptied first, so it is picking the row from the drop-down that fills
		// them in again.
		type(login, R.id.ed_userName, "");
		type(login, R.id.ed_passWord, "");
		ListView list = dropDown(login);
		// The name view of the row picks the account, while tv_popupDelete in the same row deletes
		// it.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_popupUserName).performClick();
		assertEquals("alice alice123", text(login, R.id.ed_userName) + " " + text(login, R.id.ed_passWord));
		delete(host, dropDown(login));
		assertEquals("", text(login, R.id.ed_userName));
		UserService users = new UserService(app).open();
		assertNull(users.selUserinfo("alice"));
		// The AlarmService opened before the relaunch is reused to see that the account's alarms
		// are gone.
		assertTrue(alarms.queryAll("alice").isEmpty());
		assertFalse(folder.exists());

		// pump after each tap lets the external intent go out, so host.external holds register
		// first and forgot-password second.
		click(login, R.id.linear_register);
		host.pump();
		click(login, R.id.linear_forget_password);
		host.pump();
		assertEquals("https://localhost:8443/brivaro/reg/en/input.html", host.external.get(0).getDataString());
		assertEquals("https://localhost:8443/brivaro/account/en/forgetpwd.html", host.external.get(1).getDataString());
		host.close();
	}
}
