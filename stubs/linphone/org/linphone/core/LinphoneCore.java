/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 * A small SIP user agent over UDP (RFC 3261): registration with digest authentication (RFC 2617),
 * text MESSAGEs and calls, all through the account's proxy. It carries no media.
 */
package org.linphone.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The SIP user agent: registration, MESSAGEs and calls over UDP to the account's proxy. */
public class LinphoneCore {

	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	/** How long a request waits for its final answer (for an INVITE: for its first answer). */
	private static final long TIMEOUT_MS = 5000;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** What a request's sender does with the answers; null stands for a timeout. */
	private interface Answer {
		void answer(SipMessage response);
	}

	private static final class Transaction {
		final SipMessage request;
		final InetSocketAddress to;
		final Answer answer;
		volatile long deadline;
		boolean authorized;

		Transaction(SipMessage request, InetSocketAddress to, Answer answer) {
			this.request = request;
			this.to = to;
			this.answer = answer;
		}
	}

	private final LinphoneCoreListener listener;
	private final DatagramSocket socket;
	private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
	private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
	private final List<LinphoneAuthInfo> authInfos = new CopyOnWriteArrayList<>();
	private final List<LinphoneProxyConfig> proxies = new CopyOnWriteArrayList<>();
	private final List<LinphoneCall> calls = new CopyOnWriteArrayList<>();
	private final AtomicInteger cseq = new AtomicInteger(1);
	private final String registerCallId = token();
	private final String registerTag = token();
	private LinphoneProxyConfig defaultProxy;

