/*
 * Stand-in for the SIP registrar and proxy, and the cameras behind it: being written.
 */
package standin;

public class SipServer {
	public SipServer(StandIn standIn, int port) {
	}

	public void start() throws Exception {
	}

	/** Forgets registrations and calls. */
	public void reset() {
	}

	/** The cloud platform gave the user a new token: an earlier session of the user is squeezed out. */
	public void userLoggedIn(String user, String token) {
	}
}
