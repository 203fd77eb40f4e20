/*
 * Stand-in for the servers and devices the app talks to, which can't be had here: the cloud
 * platform (HTTPS, CloudServer), the SIP registrar and proxy (UDP, SipServer) and the cameras
 * behind it. One process holds them all, with their state (Data) in memory.
 */
package standin;

/** Starts the stand-in: java standin.StandIn (the README says how). */
public final class StandIn {

	public static final int HTTPS_PORT = 8443;
	public static final int SIP_PORT = 5060;

	private static StandIn running;

	public volatile Data data;
	public final CloudServer cloud;
	public final SipServer sip;

	private StandIn() throws Exception {
		data = Data.load();
		sip = new SipServer(this, SIP_PORT);
		cloud = new CloudServer(this, HTTPS_PORT);
		sip.start();
		cloud.start();
	}

	/** The stand-in of this process, started on first use. */
	public static synchronized StandIn start() {
		if (running == null) {
			try {
				running = new StandIn();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in could not start", e);
			}
		}
		return running;
	}

	/** Back to the seed data, as at start; registrations are forgotten too. */
	public synchronized void reset() {
		data = Data.load();
		sip.reset();
	}

	public static void main(String[] args) throws Exception {
		StandIn s = start();
		System.out.println("stand-in cloud platform: https://" + s.data.host + ":" + HTTPS_PORT + "/brivaro/");
		System.out.println("stand-in SIP server and cameras: sip:" + s.data.host + ":" + SIP_PORT + " (UDP)");
		Thread.currentThread().join();
	}
}
