/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here:
 * its transport part, one SIP request or response in the text form of RFC 3261.
 */
package org.linphone.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SipMessage {
	private static final Map<String, String> COMPACT = Map.of("v", "Via", "f", "From", "t", "To", "i", "Call-ID",
			"m", "Contact", "l", "Content-Length", "c", "Content-Type");

	final String startLine;
	private final List<String[]> headers = new ArrayList<>();
	String body = "";

	private SipMessage(String startLine) {
		this.startLine = startLine;
	}

	static SipMessage request(String method, String uri) {
		return new SipMessage(method + " " + uri + " SIP/2.0");
	}

	/** The answer to this request, with its Via, From, To, Call-ID and CSeq. */
	SipMessage response(int code, String reason) {
		SipMessage r = new SipMessage("SIP/2.0 " + code + " " + reason);
		for (String[] h : headers) {
			if (h[0].equals("Via") || h[0].equals("From") || h[0].equals("To") || h[0].equals("Call-ID")
					|| h[0].equals("CSeq")) {
				r.headers.add(h.clone());
			}
		}
		return r;
	}

	static SipMessage parse(byte[] data, int length) {
		String text = new String(data, 0, length, StandardCharsets.UTF_8);
		int end = text.indexOf("\r\n\r\n");
		if (end < 0) {
			return null;
		}
		String[] lines = text.substring(0, end).split("\r\n");
		SipMessage m = new SipMessage(lines[0]);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				String name = lines[i].substring(0, colon).trim();
				m.headers.add(new String[] { COMPACT.getOrDefault(name.toLowerCase(Locale.ROOT), name),
						lines[i].substring(colon + 1).trim() });
			}
		}
		m.body = text.substring(end + 4);
		return m;
	}

	boolean isRequest() {
		return !startLine.startsWith("SIP/");
	}

	/** The request's method, or for a response the method it answers. */
	String method() {
		return isRequest() ? startLine.split(" ")[0] : get("CSeq").split(" ")[1];
	}

	String uri() {
		return startLine.split(" ")[1];
	}

	int status() {
		return Integer.parseInt(startLine.split(" ")[1]);
	}

	String get(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				return h[1];
			}
		}
		return null;
	}

	SipMessage add(String name, Object value) {
		headers.add(new String[] { name, String.valueOf(value) });
		return this;
	}

	/** Puts the header first (a new Via goes on top). */
	SipMessage push(String name, String value) {
		headers.add(0, new String[] { name, value });
		return this;
	}

	/** Sets the first header of that name. */
	SipMessage replace(String name, String value) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				h[1] = value;
				return this;
			}
		}
		return add(name, value);
	}

	SipMessage body(String type, String text) {
		add("Content-Type", type);
		body = text;
		return this;
	}

	byte[] bytes() {
		StringBuilder sb = new StringBuilder(startLine).append("\r\n");
		for (String[] h : headers) {
			if (!h[0].equals("Content-Length")) {
				sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
			}
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		sb.append("Content-Length: ").append(b.length).append("\r\n\r\n").append(body);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A header parameter such as tag or branch, or null. */
	static String param(String value, String name) {
		Matcher m = Pattern.compile(";\\s*" + name + "=([^;,\\s>]+)").matcher(value == null ? "" : value);
		return m.find() ? m.group(1) : null;
	}

	/** The parameters of a digest challenge or of credentials. */
	static String digestParam(String value, String name) {
		Matcher m = Pattern.compile("(?:^|[\\s,])" + name + "=(\"([^\"]*)\"|[^,\\s]+)").matcher(value);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
	}
}
