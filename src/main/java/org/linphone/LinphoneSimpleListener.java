package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;

/**
 * What screens register with LinphoneManager.addListener to hear of the SIP core's events; each
 * event reaches the listeners that implement its interface, on the main thread.
 */
public interface LinphoneSimpleListener {

	public static interface LinphoneOnMessageReceivedListener extends LinphoneSimpleListener {
		void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id);
	}

	public static interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
	}

	public static interface LinphoneOnRegistrationStateChangedListener extends LinphoneSimpleListener {
		void onRegistrationStateChanged(LinphoneCore.RegistrationState state);
	}
}
