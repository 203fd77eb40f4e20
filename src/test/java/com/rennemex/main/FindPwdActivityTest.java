/*
 * Drives FindPwdActivity's submit through its checks in order and then the cloud request that
 * mails a password. submit types the account and mail, taps submit and waits for the expected
 * toast. An empty account, an empty mail, a malformed mail and a mail that is not the account's
 * all stop before the cloud counts a mail. The matching pair raises passwordMails to 1, and an
 * unknown account brings up an alert dialog instead.
 */
package com.rennemex.main;

import static com.rennemex.main.LoginActivity_BlueTest.text;
import static com.rennemex.main.LoginActivity_BlueTest.toast;
import static com.rennemex.test.Steps.click;
import static com.rennemex.test.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utils.Navbar;
import com.rennemex.utils.UserPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FindPwdActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private void submit(Host host, String account, String mail, int toast) {
		type(host.top(), R.id.find_account, account);
		type(host.top(), R.id.find_email, mail);
		click(host.top(), R.id.btn_submit);
		toast(host, toast);
	}

	@Test
	public void checksInOrderThenAsksTheCloudToMailThePassword() {
		StandIn s = Steps.standIn();
		UserPreference up = new UserPreference(app);
		up.putString("userName", "bob");
		up.putString("email", "bob@example.com");
		Host host = Host.launch(FindPwdActivity.class);
		// The account field is filled from the userName stored in UserPreference before launch.
		assertEquals("bob", text(host.top(), R.id.find_account));

		submit(host, "", "bob@", R.string.input_account_number);
		submit(host, "bob", "", R.string.registered_mail);
		submit(host, "bob", "bob@", R.string.register_notify_email_error);
		submit(host, "bob", "alice@example.com", R.string.email_failed);
		assertEquals(0, s.data.users.get("bob").passwordMails);
		submit(host, "bob", "bob@example.com", R.string.back_password_success);
		assertEquals(1, s.data.users.get("bob").passwordMails);

		type(host.top(), R.id.find_account, "nobody");
		click(host.top(), R.id.btn_submit);
		host.waitFor("unknown user dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// This message appears only after the cloud answers, so the dialog is awaited first.
		assertEquals(app.getString(R.string.log_user_not_exits), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		((Navbar) host.top().findViewById(R.id.navbar)).getLeftBtn().performClick();
		host.pump();
		// The navbar's left button finishes the screen, and no activity remains.
		assertTrue(host.activities().isEmpty());
		host.close();
	}
}
