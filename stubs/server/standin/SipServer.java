/*
 * Stand-in for the SIP registrar and proxy (UDP, RFC 3261, digest authentication of RFC 2617) and
 * for the cameras behind it, which answer the app's MESSAGEs and calls as the devices do.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SipServer {

	/** One SIP request or response in text form. */
	static final class Msg {
		final String startLine;
		final List<String[]> headers = new ArrayList<>();
		String body = "";

		Msg(String startLine) {
			this.startLine = startLine;
		}

		static Msg parse(byte[] data, int length) {
			String text = new String(data, 0, length, StandardCharsets.UTF_8);
			int end = text.indexOf("\r\n\r\n");
			if (end < 0) {
				return null;
			}
			String[] lines = text.substring(0, end).split("\r\n");
			Msg m = new Msg(lines[0]);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					String name = lines[i].substring(0, colon).trim();
					// Only these five compact header names are expanded, whereas RFC 3261 also
					// defines others, such as l for Content-Length and c for Content-Type; here
					// those stay as sent, so get("Content-Type") misses a header sent in compact
					// form.
					name = Map.of("v", "Via", "f", "From", "t", "To", "i", "Call-ID", "m", "Contact").getOrDefault(name, name);
					m.headers.add(new String[] { name, lines[i].substring(colon + 1).trim() });
				}
			}
			// The body is everything after the blank line and Content-Length is not read, unlike
			// RFC 3261, which over UDP cuts the body down to the Content-Length a message
			// declares.
			m.body = text.substring(end + 4);
			return m;
		}

		boolean isRequest() {
			return !startLine.startsWith("SIP/");
		}

		String method() {
			return startLine.split(" ")[0];
		}

		/** The user part of the request-URI, or of a header's URI. */
		static String user(String uriOrHeader) {
			Matcher m = Pattern.compile("sips?:([^@>;]+)@").matcher(uriOrHeader == null ? "" : uriOrHeader);
			return m.find() ? m.group(1) : null;
		}

		String get(String name) {
			for (String[] h : headers) {
				if (h[0].equalsIgnoreCase(name)) {
					return h[1];
				}
			}
			return null;
		}

		Msg add(String name, Object value) {
			headers.add(new String[] { name, String.valueOf(value) });
			return this;
		}

		Msg response(int code, String reason) {
			Msg r = new Msg("SIP/2.0 " + code + " " + reason);
			for (String[] h : headers) {
				if (h[0].equals("Via") || h[0].equals("From") || h[0].equals("Call-ID") || h[0].equals("CSeq")) {
					r.headers.add(h);
				} else if (h[0].equals("To")) {
					// the answering side's tag, the same for every answer in the dialog
					r.add("To", h[1].contains(";tag=") || code == 100 ? h[1]
							: h[1] + ";tag=" + Integer.toHexString(get("Call-ID").hashCode()));
				}
			}
			return r;
		}

		byte[] bytes() {
			StringBuilder sb = new StringBuilder(startLine).append("\r\n");
			for (String[] h : headers) {
				if (!h[0].equalsIgnoreCase("Content-Length")) {
					sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
				}
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			sb.append("Content-Length: ").append(b.length).append("\r\n\r\n").append(body);
			return sb.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	/** A call the app placed to a camera. */
	private static final class Dialog {
		String camera;
		InetSocketAddress caller;
		Msg invite;
		String tag;
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private final StandIn standIn;
	private final int port;
	private DatagramSocket socket;
	/** Each user's registered contact (address:port). */
	private final Map<String, InetSocketAddress> contacts = new ConcurrentHashMap<>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	/** Calls with the cameras, by Call-ID. */
	private final Map<String, Dialog> dialogs = new ConcurrentHashMap<>();
	/** MESSAGEs forwarded to users, by the branch of the proxy's Via: whom to relay the answer to. */
	private final Map<String, InetSocketAddress> forwarded = new ConcurrentHashMap<>();
	/** The cameras' own doings, a little after the request that caused them. */
	private final ScheduledExecutorService cameras = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in cameras");
		t.setDaemon(true);
		return t;
	});

	public SipServer(StandIn standIn, int port) {
		this.standIn = standIn;
		this.port = port;
	}

	public void start() throws Exception {
		socket = new DatagramSocket(port);
		Thread t = new Thread(this::receive, "stand-in SIP server");
		t.setDaemon(true);
		t.start();
	}

	/** Forgets registrations and calls. */
	public void reset() {
		contacts.clear();
		nonces.clear();
		dialogs.clear();
		forwarded.clear();
	}

	/** The cloud platform gave the user a new token: an earlier session of the user is squeezed out. */
	public void userLoggedIn(String user, String token) {
		sendMessage(user, "sip:" + standIn.data.host, "{\"method\":\"squeezed\",\"token\":" + JSONObject.quote(token) + "}");
	}

	/** The camera ends its calls (sends BYE to the caller). */
	public void hangUp(String sn) {
		for (Map.Entry<String, Dialog> e : dialogs.entrySet()) {
			Dialog d = e.getValue();
			if (d.camera.equals(sn) && dialogs.remove(e.getKey()) != null) {
				String from = d.invite.get("From");
				String contact = d.invite.get("Contact");
				Msg bye = new Msg("BYE " + contact.replaceFirst("^[^<]*<([^>]*)>.*$", "$1") + " SIP/2.0")
						.add("From", d.invite.get("To") + ";tag=" + d.tag).add("To", from).add("Call-ID", e.getKey())
						.add("CSeq", "1 BYE");
				send(bye, d.caller);
			}
		}
	}

	private void receive() {
		byte[] buf = new byte[65535];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				return;
			}
			Msg m = Msg.parse(p.getData(), p.getLength());
			InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
			if (m == null) {
				continue;
			}
			if (!m.isRequest()) {
				relay(m);
				continue;
			}
			switch (m.method()) {
			case "REGISTER":
				register(m, from);
				break;
			case "MESSAGE":
				message(m, from);
				break;
			case "INVITE":
				invite(m, from);
				break;
			case "ACK":
				break;
			case "BYE":
				reply(m, from, dialogs.remove(m.get("Call-ID")) != null ? 200 : 481);
				break;
			case "CANCEL":
				reply(m, from, 200);
				break;
			default:
				// This 405 carries no Allow header, though RFC 3261 requires a 405 response to
				// list the allowed methods in one.
				reply(m, from, 405);
			}
		}
	}

	// ---- registrar

	private void register(Msg m, InetSocketAddress from) {
		String user = Msg.user(m.get("To"));
		Data d = standIn.data;
		String realm;
		String password;
		synchronized (d) {
			realm = d.host;
			Data.User u = user == null ? null : d.users.get(user);
			password = u == null ? null : u.passwdMd5;
		}
		String auth = m.get("Authorization");
		if (auth == null) {
			String nonce = Long.toHexString(RANDOM.nextLong());
			nonces.add(nonce);
			send(m.response(401, "Unauthorized").add("WWW-Authenticate",
					"Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5"), from);
			return;
		}
		if (password == null || !digestOk(auth, "REGISTER", user, realm, password)) {
			reply(m, from, 403);
			return;
		}
		String contact = m.get("Contact");
		String expires = m.get("Expires");
		Matcher c = Pattern.compile("sips?:(?:[^@>;]*@)?(\\[[^\\]]+\\]|[^:;>]+)(?::(\\d+))?").matcher(contact == null ? "" : contact);
		if (expires == null && contact != null && contact.contains("expires=")) {
			expires = contact.replaceFirst(".*expires=(\\d+).*", "$1");
		}
		if (!c.find()) {
			reply(m, from, 400);
			return;
		}
		InetSocketAddress address = new InetSocketAddress(c.group(1).replaceAll("[\\[\\]]", ""),
				c.group(2) == null ? 5060 : Integer.parseInt(c.group(2)));
		if ("0".equals(expires)) {
			contacts.remove(user, address);
			reply(m, from, 200);
		} else {
			// The binding stays until a REGISTER with an expiry of 0 or a reset, whatever expiry
			// the 200 grants; an RFC 3261 registrar drops a binding once its expiry passes.
			contacts.put(user, address);
			send(m.response(200, "OK").add("Contact", contact).add("Expires", expires == null ? 3600 : expires), from);
		}
	}

	private boolean digestOk(String auth, String method, String user, String realm, String password) {
		String nonce = param(auth, "nonce");
		String qop = param(auth, "qop");
		if (!user.equals(param(auth, "username")) || !realm.equals(param(auth, "realm")) || nonce == null
				|| !nonces.remove(nonce)) {
			return false;
		}
		String ha1 = Data.md5(user + ":" + realm + ":" + password);
		String ha2 = Data.md5(method + ":" + param(auth, "uri"));
		String expected = qop == null ? Data.md5(ha1 + ":" + nonce + ":" + ha2)
				: Data.md5(ha1 + ":" + nonce + ":" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":" + qop + ":" + ha2);
		return expected.equals(param(auth, "response"));
	}

	private static String param(String value, String name) {
		Matcher m = Pattern.compile("(?:^|[\\s,])" + name + "=(\"([^\"]*)\"|[^,\\s]+)").matcher(value);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
	}

	// ---- proxy and cameras

	/** The user part of the request-URI when it is at this server's domain; null otherwise. */
	private static String localUser(Msg m, Data d) {
		Matcher u = Pattern.compile("^\\S+ sips?:([^@>;]+)@([^:;>\\s]+)").matcher(m.startLine);
		return u.find() && u.group(2).equalsIgnoreCase(d.host) ? u.group(1) : null;
	}

	private Data.Camera camera(Data d, String sip) {
		for (Data.Camera c : d.cameras.values()) {
			if (c.sip.equals(sip)) {
				return c;
			}
		}
		return null;
	}

	private void message(Msg m, InetSocketAddress from) {
		String sender = Msg.user(m.get("From"));
		Data d = standIn.data;
		String to = localUser(m, d);
		Data.Camera c;
		boolean online;
		boolean user;
		synchronized (d) {
			c = camera(d, to);
			online = c != null && c.online;
			if (online) {
				c.received.add(m.body);
			}
			user = d.users.containsKey(to);
		}
		if (online) {
			reply(m, from, 200);
			cameraReceived(d, c, sender, m.body);
			return;
		}
		InetSocketAddress contact = c == null && to != null ? contacts.get(to) : null;
		if (contact == null) {
			reply(m, from, c != null || user ? 480 : 404);
			return;
		}
		String branch = "z9hG4bK" + Long.toHexString(RANDOM.nextLong());
		forwarded.put(branch, from);
		m.headers.add(0, new String[] { "Via", "SIP/2.0/UDP " + d.host + ":" + port + ";branch=" + branch });
		send(m, contact);
	}

	/** An answer to a forwarded MESSAGE goes back to its sender, less the proxy's Via. */
	private void relay(Msg response) {
		String via = response.get("Via");
		String branch = via == null ? null : via.replaceFirst(".*;branch=([^;,\\s]+).*", "$1");
		InetSocketAddress sender = branch == null ? null : forwarded.get(branch);
		if (sender == null) {
			return;
		}
		if (Integer.parseInt(response.startLine.split(" ")[1]) >= 200) {
			forwarded.remove(branch);
		}
		for (int i = 0; i < response.headers.size(); i++) {
			if (response.headers.get(i)[0].equals("Via")) {
				response.headers.remove(i);
				break;
			}
		}
		send(response, sender);
	}

	/** What a camera does with a text it received (read leniently: not every text is valid JSON). */
	private void cameraReceived(Data d, Data.Camera c, String sender, String text) {
		Matcher m = Pattern.compile("\"method\"\\s*:\\s*\"([^\"]*)\"|<method>([^<]*)</method>").matcher(text);
		String method = m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
		String from = "sip:" + c.sip + "@" + d.host;
		String sn = JSONObject.quote(c.sn);
		if (method.equals("getpic")) {
			later(d, 100, () -> sendMessage(sender, from, "{\"method\":\"pic\",\"param\":\"1\",\"devsn\":" + sn + "}"));
		} else if (method.equals("update")) {
			for (int percent = 25; percent <= 100; percent += 25) {
				String progress = "{\"method\":\"dlprogress\",\"param\":\"" + percent + "\",\"devsn\":" + sn + "}";
				later(d, percent * 8, () -> sendMessage(sender, from, progress));
			}
			later(d, 1000, () -> {
				synchronized (d) {
					c.oldVersion = c.newVersion;
					c.update = 0;
				}
				sendMessage(sender, from, "{\"method\":\"download\",\"param\":\"0\",\"devsn\":" + sn + "}");
			});
		} else if (method.equals("add_433")) {
			later(d, 100, () -> {
				String answer;
				synchronized (d) {
					answer = c.add433Answer;
					if (answer.equals("[1]")) {
						d.bindNewSubDevice(c);
					}
				}
				sendMessage(sender, from, "{\"method\":\"notify_add_433\",\"param\":" + answer + "}");
			});
		}
	}

	/** Runs a camera's doing after the delay, unless the stand-in was reset meanwhile. */
	private void later(Data d, long millis, Runnable r) {
		cameras.schedule(() -> {
			if (standIn.data == d) {
				r.run();
			}
		}, millis, TimeUnit.MILLISECONDS);
	}

	/** A MESSAGE to the user's registered contact; dropped when the user has none. */
	private void sendMessage(String user, String from, String text) {
		InetSocketAddress contact = user == null ? null : contacts.get(user);
		if (contact == null) {
			return;
		}
		String host = standIn.data.host;
		Msg m = new Msg("MESSAGE sip:" + user + "@" + host + " SIP/2.0").add("From", "<" + from + ">;tag=" + token())
				.add("To", "<sip:" + user + "@" + host + ">").add("Call-ID", token()).add("CSeq", "1 MESSAGE")
				.add("Content-Type", "text/plain;charset=UTF-8");
		m.body = text;
		send(m, contact);
	}

	private void invite(Msg m, InetSocketAddress from) {
		String callId = m.get("Call-ID");
		Dialog dialog = dialogs.get(callId);
		if (dialog != null) {
			answer(m, from, dialog.camera);
			return;
		}
		Data d = standIn.data;
		Data.Camera c;
		synchronized (d) {
			c = camera(d, localUser(m, d));
			if (c != null && c.online) {
				c.callsAnswered++;
			}
		}
		if (c == null || !c.online) {
			reply(m, from, c == null ? 404 : 480);
			return;
		}
		dialog = new Dialog();
		dialog.camera = c.sn;
		dialog.caller = from;
		dialog.invite = m;
		dialog.tag = Integer.toHexString(callId.hashCode());
		dialogs.put(callId, dialog);
		reply(m, from, 100);
		reply(m, from, 180);
		answer(m, from, c.sip);
	}

	/** 200 with an SDP answer: the first format of each offered audio and video stream. */
	private void answer(Msg invite, InetSocketAddress from, String sip) {
		String host = standIn.data.host;
		StringBuilder sdp = new StringBuilder("v=0\r\no=" + sip + " 1 1 IN IP4 127.0.0.1\r\ns=camera\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n");
		Matcher media = Pattern.compile("m=(audio|video) \\d+ (\\S+) (\\d+)").matcher(invite.body);
		while (media.find()) {
			String pt = media.group(3);
			sdp.append("m=").append(media.group(1)).append(media.group(1).equals("audio") ? " 8000 " : " 8002 ")
					.append(media.group(2)).append(' ').append(pt).append("\r\n");
			Matcher rtpmap = Pattern.compile("a=rtpmap:" + pt + " [^\r\n]+").matcher(invite.body);
			if (rtpmap.find()) {
				sdp.append(rtpmap.group()).append("\r\n");
			}
		}
		Msg ok = invite.response(200, "OK").add("Contact", "<sip:" + sip + "@" + host + ":" + port + ">")
				.add("Content-Type", "application/sdp");
		ok.body = sdp.toString();
		send(ok, from);
	}

	private void reply(Msg request, InetSocketAddress to, int code) {
		send(request.response(code, reason(code)), to);
	}

	private static String reason(int code) {
		switch (code) {
		case 100: return "Trying";
		case 180: return "Ringing";
		case 200: return "OK";
		case 400: return "Bad Request";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 480: return "Temporarily Unavailable";
		default: return "Call/Transaction Does Not Exist";
		}
	}

	private void send(Msg m, InetSocketAddress to) {
		if (m.isRequest() && m.get("Via") == null) {
			m.headers.add(0, new String[] { "Via", "SIP/2.0/UDP " + standIn.data.host + ":" + port + ";branch=z9hG4bK" + token() });
			m.add("Max-Forwards", 70);
		}
		byte[] b = m.bytes();
		try {
			socket.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			// the contact is gone: like a lost datagram
		}
	}

	private static String token() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}
}
