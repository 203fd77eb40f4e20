package com.brivaro.http_utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.rennemex.test.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.brivaro.TestActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomEditboxTest {

	/**
	 * Issue 11, job 4: placed in a screen's layout (as a layout inflater builds it), the control
	 * shows its label and field; typing shows the clear image, tapping it empties the field and
	 * hides the image again.
	 */
	@Test
	public void clearImageFollowsTheText() {
		Host host = Host.launch(TestActivity.class);
		LinearLayout layout = new LinearLayout(host.top());
		CustomEditbox box = new CustomEditbox(host.top(), null);
		layout.addView(box);
		host.top().setContentView(layout);
		box.getLeftTitle().setText("Camera");
		box.getInputInfo().setText("Front door");
		host.pump();

		List<String> texts = Host.visibleTexts(layout);
		assertEquals("[Camera, Front door]", texts.toString());
		assertEquals(View.VISIBLE, box.getRightImage().getVisibility());
		assertEquals(0, ShadowToast.shownToastCount());

		box.getRightImage().performClick();
		host.pump();
		assertEquals("", box.getInputInfo().getText().toString());
		assertEquals(View.GONE, box.getRightImage().getVisibility());
		host.close();
	}
}
