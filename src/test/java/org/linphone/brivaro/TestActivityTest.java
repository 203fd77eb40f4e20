/*
 * Launches TestActivity under Robolectric while System.out is captured, then checks that it is the
 * top activity and printed its line.
 */
package org.linphone.brivaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennemex.test.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	/** Issue 11, job 3: TestActivity opens and prints its line. */
	@Test
	public void opensAndPrintsItsLine() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Host host;
		try {
			host = Host.launch(TestActivity.class);
		} finally {
			// Restoring System.out in finally stops a failing launch from leaving output captured
			// for the tests that follow.
			System.setOut(out);
		}
		assertEquals(TestActivity.class, host.top().getClass());
		assertTrue(printed.toString(), printed.toString().contains("this is a test doc!"));
		host.close();
	}
}
