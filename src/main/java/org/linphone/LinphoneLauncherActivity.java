/*
 * After starting the service, polls LinphoneService.isReady every 30 ms on the main thread. When
 * it turns true, opens CustomTabActivity and finishes itself, so back does not return here.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.rennemex.main.CustomTabActivity;

/**
 * Opened after login: starts LinphoneService unless it runs, waits until it is ready, then opens
 * the main screen.
 */
public class LinphoneLauncherActivity extends Activity {

	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			mHandler.post(waitForService);
		}
	}

	private Runnable waitForService = new Runnable() {
		public void run() {
			if (LinphoneService.isReady()) {
				onServiceReady();
			} else {
				// isReady turns true only after the service's onCreate has built LinphoneManager,
				// so the tab screen can use the manager at once.
				mHandler.postDelayed(this, 30);
			}
		}
	};

	private void onServiceReady() {
		startActivity(new Intent(this, CustomTabActivity.class));
		finish();
	}
}
