/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 */
package org.linphone.core;

/** One text MESSAGE, sent or received. */
public class LinphoneChatMessage {

	/** Delivery states; value() is what the app compares: 0 Idle, 1 InProgress, 2 Delivered, 3 NotDelivered. */
	public enum State {
		Idle(0), InProgress(1), Delivered(2), NotDelivered(3);

		private final int value;

		State(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	public interface StateListener {
		void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);
	}

	private final String text;
	private final LinphoneAddress from;
	private Object data;

	LinphoneChatMessage(String text, LinphoneAddress from) {
		this.text = text;
		this.from = from;
	}

	public String getText() {
		return text;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