	LinphoneCore(LinphoneCoreListener listener) throws SocketException {
		this.listener = listener;
		socket = new DatagramSocket(0);
		Thread receiver = new Thread(this::receive, "SIP receiver " + socket.getLocalPort());
		receiver.setDaemon(true);
		receiver.start();
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	/** Adds the account and, when it registers, sends the REGISTER. */
	public void addProxyConfig(LinphoneProxyConfig cfg) {
		proxies.add(cfg);
		if (cfg.registerEnabled) {
			register(cfg, cfg.expires, null);
		}
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxy = cfg;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	/** Hands the events received since the last call to the listener. */
	public void iterate() {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Transaction> e : transactions.entrySet()) {
			if (now > e.getValue().deadline && transactions.remove(e.getKey()) != null) {
				e.getValue().answer.answer(null);
			}
		}
		for (Runnable event; (event = events.poll()) != null;) {
			event.run();
		}
	}

	/** Unregisters, ends the calls and closes the socket. */
	public void destroy() {
		if (socket.isClosed()) {
			return;
		}
		terminateAllCalls();
		CountDownLatch unregistered = new CountDownLatch(proxies.size());
		for (LinphoneProxyConfig cfg : proxies) {
			if (cfg.registered) {
				register(cfg, 0, unregistered);
			} else {
				unregistered.countDown();
			}
		}
		try {
			unregistered.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		socket.close();
		events.clear();
	}

	/** A bare name such as a camera serial is addressed at the account's domain. */
	public LinphoneChatRoom createChatRoom(String to) {
		return new LinphoneChatRoom(this, address(to));
	}

	public LinphoneCall invite(String to) {
		LinphoneCall call = new LinphoneCall(this, address(to), token(), token());
		calls.add(call);
		callState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		LinphoneProxyConfig cfg = proxy();
		if (cfg == null) {
			call.ended = true;
			callState(call, LinphoneCall.State.Error, "No account");
			callState(call, LinphoneCall.State.CallReleased, "Call released");
			return call;
		}
		sendInvite(call, cfg, true);
		return call;
	}

	public LinphoneCall getCurrentCall() {
		return calls.isEmpty() ? null : calls.get(0);
	}

	public int getCallsNb() {
		return calls.size();
	}

	public void terminateCall(LinphoneCall call) {
		if (call == null || call.ended) {
			return;
		}
		call.ended = true;
		if (call.established) {
			sendInDialog(call, "BYE");
		}
		callState(call, LinphoneCall.State.CallEnd, "Call terminated");
		callState(call, LinphoneCall.State.CallReleased, "Call released");
	}

	/**
	 * This stub always answers false, and terminateConference does nothing, whereas the real
	 * library reports and ends a running conference.
	 */
	public boolean isInConference() {
		return false;
	}

	public void terminateConference() {
	}

	public void terminateAllCalls() {
		for (LinphoneCall call : calls) {
			terminateCall(call);
		}
	}

	/** The angle to turn the captured image by; this core captures no video, so there is nothing to turn. */
	public void setDeviceRotation(int rotation) {
	}

	/** Offers the call's media again (a re-INVITE), with the params given or the current ones. */
	public void updateCall(LinphoneCall call, LinphoneCallParams params) {
		LinphoneProxyConfig cfg = proxy();
		if (call.established && !call.ended && cfg != null) {
			sendInvite(call, cfg, params != null ? params.getVideoEnabled() : call.video);
		}
	}

	// ---- registration

	private void register(LinphoneProxyConfig cfg, int expires, CountDownLatch done) {
		LinphoneAddress identity = LinphoneAddress.parse(cfg.identity);
		InetSocketAddress proxy = proxyAddress(cfg);
		if (expires > 0) {
			event(() -> listener.registrationState(this, cfg, RegistrationState.RegistrationProgress, "Registration in progress"));
		}
		if (proxy == null) {
			event(() -> listener.registrationState(this, cfg, RegistrationState.RegistrationFailed, "Unknown proxy " + cfg.proxy));
			return;
		}
		SipMessage r = SipMessage.request("REGISTER", "sip:" + identity.getDomain())
				.add("From", "<" + identity.asString() + ">;tag=" + registerTag).add("To", "<" + identity.asString() + ">")
				.add("Call-ID", registerCallId).add("CSeq", cseq.getAndIncrement() + " REGISTER")
				.add("Contact", "<sip:" + identity.getUserName() + "@" + localHostPort(proxy) + ">").add("Expires", expires);
		send(r, proxy, response -> {
			int code = code(response);
			if (code < 200) {
				return;
			}
			cfg.registered = code < 300 && expires > 0;
			if (done != null) {
				done.countDown();
				return;
			}
			RegistrationState state = code >= 300 ? RegistrationState.RegistrationFailed
					: expires > 0 ? RegistrationState.RegistrationOk : RegistrationState.RegistrationCleared;
			String reason = reason(response);
			event(() -> listener.registrationState(this, cfg, state, reason));
		});
	}

	// ---- messages

	void sendMessage(LinphoneChatRoom room, LinphoneChatMessage message, LinphoneChatMessage.StateListener l) {
		event(() -> l.onLinphoneChatMessageStateChanged(message, LinphoneChatMessage.State.InProgress));
		LinphoneProxyConfig cfg = proxy();
		InetSocketAddress proxy = cfg == null ? null : proxyAddress(cfg);
		if (proxy == null) {
			event(() -> l.onLinphoneChatMessageStateChanged(message, LinphoneChatMessage.State.NotDelivered));
			return;
		}
		SipMessage m = SipMessage.request("MESSAGE", room.getPeerAddress().asString())
				.add("From", "<" + cfg.identity + ">;tag=" + token()).add("To", "<" + room.getPeerAddress().asString() + ">")
				.add("Call-ID", token()).add("CSeq", cseq.getAndIncrement() + " MESSAGE")
				.body("text/plain;charset=UTF-8", message.getText());
		send(m, proxy, response -> {
			int code = code(response);
			if (code >= 200) {
				LinphoneChatMessage.State state = code < 300 ? LinphoneChatMessage.State.Delivered
						: LinphoneChatMessage.State.NotDelivered;
				event(() -> l.onLinphoneChatMessageStateChanged(message, state));
			}
		});
	}

	LinphoneAddress identity() {
		LinphoneProxyConfig cfg = proxy();
		return cfg == null ? null : LinphoneAddress.parse(cfg.identity);
	}

	// ---- calls

	private void sendInvite(LinphoneCall call, LinphoneProxyConfig cfg, boolean video) {
		InetSocketAddress proxy = proxyAddress(cfg);
		String local = localHostPort(proxy);
		String host = local.substring(0, local.lastIndexOf(':'));
		call.offeredVideo = video;
		SipMessage inv = dialogRequest(call, "INVITE")
				.add("Contact", "<sip:" + LinphoneAddress.parse(cfg.identity).getUserName() + "@" + local + ">")
				.body("application/sdp", sdp(host, video));
		boolean reinvite = call.established;
		send(inv, proxy, response -> {
			int code = code(response);
			if (code < 200) {
				if (!reinvite) {
					callState(call, code == 180 ? LinphoneCall.State.OutgoingRinging : LinphoneCall.State.OutgoingProgress, reason(response));
				}
				return;
			}
			if (code >= 300) {
				if (response != null) {
					sendAck(call, response, SipMessage.param(response.get("Via"), "branch"));
				}
				if (!reinvite && !call.ended) {
					call.ended = true;
					callState(call, LinphoneCall.State.Error, reason(response));
					callState(call, LinphoneCall.State.CallReleased, "Call released");
				}
				return;
			}
			call.remoteTag = SipMessage.param(response.get("To"), "tag");
			sendAck(call, response, branch());
			call.video = call.offeredVideo && response.body.matches("(?s).*m=video [1-9].*");
			if (call.ended) {
				sendInDialog(call, "BYE");
			} else if (!reinvite) {
				call.established = true;
				callState(call, LinphoneCall.State.Connected, "Connected");
				callState(call, LinphoneCall.State.StreamsRunning, "Streams running");
			}
		});
	}

	private SipMessage dialogRequest(LinphoneCall call, String method) {
		String peer = call.getRemoteAddress().asString();
		return SipMessage.request(method, peer).add("From", "<" + identity().asString() + ">;tag=" + call.localTag)
				.add("To", "<" + peer + ">" + (call.remoteTag == null ? "" : ";tag=" + call.remoteTag))
				.add("Call-ID", call.callId).add("CSeq", cseq.getAndIncrement() + " " + method);
	}

	private void sendInDialog(LinphoneCall call, String method) {
		LinphoneProxyConfig cfg = proxy();
		InetSocketAddress proxy = cfg == null ? null : proxyAddress(cfg);
		if (proxy != null) {
			send(dialogRequest(call, method), proxy, response -> {
			});
		}
	}

	private void sendAck(LinphoneCall call, SipMessage response, String branch) {
		String peer = call.getRemoteAddress().asString();
		SipMessage ack = SipMessage.request("ACK", peer).add("From", response.get("From")).add("To", response.get("To"))
				.add("Call-ID", call.callId).add("CSeq", response.get("CSeq").split(" ")[0] + " ACK");
		InetSocketAddress proxy = proxyAddress(proxy());
		ack.push("Via", "SIP/2.0/UDP " + localHostPort(proxy) + ";rport;branch=" + branch);
		write(ack, proxy);
	}

	private static String sdp(String host, boolean video) {
		String ip = host.contains(":") ? "IP6 " + host.replaceAll("[\\[\\]]", "") : "IP4 " + host;
		long session = System.currentTimeMillis() / 1000;
		return "v=0\r\no=- " + session + " " + session + " IN " + ip + "\r\ns=Talk\r\nc=IN " + ip + "\r\nt=0 0\r\n"
				+ "m=audio 7078 RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
				+ (video ? "m=video 9078 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" : "");
	}

	private void callState(LinphoneCall call, LinphoneCall.State state, String message) {
		event(() -> {
			call.state = state;
			if (state == LinphoneCall.State.CallReleased) {
				calls.remove(call);
				call.stopRecording();
			}
			listener.callState(this, call, state, message);
		});
	}

	// ---- transport

	private void event(Runnable r) {
		events.add(r);
	}

	private void send(SipMessage request, InetSocketAddress to, Answer answer) {
		request.push("Via", "").add("Max-Forwards", 70);
		post(new Transaction(request, to, answer));
	}

	/** Sends the transaction's request with a new branch in its Via. */
	private void post(Transaction tx) {
		String branch = branch();
		tx.request.replace("Via", "SIP/2.0/UDP " + localHostPort(tx.to) + ";rport;branch=" + branch);
		tx.deadline = System.currentTimeMillis() + TIMEOUT_MS;
		transactions.put(branch, tx);
		write(tx.request, tx.to);
	}

	/**
	 * Each request is sent only once, because this stub never retransmits over UDP and a lost
	 * datagram ends in the five-second timeout, whereas the real library resends unanswered UDP
	 * requests on the RFC 3261 timers.
	 */
	private void write(SipMessage m, InetSocketAddress to) {
		byte[] b = m.bytes();
		try {
			socket.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			// a closed socket or an unreachable proxy: the request times out
		}
	}

	private void receive() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				return;
			}
			SipMessage m = SipMessage.parse(p.getData(), p.getLength());
			if (m == null) {
				continue;
			}
			if (m.isRequest()) {
				onRequest(m, (InetSocketAddress) p.getSocketAddress());
			} else {
				onResponse(m);
			}
		}
	}

	private void onResponse(SipMessage response) {
		String branch = SipMessage.param(response.get("Via"), "branch");
		Transaction tx = branch == null ? null : transactions.get(branch);
		if (tx == null) {
			return;
		}
		int code = response.status();
		if (code < 200) {
			if (tx.request.method().equals("INVITE")) {
				tx.deadline = Long.MAX_VALUE;
			}
			tx.answer.answer(response);
			return;
		}
		transactions.remove(branch);
		if ((code == 401 || code == 407) && !tx.authorized && authorize(tx, response)) {
			return;
		}
		tx.answer.answer(response);
	}

	/** Sends the request again with digest credentials (RFC 2617) for the challenge. */
	private boolean authorize(Transaction tx, SipMessage challenge) {
		SipMessage request = tx.request;
		String c = challenge.get(challenge.status() == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
		String user = LinphoneAddress.parse(request.get("From")).getUserName();
		LinphoneAuthInfo info = null;
		for (LinphoneAuthInfo a : authInfos) {
			if (a.username.equals(user)) {
				info = a;
			}
		}
		if (c == null || info == null) {
			return false;
		}
		String realm = SipMessage.digestParam(c, "realm");
		String nonce = SipMessage.digestParam(c, "nonce");
		String qop = SipMessage.digestParam(c, "qop");
		String opaque = SipMessage.digestParam(c, "opaque");
		String method = request.method();
		String ha1 = md5(info.username + ":" + realm + ":" + info.password);
		String ha2 = md5(method + ":" + request.uri());
		String cnonce = token();
		boolean auth = qop != null && qop.matches("(.*,)?\\s*auth\\s*(,.*)?");
		String response = auth ? md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
		request.replace("CSeq", cseq.getAndIncrement() + " " + method);
		request.add(challenge.status() == 401 ? "Authorization" : "Proxy-Authorization", "Digest username=\"" + info.username
				+ "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + request.uri() + "\", response=\"" + response
				+ "\", algorithm=MD5" + (auth ? ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"" : "")
				+ (opaque != null ? ", opaque=\"" + opaque + "\"" : ""));
		Transaction again = new Transaction(request, tx.to, tx.answer);
		again.authorized = true;
		post(again);
		return true;
	}

	private void onRequest(SipMessage request, InetSocketAddress from) {
		String method = request.method();
		if (method.equals("ACK")) {
			return;
		}
		if (method.equals("MESSAGE")) {
			write(request.response(200, "OK"), from);
			LinphoneAddress sender = LinphoneAddress.parse(request.get("From"));
			LinphoneChatMessage message = new LinphoneChatMessage(request.body, sender);
			event(() -> listener.messageReceived(this, new LinphoneChatRoom(this, sender), message));
		} else if (method.equals("BYE")) {
			LinphoneCall call = null;
			for (LinphoneCall c : calls) {
				if (c.callId.equals(request.get("Call-ID"))) {
					call = c;
				}
			}
			write(request.response(call == null ? 481 : 200, call == null ? "Call Does Not Exist" : "OK"), from);
			if (call != null && !call.ended) {
				call.ended = true;
				callState(call, LinphoneCall.State.CallEnd, "Call ended by the far end");
				callState(call, LinphoneCall.State.CallReleased, "Call released");
			}
		} else if (method.equals("INVITE")) {
			// Every incoming INVITE is refused with 486 and the listener hears nothing, whereas
			// the real library reports the call to the listener as IncomingReceived.
			write(request.response(486, "Busy Here"), from);
		} else {
			write(request.response(501, "Not Implemented"), from);
		}
	}

	// ---- helpers

	private LinphoneProxyConfig proxy() {
		return defaultProxy != null ? defaultProxy : proxies.isEmpty() ? null : proxies.get(0);
	}

	private LinphoneAddress address(String to) {
		if (to.startsWith("sip:") || to.contains("@")) {
			return LinphoneAddress.parse(to);
		}
		LinphoneAddress identity = identity();
		return new LinphoneAddress(to, identity == null ? "" : identity.getDomain());
	}

	/** host:port of the config's proxy ("sip:" and parameters allowed; port 5060 when left out). */
	private static InetSocketAddress proxyAddress(LinphoneProxyConfig cfg) {
		String p = cfg.proxy.replaceFirst("^sips?:", "").replaceFirst(";.*$", "");
		int colon = p.lastIndexOf(':');
		boolean port = colon > p.lastIndexOf(']');
		InetSocketAddress a = new InetSocketAddress(port ? p.substring(0, colon) : p,
				port ? Integer.parseInt(p.substring(colon + 1)) : 5060);
		return a.isUnresolved() ? null : a;
	}

	/** The address and port the proxy reaches this core's socket at. */
	private String localHostPort(InetSocketAddress proxy) {
		String host;
		try (DatagramSocket probe = new DatagramSocket()) {
			probe.connect(proxy);
			host = probe.getLocalAddress().getHostAddress();
		} catch (IOException e) {
			host = "127.0.0.1";
		}
		return (host.contains(":") ? "[" + host + "]" : host) + ":" + socket.getLocalPort();
	}

	private static int code(SipMessage response) {
		return response == null ? 408 : response.status();
	}

	private static String reason(SipMessage response) {
		return response == null ? "Request Timeout" : response.startLine.split(" ", 3)[2];
	}

	private static String branch() {
		return "z9hG4bK" + token();
	}

	private static String token() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
