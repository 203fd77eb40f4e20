/*
 * Launches CallingInterfaceActivity alone and checks its navbar: the bar is visible, the right
 * button carries callinginterface_btnshow_text and that text is visible, and the left button
 * finishes the screen.
 */
package com.rennemex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallingInterfaceActivityTest {

	/** Issue 11, job 2: the navbar with the right button's text; the left button closes it. */
	@Test
	public void navbarAndLeftButtonCloses() {
		Host host = Host.launch(CallingInterfaceActivity.class);
		CallingInterfaceActivity screen = host.top(CallingInterfaceActivity.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.navbar).getVisibility());
		assertEquals(screen.getString(R.string.callinginterface_btnshow_text), screen.getBtnRight().getText().toString());
		assertTrue(Host.visibleTexts(screen.getWindow().getDecorView())
				.contains(screen.getString(R.string.callinginterface_btnshow_text)));

		Steps.click(screen, R.id.title_btn_left);
		host.pump();
		// A null top means the only activity finished, with nothing left under it.
		assertNull(host.top());
		host.close();
	}
}
