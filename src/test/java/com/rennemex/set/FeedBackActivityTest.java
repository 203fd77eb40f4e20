/*
 * Drives the feedback screen reached from the "more" tab. Blank and over-long texts are refused
 * with a toast and reach no user record. A normal text is stored under the user and empties the
 * input. StandIn.start() gives the test the user records that the app's requests write, and the
 * test reads them after each send.
 */
package com.rennemex.set;

import static com.rennemex.test.Steps.click;
import static com.rennemex.test.Steps.type;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import com.rennemex.one.R;
import com.rennemex.test.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void refusesEmptyAndLongTextsAndSendsTheRest() {
		// moreRow logs alice in, opens the "more" tab and clicks the feedback row, so the feedback
		// screen is on top.
		Host host = UpdatePsActivityTest.moreRow("alice", "alice123", R.id.feedbackbtn);
		StandIn s = StandIn.start();
		FeedBackActivity fb = host.top(FeedBackActivity.class);
		type(fb, R.id.ed_feed_back_content, "   ");
		click(fb, R.id.title_btn_right);
		assertEquals(app.getString(R.string.content_not_empty), ShadowToast.getTextOfLatestToast());
		type(fb, R.id.ed_feed_back_content, "x".repeat(100));
		click(fb, R.id.title_btn_right);
		assertEquals(app.getString(R.string.conntent_length_error), ShadowToast.getTextOfLatestToast());
		// Lets 300 ms pass so that any request the refused sends might have started would land
		// before the empty list is checked.
		host.run(300);
		assertEquals(List.of(), s.data.users.get("alice").feedback);

		type(fb, R.id.ed_feed_back_content, "Très bien, merci !");
		click(fb, R.id.title_btn_right);
		host.waitFor("sent", () -> app.getString(R.string.sent_feedback_sucess).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("Très bien, merci !"), s.data.users.get("alice").feedback);
		assertEquals("", ((EditText) fb.findViewById(R.id.ed_feed_back_content)).getText().toString());
		host.close();
	}
}
