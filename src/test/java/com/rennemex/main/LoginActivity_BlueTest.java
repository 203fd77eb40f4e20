package com.rennemex.main;

import static com.rennemex.test.Steps.click;
import static com.rennemex.test.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneLauncherActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivity_BlueTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private Host start() {
		// LinphoneService, which the last login asked for, is left alone (it needs the SIP core)
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		new UserPreference(app).putBoolean("isFirstStart", true);
		Host host = Host.launch(StartActivity.class);
		host.startServices = false;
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
		host.waitForTop(LinphoneLauncherActivity.class);

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("alice", p.getString("pref_username_key", null));
		assertEquals(Data.md5("alice123"), p.getString("pref_passwd_key", null));
		assertEquals("127.0.0.1", p.getString("pref_domain_key", null));
		assertEquals("127.0.0.1:5060", p.getString("pref_proxy_key", null));
		assertEquals("pref_transport_udp_key", p.getString("pref_transport_key", null));
		assertEquals("604800", p.getString("pref_expire_key", null));
		assertEquals("127.0.0.1", p.getString("pref_stun_server_key", null));
		assertTrue(p.getBoolean("pref_ice_enable_key", false));
		assertEquals("https://127.0.0.1:8443/brivaro/", new RennemexPreference(app).getString("httpsWebIp"));

		UserPreference up = new UserPreference(app);
		assertEquals("alice", up.getString("userName"));
		assertEquals("alice123", up.getString("passWord"));
		assertEquals("alice@example.com", up.getString("email"));
		assertEquals(s.data.users.get("alice").token, up.getString("token"));
		UserService users = new UserService(app).open();
		assertEquals("alice@example.com", users.selUserinfo("alice").getUserEmail());
		users.closeDB();
		host.close();
	}

	@Test
	public void wrongPasswordAndUnknownUserShowTheirToasts() {
		Steps.standIn();
		Host host = start();
		login(host, "alice", "alice999");
		host.waitFor("wrong password toast", () -> app.getString(R.string.log_passwd_error).equals(ShadowToast.getTextOfLatestToast()));
		login(host, "nobody", "alice123");
		host.waitFor("unknown user toast", () -> app.getString(R.string.log_user_not_exits).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.top() instanceof LoginActivity_Blue);
		host.close();
	}

	@Test
	public void rememberedAccountFillsTheFieldsAndItsDeleteRemovesUserAlarmsAndFolder() {
		Steps.standIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host host = start();
		click(host.top(), R.id.linear_remembers);
		login(host, "alice", "alice123");
		host.waitForTop(LinphoneLauncherActivity.class);
		host.close();
		AlarmInfo alarm = new AlarmInfo();
		alarm.setAlarmId("101");
		AlarmService alarms = new AlarmService(app).open();
		alarms.batchInsert(new ArrayList<>(java.util.List.of(alarm)), "alice");
		alarms.closeDB();
		File folder = new File(Sysconfig.getCamPath(app));
		assertTrue(folder.isDirectory());

		host = start();
		LoginActivity_Blue login = host.top(LoginActivity_Blue.class);
		assertEquals("alice", text(login, R.id.ed_userName));
		assertEquals("alice123", text(login, R.id.ed_passWord));
		type(login, R.id.ed_userName, "");
		type(login, R.id.ed_passWord, "");
		click(login, R.id.popupwindow);
		host.pump();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.tv_popupUserName).performClick();
		assertEquals("alice", text(login, R.id.ed_userName));
		assertEquals("alice123", text(login, R.id.ed_passWord));

		click(login, R.id.popupwindow);
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_popupDelete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("delete toast", () -> app.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(login, R.id.ed_userName));
		UserService users = new UserService(app).open();
		assertNull(users.selUserinfo("alice"));
		users.closeDB();
		alarms = new AlarmService(app).open();
		assertTrue(alarms.queryAll("alice").isEmpty());
		alarms.closeDB();
		assertFalse(folder.exists());

		click(login, R.id.linear_register);
		host.pump();
		click(login, R.id.linear_forget_password);
		host.pump();
		assertEquals("https://localhost:8443/brivaro/reg/en/input.html", host.external.get(0).getDataString());
		assertEquals("https://localhost:8443/brivaro/account/en/forgetpwd.html", host.external.get(1).getDataString());
		host.close();
	}

	static String text(android.app.Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}
}
