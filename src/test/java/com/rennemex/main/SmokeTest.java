package com.rennemex.main;

import static org.junit.Assert.assertEquals;

import com.rennemex.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void startsOnTheGuide() {
		Host host = Host.launch(StartActivity.class);
		System.out.println(Host.visibleTexts(host.top().getWindow().getDecorView()));
		assertEquals(StartActivity.class, host.top().getClass());
	}
}
