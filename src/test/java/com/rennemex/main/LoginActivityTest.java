package com.rennemex.main;

import static com.rennemex.main.LoginActivity_BlueTest.text;
import static com.rennemex.test.Steps.click;
import static com.rennemex.test.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.rennemex.dbhelp.UserService;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.UserPreference;

import java.io.File;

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

/** The older login screen, which RegisterActivity's back button opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private Host start() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		Host host = Host.launch(RegisterActivity.class);
		host.startServices = false;
		click(host.top(), R.id.title_btn_left);
		host.waitForTop(LoginActivity.class);
		return host;
	}

	private void login(Host host, String user, String password) {
		type(host.top(), R.id.edit_username, user);
		type(host.top(), R.id.edit_password, password);
		click(host.top(), R.id.btn_login);
	}

	@Test
	public void logsIn() {
		StandIn s = Steps.standIn();
		Host host = start();
		login(host, "bob", "bob12345");
		host.waitForTop(LinphoneLauncherActivity.class);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("bob", p.getString("pref_username_key", null));
		assertEquals(Data.md5("bob12345"), p.getString("pref_passwd_key", null));
		assertEquals("localhost:5060", p.getString("pref_proxy_key", null));
		assertEquals("localhost", p.getString("pref_stun_server_key", null));
		assertEquals(s.data.users.get("bob").token, new UserPreference(app).getString("token"));
		UserService users = new UserService(app).open();
		assertEquals("bob@example.com", users.selUserinfo("bob").getUserEmail());
		users.closeDB();
		host.close();
	}

	@Test
	public void errorsRememberedAccountDeleteAndLinks() {
		Steps.standIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host host = start();
		login(host, "bob", "bob99999");
		host.waitFor("wrong password toast", () -> app.getString(R.string.log_passwd_error).equals(ShadowToast.getTextOfLatestToast()));
		login(host, "nobody", "bob12345");
		host.waitFor("unknown user toast", () -> app.getString(R.string.log_user_not_exits).equals(ShadowToast.getTextOfLatestToast()));
		click(host.top(), R.id.checkBox_remembers);
		login(host, "bob", "bob12345");
		host.waitForTop(LinphoneLauncherActivity.class);
		host.close();
		File folder = new File(Sysconfig.getCamPath(app));

		host = start();
		LoginActivity login = host.top(LoginActivity.class);
		assertEquals("bob", text(login, R.id.edit_username));
		assertEquals("bob12345", text(login, R.id.edit_password));
		click(login, R.id.popupwindow);
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_popupDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("delete toast", () -> app.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(login, R.id.edit_username));
		UserService users = new UserService(app).open();
		assertNull(users.selUserinfo("bob"));
		users.closeDB();
		assertTrue(new File(folder.getParent()).isDirectory());
		assertFalse(folder.exists());

		click(login, R.id.title_btn_right);
		host.pump();
		click(login, R.id.findpasw);
		host.pump();
		assertEquals("https://localhost:8443/brivaro/reg/en/input.html", host.external.get(0).getDataString());
		assertEquals("https://localhost:8443/brivaro/account/en/forgetpwd.html", host.external.get(1).getDataString());
		host.close();
	}
}
