/*
 * Dialer screen: the Call button hands the AddressText to LinphoneManager.newOutgoingCall, which
 * trims the text and invites it only when something is left.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.rennemex.one.R;

import org.linphone.ui.AddressText;

/** The dialer FirstPage's test button opens: dials the typed SIP address. */
public class LinphoneActivity extends Activity implements View.OnClickListener {

	private AddressText mAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		mAddress = (AddressText) findViewById(R.id.Adress);
		findViewById(R.id.Call).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// getInstance throws unless LinphoneService has already created the manager, so this
		// screen needs the service running.
		LinphoneManager.getInstance().newOutgoingCall(mAddress);
	}
}
