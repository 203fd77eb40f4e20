package org.linphone;

import static org.junit.Assert.assertTrue;

import com.rennemex.main.CustomTabActivity;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After login the SIP service runs and the account registers at the proxy the login wrote. */
@RunWith(RobolectricTestRunner.class)
public class LinphoneServiceTest {

	@Test
	public void loginRegistersAndOpensTheMainScreen() {
		Host host = Steps.loginAs("alice", "alice123");
		assertTrue(LinphoneService.isReady());
		host.waitFor("registration", () -> LinphoneManager.getLc().getDefaultProxyConfig().isRegistered());
		host.top(CustomTabActivity.class);
		host.close();
	}
}
