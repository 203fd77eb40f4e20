package com.rennemex.set;

import static com.rennemex.test.Steps.click;
import static com.rennemex.test.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.camera.PersonalInfoActivity;
import com.rennemex.main.LoginActivity_Blue;
import com.rennemex.main.StartActivity;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utils.UserPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneLauncherActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdatePsActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private Host login(String user, String password) {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		new UserPreference(app).putBoolean("isFirstStart", true);
		Host host = Host.launch(StartActivity.class);
		host.startServices = false;
		host.waitForTop(LoginActivity_Blue.class);
		type(host.top(), R.id.ed_userName, user);
		type(host.top(), R.id.ed_passWord, password);
		click(host.top(), R.id.btn_login);
		return host;
	}

	@Test
	public void changesThePasswordSoTheNextLoginNeedsIt() {
		StandIn s = Steps.standIn();
		Host host = login("alice", "alice123");
		host.waitForTop(LinphoneLauncherActivity.class);
		host.top().startActivity(new Intent(host.top(), PersonalInfoActivity.class));
		PersonalInfoActivity info = host.waitForTop(PersonalInfoActivity.class);
		assertEquals("Account: alice", ((TextView) info.findViewById(R.id.mycount_username)).getText().toString());
		assertEquals("Email: alice@example.com", ((TextView) info.findViewById(R.id.mycount_email)).getText().toString());
		click(info, R.id.btnchangeps);
		UpdatePsActivity up = host.waitForTop(UpdatePsActivity.class);
		EditText old = up.findViewById(R.id.ed_input_oldps), neu = up.findViewById(R.id.ed_input_new_ps), again = up.findViewById(R.id.ed_input_ensure_ps);

		type(up, R.id.ed_input_oldps, "alice999");
		type(up, R.id.ed_input_new_ps, "abc");
		type(up, R.id.ed_input_ensure_ps, "alice457");
		click(up, R.id.btnchangeps);
		assertEquals(app.getString(R.string.original_password_error), String.valueOf(old.getError()));
		assertEquals(app.getString(R.string.register_notify_ps_length_short), String.valueOf(neu.getError()));
		type(up, R.id.ed_input_oldps, "alice123");
		type(up, R.id.ed_input_new_ps, "alice456");
		click(up, R.id.btnchangeps);
		assertEquals(app.getString(R.string.different_ps), String.valueOf(again.getError()));
		host.run(500);
		assertEquals(Data.md5("alice123"), s.data.users.get("alice").passwdMd5);

		type(up, R.id.ed_input_ensure_ps, "alice456");
		click(up, R.id.btnchangeps);
		host.waitForTop(PersonalInfoActivity.class);
		assertEquals(app.getString(R.string.update_ps_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Data.md5("alice456"), s.data.users.get("alice").passwdMd5);
		assertEquals("alice456", new UserPreference(app).getString("passWord"));
		host.close();

		host = login("alice", "alice123");
		host.waitFor("wrong password toast", () -> app.getString(R.string.log_passwd_error).equals(ShadowToast.getTextOfLatestToast()));
		host.close();
		host = login("alice", "alice456");
		host.waitForTop(LinphoneLauncherActivity.class);
		host.close();
	}
}
