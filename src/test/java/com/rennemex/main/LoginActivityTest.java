/*
 * Drives the older login screen under Robolectric. start() opens RegisterActivity and backs out to
 * LoginActivity, and login() types a name and password and taps the login button. The single test
 * checks both error toasts and a remembered login that reaches CustomTabActivity and stores the
 * SIP and token preferences. It then reopens the screen to find the fields filled in, deletes the
 * account from the drop-down, and follows the register and forgot-password links. The text, toast,
 * dropDown and delete helpers come from LoginActivity_BlueTest.
 */
package com.rennemex.main;

import static com.rennemex.main.LoginActivity_BlueTest.delete;
import static com.rennemex.main.LoginActivity_BlueTest.dropDown;
import static com.rennemex.main.LoginActivity_BlueTest.text;
import static com.rennemex.main.LoginActivity_BlueTest.toast;
import static com.rennemex.test.Steps.click;
import static com.rennemex.test.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rennemex.dbhelp.UserService;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.UserPreference;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The older login screen, which RegisterActivity's back button opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The login screen is reached here through RegisterActivity's left title button, and
	 * waitForTop holds until LoginActivity is on top, so later steps act on it.
	 */
	private Host start() {
		Host host = Host.launch(RegisterActivity.class);
		click(host.top(), R.id.title_btn_left);
		host.waitForTop(LoginActivity.class);
		return host;
	}

	/**
	 * Each step reads host.top() again, so a failed attempt that leaves LoginActivity on top lets
	 * the next call type into the same screen.
	 */
	private void login(Host host, String user, String password) {
		type(host.top(), R.id.edit_username, user);
		type(host.top(), R.id.edit_password, password);
		click(host.top(), R.id.btn_login);
	}

	@Test
	public void logsInRemembersAndDeletesTheAccount() {
		StandIn s = Steps.standIn();
		Host host = start();
		// A known name with a wrong password gives the password-error toast, and an unknown name
		// with the right password gives the user-not-exists toast.
		login(host, "bob", "bob99999");
		toast(host, R.string.log_passwd_error);
		login(host, "nobody", "bob12345");
		toast(host, R.string.log_user_not_exits);
		// Ticking remember before the good login is what makes the second start() find both fields
		// filled in.
		click(host.top(), R.id.checkBox_remembers);
		login(host, "bob", "bob12345");
		host.waitForTop(CustomTabActivity.class);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		// The three preferences are joined into one string so one assertion shows all of them, and
		// the proxy carries port 5060 after the host.
		assertEquals("bob localhost:5060 localhost", p.getString("pref_username_key", null) + " "
				+ p.getString("pref_proxy_key", null) + " " + p.getString("pref_stun_server_key", null));
		// The token kept in UserPreference must equal the one the StandIn data issued for this
		// user.
		assertEquals(s.data.users.get("bob").token, new UserPreference(app).getString("token"));
		host.close();
		// The camera folder path is taken before the delete so the check after it can see that the
		// folder was removed.
		File folder = new File(Sysconfig.getCamPath(app));

		host = start();
		Activity login = host.top();
		assertEquals("bob bob12345", text(login, R.id.edit_username) + " " + text(login, R.id.edit_password));
		// Deleting the first drop-down row and confirming it must clear the name field, drop the
		// user row and remove the camera folder.
		delete(host, dropDown(login));
		assertEquals("", text(login, R.id.edit_username));
		assertNull(new UserService(app).open().selUserinfo("bob"));
		assertFalse(folder.exists());

		// Each link opens an external page, and pump lets each intent go out before the next tap,
		// so host.external holds them in tap order with register first.
		click(login, R.id.title_btn_right);
		host.pump();
		click(login, R.id.findpasw);
		host.pump();
		assertEquals("https://localhost:8443/brivaro/reg/en/input.html", host.external.get(0).getDataString());
		assertEquals("https://localhost:8443/brivaro/account/en/forgetpwd.html", host.external.get(1).getDataString());
		host.close();
	}
}
