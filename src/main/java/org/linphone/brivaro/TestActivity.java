/*
 * An activity that only prints one fixed line to standard output when it is created.
 */
package org.linphone.brivaro;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.print("this is a test doc!");
	}
}
