/*
 * Exercises the settings screens reachable without login, each launched directly on a fresh Host.
 * The follow-us rows send browser and dialer intents, which the Host collects in its external list
 * instead of opening. The about screen shows the version, answers the update check with a toast,
 * opens the terms link and opens the four-page function introduction. Swipes go through fling, and
 * assertPage checks both the flipper's page and which page dot is enabled. Without a network,
 * every link only toasts and sends nothing.
 */
package com.rennemex.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utility.Sysconfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens of the "more" tab that need no login: follow us, about with its function introduction, help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static String texts(Activity a) {
		return Host.visibleTexts(a.getWindow().getDecorView()).toString();
	}

	@Test
	public void followUsOpensWeiboAndWebsiteInTheBrowserAndDialsTheHotline() {
		Host host = Host.launch(AttentionUsActivity.class);
		Activity a = host.top(AttentionUsActivity.class);
		// The failure message is the full visible text, so a missing website or hotline shows what
		// was on screen.
		assertTrue(texts(a), texts(a).contains(Sysconfig.BRIVARO_OFFICIAL_WEBSITE) && texts(a).contains(Sysconfig.SERVICE_HOTLINE));
		int[] rows = { R.id.sinaweibo, R.id.brivaro_official_website, R.id.service_hotline };
		// Indexes match rows: the hotline is dialled with a tel: URI and the other two are viewed.
		// external.get(i) relies on each click adding one intent, in row order.
		String[] uris = { Sysconfig.SINA_WEI_BO, Sysconfig.BRIVARO_OFFICIAL_WEBSITE, "tel:" + Sysconfig.SERVICE_HOTLINE };
		String[] actions = { Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_DIAL };
		for (int i = 0; i < rows.length; i++) {
			Steps.click(a, rows[i]);
			host.pump();
			Intent sent = host.external.get(i);
			assertEquals(actions[i], sent.getAction());
			assertEquals(uris[i], sent.getDataString());
		}
		Steps.click(a, R.id.title_btn_left);
		host.pump();
		// The title's back button finishes the only activity, so the stack ends empty.
		assertTrue(host.activities().isEmpty());
		host.close();
	}

	@Test
	public void aboutShowsTheVersionChecksForUpdatesAndOpensTermsAndTheIntroduction() {
		Host host = Host.launch(AboutActivity.class);
		Activity about = host.top(AboutActivity.class);
		assertTrue(texts(about), texts(about).contains("Rennemex One 1.0.0"));
		Steps.click(about, R.id.btn_check_update);
		assertEquals(ctx.getString(R.string.the_newest_version), ShadowToast.getTextOfLatestToast());
		Steps.click(about, R.id.btn_service_item);
		host.pump();
		assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
		assertEquals("https://localhost:8443/brivaro/en/policy.html", host.external.get(0).getDataString());

		Steps.click(about, R.id.btn_function_introduce);
		host.pump();
		FunctionIntroduction intro = host.top(FunctionIntroduction.class);
		// Each forward fling (from x 300 to x 100) moves one page on. The exit button shows only
		// on the last page, index 3.
		for (int page = 0; page < 4; page++) {
			assertPage(intro, page);
			assertEquals(page == 3 ? View.VISIBLE : View.GONE, intro.findViewById(R.id.exit_btn).getVisibility());
			fling(intro, 300, 100);
		}
		// After four forward flings the view is still on page 3, so the last one did not wrap to
		// page 0.
		assertPage(intro, 3);
		// A backward fling (100 to 300) returns to page 2 and hides the exit button again.
		fling(intro, 100, 300);
		assertPage(intro, 2);
		assertEquals(View.GONE, intro.findViewById(R.id.exit_btn).getVisibility());
		fling(intro, 300, 100);
		Steps.click(intro, R.id.exit_btn);
		host.pump();
		assertEquals(about, host.top());
		host.close();
	}

	@Test
	public void introductionTurnsOnlyOnLongSwipesAndNeverWraps() {
		Host host = Host.launch(FunctionIntroduction.class);
		FunctionIntroduction intro = host.top(FunctionIntroduction.class);
		// A backward fling on the first page stays on page 0. A 110-pixel swipe (300 to 190) is
		// too short to turn, while a 130-pixel one (300 to 170) turns, so the threshold lies
		// between the two.
		fling(intro, 100, 300);
		assertPage(intro, 0);
		fling(intro, 300, 190);
		assertPage(intro, 0);
		fling(intro, 300, 170);
		assertPage(intro, 1);
		host.close();
	}

	@Test
	public void helpShowsItsPageAndBackClosesIt() {
		Host host = Host.launch(HelpActivity.class);
		Activity help = host.top(HelpActivity.class);
		// Only the start is checked: the title text, then the first help heading.
		assertTrue(texts(help), texts(help).startsWith("[" + ctx.getString(R.string.help_title) + ", Add a camera"));
		Steps.click(help, R.id.title_btn_left);
		host.pump();
		assertTrue(host.activities().isEmpty());
		host.close();
	}

	@Test
	public void withoutANetworkTheLinksOnlySaySo() {
		// No active network for the whole test. ShadowToast.reset before each click makes sure the
		// toast read comes from that click.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Host host = Host.launch(AttentionUsActivity.class);
		List<Integer> ids = List.of(R.id.sinaweibo, R.id.brivaro_official_website, R.id.service_hotline);
		for (int id : ids) {
			ShadowToast.reset();
			Steps.click(host.top(), id);
			assertEquals(ctx.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
		}
		host.top().finish();
		host.pump();
		host.close();
		// A new host for the about screen: its terms link must also only toast, with no intent
		// reaching external.
		host = Host.launch(AboutActivity.class);
		ShadowToast.reset();
		Steps.click(host.top(), R.id.btn_service_item);
		host.pump();
		assertEquals(ctx.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
		assertEquals(new ArrayList<Intent>(), host.external);
		host.close();
	}

	/**
	 * dots holds the page indicators, and only the dot of the shown page may be enabled.
	 */
	private static void assertPage(FunctionIntroduction intro, int page) {
		assertEquals(page, ((ViewFlipper) intro.findViewById(R.id.viewflipper)).getDisplayedChild());
		ViewGroup dots = intro.findViewById(R.id.dot_layout);
		for (int i = 0; i < dots.getChildCount(); i++) {
			assertEquals("dot " + i, i == page, dots.getChildAt(i).isEnabled());
		}
	}

	/** A quick swipe across the screen from fromX to toX. */
	private static void fling(Activity a, float fromX, float toX) {
		// Down, a move to the midpoint, then up, 10 ms apart, all at y 200. For example, fling(a,
		// 300, 100) passes through x 200.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}
}
