package com.rennemex.test;

import android.app.Activity;
import android.app.ActivityGroup;

import com.rennemex.main.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/**
 * Starts the app as a user would (README: "Start the app"): the stand-in servers, then
 * StartActivity under Robolectric as the host; prints the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() {
		StandIn.start();
		Host host = Host.launch(StartActivity.class);
		host.run(3000);
		Activity top = host.top();
		System.out.println("screen: " + top.getClass().getName());
		if (top instanceof ActivityGroup && ((ActivityGroup) top).getLocalActivityManager().getCurrentActivity() != null) {
			System.out.println("tab: " + ((ActivityGroup) top).getLocalActivityManager().getCurrentActivity().getClass().getName());
		}
		System.out.println("texts: " + Host.visibleTexts(top.getWindow().getDecorView()));
		host.close();
	}
}
