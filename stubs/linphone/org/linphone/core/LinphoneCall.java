/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

/** One call, placed with LinphoneCore.invite. */
public class LinphoneCall {

	public enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
		Error, CallEnd, CallReleased
	}

	public State getState() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public LinphoneAddress getRemoteAddress() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public boolean cameraEnabled() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public LinphoneCallParams getCurrentParamsCopy() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	/** Writes the picture now shown as a JPEG file at path. */
	public void takeSnapshot(String path) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	/** Records the call's video into an .mp4 file at path until stopRecording. */
	public void startRecording(String path) {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}

	public void stopRecording() {
		throw new UnsupportedOperationException("SIP stand-in pending");
	}
}
