/*
 * Follows a password change end to end. moreRow logs in and opens the account row, from which the
 * change screen is reached. A wrong old password, a too-short new one and an unequal confirmation
 * each put an error on their own field and leave the stored hash alone. The valid change returns
 * to the account screen and updates both the hash and the saved preference. A fresh start then
 * refuses the old password and accepts the new one.
 */
package com.rennemex.set;

import static com.rennemex.test.Steps.click;
import static com.rennemex.test.Steps.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rennemex.camera.PersonalInfoActivity;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.main.LoginActivity_Blue;
import com.rennemex.main.StartActivity;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utils.UserPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdatePsActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Logs in and opens a row of the "more" tab. */
	static Host moreRow(String user, String password, int row) {
		Host host = Steps.loginAs(user, password);
		CustomTabActivity main = host.top(CustomTabActivity.class);
		((ViewGroup) main.findViewById(R.id.ll_bottom)).getChildAt(2).performClick();
		host.pump();
		click(((ActivityGroup) main).getLocalActivityManager().getCurrentActivity(), row);
		host.pump();
		return host;
	}

	/**
	 * String.valueOf turns a missing error into "null", so an unset error fails the comparison
	 * instead of throwing.
	 */
	private String error(Activity a, int id) {
		return String.valueOf(((EditText) a.findViewById(id)).getError());
	}

	@Test
	public void changesThePasswordSoTheNextLoginNeedsIt() {
		Host host = moreRow("alice", "alice123", R.id.mycountbtn);
		StandIn s = StandIn.start();
		click(host.top(PersonalInfoActivity.class), R.id.btnchangeps);
		UpdatePsActivity up = host.waitForTop(UpdatePsActivity.class);
		type(up, R.id.ed_input_oldps, "alice999");
		type(up, R.id.ed_input_new_ps, "abc");
		type(up, R.id.ed_input_ensure_ps, "alice457");
		click(up, R.id.btnchangeps);
		assertEquals(app.getString(R.string.original_password_error), error(up, R.id.ed_input_oldps));
		assertEquals(app.getString(R.string.register_notify_ps_length_short), error(up, R.id.ed_input_new_ps));
		type(up, R.id.ed_input_oldps, "alice123");
		type(up, R.id.ed_input_new_ps, "alice456");
		click(up, R.id.btnchangeps);
		assertEquals(app.getString(R.string.different_ps), error(up, R.id.ed_input_ensure_ps));
		// Lets 300 ms pass for any request the refused attempts might have sent, before checking
		// that the hash still belongs to alice123.
		host.run(300);
		assertEquals(Data.md5("alice123"), s.data.users.get("alice").passwdMd5);

		type(up, R.id.ed_input_ensure_ps, "alice456");
		click(up, R.id.btnchangeps);
		host.waitForTop(PersonalInfoActivity.class);
		assertEquals(app.getString(R.string.update_ps_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Data.md5("alice456"), s.data.users.get("alice").passwdMd5);
		assertEquals("alice456", new UserPreference(app).getString("passWord"));
		host.close();

		// A new Host through StartActivity, as on a fresh app start: the old password must now
		// bring the wrong-password toast.
		host = Host.launch(StartActivity.class);
		Activity login = host.waitForTop(LoginActivity_Blue.class);
		type(login, R.id.ed_passWord, "alice123");
		click(login, R.id.btn_login);
		host.waitFor("wrong password", () -> app.getString(R.string.log_passwd_error).equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.ed_passWord, "alice456");
		click(login, R.id.btn_login);
		host.waitForTop(CustomTabActivity.class);
		host.close();
	}
}
