/*
 * Tests RegisterActivity's form against the StandIn data. fill() overwrites the four fields, and
 * answer() returns the latest alert unless it is the progress dialog. The first test registers a
 * new account and lands on LoginActivity with the fields filled in. The second test drives the
 * field checks on focus loss and on submit, the name-taken and mail-taken answers, and an error
 * status from the server. Between server answers ShadowAlertDialog.reset() clears the latest
 * dialog, so each wait sees only the new one.
 */
package com.rennemex.main;

import static com.rennemex.main.LoginActivity_BlueTest.text;
import static com.rennemex.test.Steps.click;
import static com.rennemex.test.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;

import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utils.RennemexPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Overwrites the account, password, confirmation and email fields in form order.
	 */
	private static void fill(RegisterActivity a, String name, String pass, String confirm, String mail) {
		type(a, R.id.re_edit_account, name);
		type(a, R.id.re_edit_ps, pass);
		type(a, R.id.re_editconfirmps, confirm);
		type(a, R.id.re_edit_email, mail);
	}

	/** The latest dialog when it is the server's answer, not the "Registering…" progress. */
	private static AlertDialog answer() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so without this instanceof check the waits below
		// would stop as soon as the progress shows.
		return d instanceof ProgressDialog ? null : d;
	}

	@Test
	public void createsTheAccountAndOpensLoginFilledIn() {
		StandIn s = Steps.standIn();
		Host host = Host.launch(RegisterActivity.class);
		fill(host.top(RegisterActivity.class), "carol", "carol123", "carol123", "carol@example.com");
		click(host.top(), R.id.title_btn_right);
		// A successful submit moves to LoginActivity with name and password filled in, and the
		// StandIn data holds the new user with the password's MD5 and the email.
		LoginActivity login = host.waitForTop(LoginActivity.class);
		assertEquals("carol", text(login, R.id.edit_username));
		assertEquals("carol123", text(login, R.id.edit_password));
		assertEquals(Data.md5("carol123"), s.data.users.get("carol").passwdMd5);
		assertEquals("carol@example.com", s.data.users.get("carol").email);
		host.close();
	}

	@Test
	public void checksEachFieldOnLeavingItAndOnSubmitAndShowsTakenNameAndMail() {
		StandIn s = Steps.standIn();
		Host host = Host.launch(RegisterActivity.class);
		RegisterActivity reg = host.top(RegisterActivity.class);
		EditText account = reg.findViewById(R.id.re_edit_account), pass = reg.findViewById(R.id.re_edit_ps);
		EditText confirm = reg.findViewById(R.id.re_editconfirmps), mail = reg.findViewById(R.id.re_edit_email);
		// Every value breaks one rule: a two-letter name, a five-character password, a
		// confirmation that differs from it, and an email with nothing after the @ sign.
		fill(reg, "ab", "12345", "1234567", "carol@");
		// Focusing each field in turn and then the first one again makes every field lose focus
		// once, which runs its check and sets its error text.
		for (EditText f : new EditText[] { account, pass, confirm, mail, account }) {
			f.requestFocus();
		}
		assertEquals(app.getString(R.string.register_notify_username_length_short), String.valueOf(account.getError()));
		assertEquals(app.getString(R.string.register_notify_ps_length_short), String.valueOf(pass.getError()));
		assertEquals(app.getString(R.string.register_notify_two_different_ps), String.valueOf(confirm.getError()));
		assertEquals(app.getString(R.string.register_notify_email_error), String.valueOf(mail.getError()));

		// On submit a 17-letter name also gets the short-length message, the password shows a
		// right-hand compound drawable, the empty confirmation and email get their input prompts,
		// and a toast blocks the request.
		fill(reg, "abcdefghijklmnopq", "carol123", "carol", "");
		click(reg, R.id.title_btn_right);
		assertEquals(app.getString(R.string.please_enter_the_correct), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.register_notify_username_length_short), String.valueOf(account.getError()));
		assertNotNull(pass.getCompoundDrawables()[2]);
		assertEquals(app.getString(R.string.register_input_ensure_ps), String.valueOf(confirm.getError()));
		assertEquals(app.getString(R.string.register_input_email), String.valueOf(mail.getError()));

		// An account name that already exists passes the local checks, and the server's answer
		// dialog shows the name-taken message.
		fill(reg, "alice", "carol123", "carol123", "carol@example.com");
		click(reg, R.id.title_btn_right);
		host.waitFor("taken name dialog", () -> answer() != null);
		assertEquals(app.getString(R.string.reg_user_name_error), shadowOf(answer()).getMessage());
		answer().dismiss();
		// The reset clears the latest dialog, so the next wait cannot match the name-taken one.
		ShadowAlertDialog.reset();

		fill(reg, "carol", "carol123", "carol123", "bob@example.com");
		click(reg, R.id.title_btn_right);
		host.waitFor("taken mail dialog", () -> answer() != null);
		assertEquals(app.getString(R.string.reg_mail_duplicate), shadowOf(answer()).getMessage());
		// Neither rejected attempt may add the new account to the StandIn data.
		assertFalse(s.data.users.containsKey("carol"));

		// the cloud answers with an error status: the progress goes and the failure shows
		ShadowAlertDialog.reset();
		// Changing httpsWebIp sends the same valid form to a path that answers with an error
		// status.
		new RennemexPreference(app).putString("httpsWebIp", "https://localhost:8443/x/");
		click(reg, R.id.title_btn_right);
		// Read right after the click, the latest dialog is the progress, kept so the test can
		// check it is hidden once the failure shows.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		host.waitFor("failure dialog", () -> answer() != null);
		assertEquals(app.getString(R.string.reg_error), shadowOf(answer()).getMessage());
		assertFalse(progress.isShowing());
		// After the failure the register screen stays on top.
		assertEquals(RegisterActivity.class, host.top().getClass());
		host.close();
	}
}
