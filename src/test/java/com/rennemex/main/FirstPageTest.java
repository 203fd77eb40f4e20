package com.rennemex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.StandIn;

/** Issue 11, job 1: FirstPage's bind dialog, its dial button and the dialer its test button opens. */
@RunWith(RobolectricTestRunner.class)
public class FirstPageTest {

	@Test
	public void bindDialAndDialer() {
		// logged in once (the account and the cloud address are known), then FirstPage with the
		// SIP service started as the app starts it
		Steps.loginAs("alice", "alice123").close();
		UrlManager.addressPrefix = null; // a new process: only the preferences remain
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(Intent.ACTION_MAIN).setClass(app, LinphoneService.class));
		Host host = Host.launch(FirstPage.class);
		FirstPage page = host.top(FirstPage.class);
		host.waitFor("registered", () -> LinphoneManager.getLc().getDefaultProxyConfig().isRegistered());

		String toast = bind(host, page, "C10009");
		assertTrue(toast, toast.startsWith(page.getString(R.string.bind_device_success) + "{") && toast.contains("\"codeid\""));
		assertEquals("alice", camera("C10009").owner);
		// bob's camera is not free: the answer says so
		toast = bind(host, page, "C10003");
		assertTrue(toast, toast.startsWith(page.getString(R.string.failed_to_add_device) + "{"));

		Steps.type(page, R.id.getPhoneAddress, "sip:C10001@localhost");
		Steps.click(page, R.id.dial_remote);
		host.waitFor("C10001 answered", () -> camera("C10001").callsAnswered == 1 && LinphoneManager.getLc().getCurrentCall() != null
				&& LinphoneManager.getLc().getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
		StandIn.start().sip.hangUp("C10001");
		host.waitFor("the call ended", () -> LinphoneManager.getLc().getCallsNb() == 0);

		Steps.click(page, R.id.test_dial);
		LinphoneActivity dialer = host.waitForTop(LinphoneActivity.class);
		Steps.type(dialer, R.id.Adress, "sip:C10003@localhost");
		Steps.click(dialer, R.id.Call);
		host.waitFor("C10003 answered", () -> camera("C10003").callsAnswered == 1);
		assertEquals(1, camera("C10001").callsAnswered);
		host.close();
	}

	/** Binds the camera sn in the bind dialog; gives the toast that answers. */
	private static String bind(Host host, FirstPage page, String sn) {
		Steps.click(page, R.id.btn_add);
		AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) bind.findViewById(R.id.edit_serial_id)).setText(sn);
		((EditText) bind.findViewById(R.id.edit_serial_ps)).setText("123456");
		int toasts = ShadowToast.shownToastCount();
		bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the bind answer", () -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	private static Data.Camera camera(String sn) {
		Data d = StandIn.start().data;
		synchronized (d) {
			return d.cameras.get(sn);
		}
	}
}
