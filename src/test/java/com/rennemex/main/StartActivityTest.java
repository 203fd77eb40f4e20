/*
 * Tests StartActivity's guide pages and its hand-over to the splash and login screens. swipe()
 * sends a down, move and up sequence to the activity, page() reads the flipper's shown page, and
 * dotOn() reads whether a page dot is enabled. The first test pages through all four guide pages,
 * checks that there is no wrap at either end and that the start button shows only on the last
 * page, then taps it. It also checks that a later launch goes straight to login. The second test
 * times the splash and waits for the SIP domain to be resolved into preferences.
 */
package com.rennemex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.utils.RennemexPreference;
import com.rennemex.utils.UserPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/** A quick horizontal swipe over the screen, from x0 to x1. */
	static void swipe(StartActivity a, float x0, float x1) {
		// All three events share the down time t, so the gesture spans 40 ms with a midway move at
		// a constant y of 300.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, 300, 0));
	}

	static int page(StartActivity a) {
		return ((ViewFlipper) a.findViewById(R.id.viewflipper)).getDisplayedChild();
	}

	/**
	 * The dot for the current page is the enabled one, and the asserts treat enabled as on.
	 */
	static boolean dotOn(StartActivity a, int i) {
		return ((LinearLayout) a.findViewById(R.id.dot_layout)).getChildAt(i).isEnabled();
	}

	@Test
	public void guidePagesByFlingAndItsLastPageStartsTheApp() {
		Host host = Host.launch(StartActivity.class);
		StartActivity start = host.top(StartActivity.class);
		View startBtn = start.findViewById(R.id.start_btn);
		assertEquals(4, ((ViewFlipper) start.findViewById(R.id.viewflipper)).getChildCount());
		assertTrue(dotOn(start, 0));
		assertEquals(View.GONE, startBtn.getVisibility());

		swipe(start, 300, 250); // under 120 px: no page change
		assertEquals(0, page(start));
		swipe(start, 100, 300); // back on the first page: no wrap
		assertEquals(0, page(start));
		// Each right-to-left swipe of 200 px moves one page forward and moves the enabled dot from
		// p - 1 to p.
		for (int p = 1; p <= 3; p++) {
			swipe(start, 300, 100);
			assertEquals(p, page(start));
			assertTrue(dotOn(start, p));
			assertFalse(dotOn(start, p - 1));
		}
		swipe(start, 300, 100); // last page: no wrap
		assertEquals(3, page(start));
		// The start button shows only on the last page and hides again as soon as the user swipes
		// back.
		assertEquals(View.VISIBLE, startBtn.getVisibility());
		swipe(start, 100, 300);
		assertEquals(2, page(start));
		assertEquals(View.GONE, startBtn.getVisibility());
		// Back to page 3 so the start button is visible for the tap.
		swipe(start, 300, 100);

		startBtn.performClick();
		host.waitForTop(SplashActivity.class);
		// Tapping start stores isFirstStart as true, which is why the next launch skips the guide
		// and opens LoginActivity_Blue.
		assertTrue(new UserPreference(start).getBoolean("isFirstStart"));
		host.close();

		Host later = Host.launch(StartActivity.class);
		later.waitForTop(LoginActivity_Blue.class);
		later.close();
	}

	@Test
	public void splashResolvesTheSipDomainAndOpensLoginAfterTwoSeconds() {
		Host host = Host.launch(StartActivity.class);
		StartActivity start = host.top(StartActivity.class);
		for (int p = 1; p <= 3; p++) {
			swipe(start, 300, 100);
		}
		start.findViewById(R.id.start_btn).performClick();
		host.waitForTop(SplashActivity.class);
		// At 1800 ms the splash is still on top, and within 400 ms more, so by 2200 ms, it must
		// have handed over to the login screen.
		host.run(1800);
		assertTrue(host.top() instanceof SplashActivity);
		host.waitFor("login screen", () -> host.top() instanceof LoginActivity_Blue, 400);
		RennemexPreference pref = new RennemexPreference(RuntimeEnvironment.getApplication());
		// default_SipIp must end up holding the loopback address resolved for the SIP domain, and
		// the wait allows this to finish after the screen change.
		host.waitFor("the SIP domain resolved", () -> pref.getString("default_SipIp").equals("127.0.0.1"));
		host.close();
	}
}
