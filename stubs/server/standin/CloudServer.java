/*
 * Stand-in for the cloud platform (HTTPS): being written.
 */
package standin;

public class CloudServer {
	public CloudServer(StandIn standIn, int port) {
	}

	public void start() throws Exception {
	}
}
