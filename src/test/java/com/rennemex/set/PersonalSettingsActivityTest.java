/*
 * Checks the "more" tab after alice logs in. Each row opens its screen, and the main tab screen is
 * back on top once that screen finishes. Logout asks for confirmation, and only the positive
 * button stops the SIP service and ends every activity. The album row refuses without a storage
 * card, and the account screen shows the name and email. Each test drives a Host and pumps it
 * after every click, so the activities and services the app starts are created or destroyed before
 * the checks.
 */
package com.rennemex.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ViewGroup;

import com.rennemex.alarmdevice.BindAlarmDevice;
import com.rennemex.camera.InputWlanActivity;
import com.rennemex.camera.PersonalInfoActivity;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.one.R;
import com.rennemex.snap.pictures.SnapPicOnedirActivity;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The "more" tab after login, and my account. */
@RunWith(RobolectricTestRunner.class)
public class PersonalSettingsActivityTest {

	/** Logs alice in and shows the "more" tab. */
	private static Activity moreTab(Host host) {
		// The "more" tab is the third child of the bottom bar. The tab content lives inside the
		// group activity, so the screen shown comes from the group's local activity manager, not
		// from the host's stack.
		CustomTabActivity main = host.top(CustomTabActivity.class);
		((ViewGroup) main.findViewById(R.id.ll_bottom)).getChildAt(2).performClick();
		host.pump();
		return ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Checks that the latest alert dialog carries the expected message before pressing the given
	 * button. The pump then lets whatever the button starts or finishes take effect.
	 */
	private static void answer(Host host, String message, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		host.pump();
	}

	@Test
	public void eachRowOpensItsScreenAndLogoutAsksThenStopsTheSipService() {
		Host host = Steps.loginAs("alice", "alice123");
		Activity more = moreTab(host);
		assertTrue(host.serviceRunning(LinphoneService.class));
		// rows and screens are parallel arrays: the row at index i must open the activity at index
		// i.
		int[] rows = { R.id.albumbtn, R.id.mycountbtn, R.id.bind_AlarmDevice, R.id.networkset_btn, R.id.feedbackbtn,
				R.id.help_activity, R.id.attentionusbtn, R.id.about_btn };
		Class<?>[] screens = { SnapPicOnedirActivity.class, PersonalInfoActivity.class, BindAlarmDevice.class,
				InputWlanActivity.class, FeedBackActivity.class, HelpActivity.class, AttentionUsActivity.class, AboutActivity.class };
		for (int i = 0; i < rows.length; i++) {
			Steps.click(more, rows[i]);
			host.pump();
			assertEquals(screens[i], host.top().getClass());
			// Finishing the opened screen and pumping destroys it, so the next row is clicked from
			// the tab screen again.
			host.top().finish();
			host.pump();
			assertEquals(CustomTabActivity.class, host.top().getClass());
		}
		Steps.click(more, R.id.btn_logout);
		// The negative button must leave the service running and the main screen on top.
		answer(host, more.getString(R.string.logout_confirmation), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.serviceRunning(LinphoneService.class));
		assertEquals(CustomTabActivity.class, host.top().getClass());
		Steps.click(more, R.id.btn_logout);
		answer(host, more.getString(R.string.logout_confirmation), DialogInterface.BUTTON_POSITIVE);
		assertFalse(host.serviceRunning(LinphoneService.class));
		// the tab finishes, and with it the main screen around it
		assertTrue(host.activities().isEmpty());
		host.close();
	}

	@Test
	public void withoutAStorageCardTheAlbumRowOnlySaysSo() {
		Host host = Steps.loginAs("alice", "alice123");
		// Set only after login, so the login itself runs with the card present and only the album
		// row sees it removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity more = moreTab(host);
		Steps.click(more, R.id.albumbtn);
		host.pump();
		assertEquals(more.getString(R.string.sdcard_does_not_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(CustomTabActivity.class, host.top().getClass());
		host.close();
	}

	@Test
	public void myAccountShowsTheNameAndEmailAndOpensThePasswordChange() {
		Host host = Steps.loginAs("alice", "alice123");
		Steps.click(moreTab(host), R.id.mycountbtn);
		host.pump();
		Activity account = host.top(PersonalInfoActivity.class);
		String texts = Host.visibleTexts(account.getWindow().getDecorView()).toString();
		// The first argument of assertTrue is the failure message, so a failing check prints every
		// visible text of the account screen.
		assertTrue(texts, texts.contains("Account: alice") && texts.contains("Email: alice@example.com"));
		Steps.click(account, R.id.btnchangeps);
		host.pump();
		host.top(UpdatePsActivity.class);
		host.close();
	}
}
