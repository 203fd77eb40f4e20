package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.linphone.LinphoneManager;

/**
 * The field a SIP address is typed into; LinphoneManager.newOutgoingCall dials what it holds.
 */
public class AddressText extends EditText implements LinphoneManager.AddressType {

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
