/*
 * Fetches a URL with a plain GET and returns the answer body as UTF-8 text, with five-second
 * connect and read limits.
 */
package com.brivaro.http_utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {

	/**
	 * GETs the URL and gives the body as text, or null when nothing could be read.
	 */
	public static String getJsonContent(String urlPath) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// A status of 400 or more reads the error stream, so a failed request still returns
			// the server's body; a null error stream gives "".
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			conn.disconnect();
			// The bytes are decoded as UTF-8 whatever charset the server names.
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, a timeout included, ends here.
			return null;
		}
	}
}
