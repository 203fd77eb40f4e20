/*
 * Stand-in for the SIP registrar and proxy, and the cameras behind it: being written.
 */
package standin;

public class SipServer {
	public SipServer(StandIn standIn, int port) {
	}

	public void start() throws Exception {
	}

	public void reset() {
	}
}
