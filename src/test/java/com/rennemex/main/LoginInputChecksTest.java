/*
 * Checks the newer login screen's local input checks, which run before any request starts. Three
 * bad inputs each give their own toast, and no dialog appears afterwards. The remember row then
 * flips the checkStatus preference and swaps the checkbox background, and a second tap flips both
 * back.
 */
package com.rennemex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utils.UserPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginInputChecksTest {

	@Test
	public void loginScreenChecksItsInputWithoutAsking() {
		UserPreference pref = new UserPreference(RuntimeEnvironment.getApplication());
		pref.putBoolean("isFirstStart", true);
		Host host = Host.launch(StartActivity.class);
		LoginActivity_Blue login = host.waitForTop(LoginActivity_Blue.class);
		// The title view must show the login string, which confirms that LoginActivity_Blue laid
		// out its own title.
		assertEquals(login.getString(R.string.login), ((TextView) login.findViewById(R.id.title)).getText().toString());

		// Cases and toasts pair by index: an empty name gives input_account_number, the name 1ab
		// gives username_format_error, and an empty password gives input_password.
		String[][] cases = { { "", "pw" }, { "1ab", "pw" }, { "abc", "" } };
		int[] toasts = { R.string.input_account_number, R.string.username_format_error, R.string.input_password };
		for (int i = 0; i < cases.length; i++) {
			Steps.type(login, R.id.ed_userName, cases[i][0]);
			Steps.type(login, R.id.ed_passWord, cases[i][1]);
			Steps.click(login, R.id.btn_login);
			assertEquals(login.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// A started request would show a dialog, so a null latest dialog shows that none of the
		// three taps got past the local checks.
		assertNull("no request was started", ShadowDialog.getLatestDialog());

		Steps.click(login, R.id.linear_remembers);
		// The background drawable is matched by the resource it was created from,
		// landing_interface_check_box_sl when set and landing_interface_check_box when clear.
		assertTrue(pref.getBoolean("checkStatus"));
		assertEquals(R.drawable.landing_interface_check_box_sl,
				shadowOf(login.findViewById(R.id.checkBox_remembers).getBackground()).getCreatedFromResId());
		Steps.click(login, R.id.linear_remembers);
		assertFalse(pref.getBoolean("checkStatus"));
		assertEquals(R.drawable.landing_interface_check_box,
				shadowOf(login.findViewById(R.id.checkBox_remembers).getBackground()).getCreatedFromResId());
		host.close();
	}
}
