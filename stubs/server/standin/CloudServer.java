/*
 * Stand-in for the cloud platform's web server (HTTPS, https://host:port/brivaro/): the actions
 * the app builds in model/UrlManager, answered with the JSON utils/JsonParse reads ("codeid" "0"
 * or the error codes the screens handle, and "message"), the camera and alarm pictures, the web
 * pages the app opens in the browser, and the old bind request of FirstPage. Its state is
 * StandIn.data. GET /brivaro/admin/scan?qr=.. (or scan(qr)) plays a camera that scanned the app's
 * QR code.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves HTTPS requests under a fixed path prefix, with a PKCS12 key loaded as a resource and a
 * cached pool of daemon threads. handle strips the prefix, parses the query into lists of values
 * and calls answer while holding the lock on the shared Data, so requests read and change users,
 * cameras and alarms one at a time; the SIP side hears of a login only after that lock is
 * released. answer first serves the bind path, pages and the actions that need no token, then
 * requires the name and latest token. Replies are JSON with codeid and message, except pages and
 * JPEG pictures; any exception becomes status 500.
 */
public class CloudServer {

	private final StandIn standIn;
	private final int port;
	private HttpsServer server;

	public CloudServer(StandIn standIn, int port) {
		this.standIn = standIn;
		this.port = port;
	}

	public void start() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(Data.resource("localhost.p12")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/brivaro/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in cloud");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** What one request gets back. */
	private static class Reply {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		/** A successful login: the user and his new token. */
		Data.User loggedIn;
		String token;
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String path = ex.getRequestURI().getRawPath().substring("/brivaro/".length());
			Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
			Data data = standIn.data;
			synchronized (data) {
				r = answer(data, path, q);
			}
			if (r.loggedIn != null) {
				standIn.sip.userLoggedIn(r.loggedIn.name, r.token);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = json("E_UNKNOWN_ERROR", String.valueOf(e));
			r.status = 500;
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	private Reply answer(Data data, String path, Map<String, List<String>> q) throws JSONException {
		if (path.startsWith("userName=")) {
			return legacyBind(data, params(path));
		}
		if (path.matches("reg/[\\w-]+/input\\.html|account/[\\w-]+/forgetpwd\\.html|[\\w-]+/policy\\.html")) {
			return page(path);
		}
		switch (path) {
		case "login.action":
			return login(data, q);
		case "reg/add.do":
			return register(data, q);
		case "account/getpassword.action": {
			Data.User u = data.users.get(p(q, "username"));
			if (p(q, "username").isEmpty()) {
				return json("MISS_USERNAME", "no user name");
			} else if (u == null) {
				return json("NOTEXIST_USERNAME", "no such user");
			}
			u.passwordMails++;
			return json("0", "a mail with the password went to " + u.email);
		}
		case "passwd.action": {
			Data.User u = data.users.get(p(q, "username"));
			if (u == null) {
				return json("E_NOTEXIST_USERNAME", "no such user");
			} else if (!u.passwdMd5.equalsIgnoreCase(p(q, "passwd"))) {
				return json("E_WRONG_USERPWD", "wrong password");
			} else if (p(q, "newpasswd").isEmpty()) {
				return json("E_MISS_USERPWD", "no new password");
			}
			u.passwdMd5 = p(q, "newpasswd").toLowerCase();
			return json("0", "password changed");
		}
		case "suggest.action": {
			Data.User u = data.users.get(p(q, "username"));
			if (u == null) {
				return json("E_NOTEXIST_USERNAME", "no such user");
			} else if (p(q, "msg").isEmpty()) {
				return json("E_MISS_MSG", "no text");
			}
			u.feedback.add(p(q, "msg"));
			return json("0", "thank you");
		}
		case "admin/scan": {
			String sn = scan(data, p(q, "qr"));
			return sn == null ? json("E_NOTEXIST_DEVSN", "no camera waits for this user") : json("0", "camera bound", "sn", sn);
		}
		default:
			break;
		}
		// the rest needs a logged-in user: name (userName or username) and the token of his latest login
		Data.User u = data.users.get(q.containsKey("userName") ? p(q, "userName") : p(q, "username"));
		boolean tokenOk = u != null && u.token != null && u.token.equals(p(q, "token"));
		switch (path) {
		case "bindSet.action":
			return tokenOk ? bindSet(data, u, q) : json("E_WRONG_TOKEN", "please log in again");
		case "dev_rename.action":
			return tokenOk ? rename(data, u, q) : json("E_WRONG_TOKEN", "please log in again");
		case "devctrl.action":
			return tokenOk ? devctrl(data, u, q) : json("E_WRONG_TOKEN", "please log in again");
		case "getnotify.action":
			return tokenOk ? notify(data, u) : json("E_WRONG_TOKEN", "please log in again");
		case "ipcamicon.action": {
			Data.Camera c = data.cameras.get(p(q, "sn"));
			if (!tokenOk) {
				return status(403, json("E_WRONG_TOKEN", "please log in again"));
			}
			return c == null || !u.name.equals(c.owner) ? status(404, json("E_NOTEXIST_DEVSN", "no such camera")) : jpeg(c.picture);
		}
		case "picdown.action": {
			if (!tokenOk) {
				return status(403, json("E_WRONG_TOKEN", "please log in again"));
			}
			Data.Camera c = data.cameras.get(p(q, "sn"));
			for (Data.Alarm a : data.alarms) {
				if (c != null && u.name.equals(c.owner) && a.sn.equals(c.sn) && a.pictures.containsKey(p(q, "file"))) {
					return jpeg(a.pictures.get(p(q, "file")));
				}
			}
			return status(404, json("E_NOTEXIST_PICTURE", "no such picture"));
		}
		default:
			return status(404, json("E_UNKNOWN_ACTION", "unknown action " + path));
		}
	}

	private Reply login(Data data, Map<String, List<String>> q) throws JSONException {
		Data.User u = data.users.get(p(q, "username"));
		if (!"login".equals(p(q, "action"))) {
			return json("E_UNKNOWN_ACTION", "unknown action");
		} else if (u == null) {
			return json("E_NOTEXIST_USERNAME", "no such user");
		} else if (p(q, "passwd").isEmpty()) {
			return json("E_MISS_USERPWD", "no password");
		} else if (!u.passwdMd5.equalsIgnoreCase(p(q, "passwd"))) {
			return json("E_WRONG_USERPWD", "wrong password");
		}
		JSONObject serv = new JSONObject();
		serv.put("WebIp", data.host);
		serv.put("WebHttpsPort", String.valueOf(server.getAddress().getPort()));
		// no plain HTTP here: the app only uses the HTTPS port
		serv.put("WebHttpPort", String.valueOf(server.getAddress().getPort()));
		serv.put("SipIp", data.host);
		serv.put("SipPort", String.valueOf(StandIn.SIP_PORT));
		serv.put("SipSSLPort", "5061");
		serv.put("StunIp", data.host);
		serv.put("StunPort", "3478");
		Reply r = json("0", "login ok", "token", data.newToken(u), "email", u.email, "ServParam", serv.toString());
		r.loggedIn = u;
		r.token = u.token;
		return r;
	}

	private Reply register(Data data, Map<String, List<String>> q) throws JSONException {
		String name = p(q, "userName"), mail = p(q, "email"), pass = p(q, "passwd");
		if (!name.matches("[A-Za-z][A-Za-z0-9_]{2,15}") || !mail.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")
				|| pass.length() < 6 || pass.length() > 16 || !pass.equals(p(q, "rePasswd"))) {
			return json("E_USER_REG_FIELDERRS", "some fields are not valid");
		} else if (data.users.containsKey(name)) {
			return json("E_USER_REG_NAME", "the name is taken");
		}
		for (Data.User o : data.users.values()) {
			if (o.email.equalsIgnoreCase(mail)) {
				return json("E_USER_REG_MAIL", "the mail is taken");
			}
		}
		Data.User u = new Data.User();
		u.name = name;
		u.passwdMd5 = Data.md5(pass);
		u.email = mail;
		data.users.put(name, u);
		return json("0", "registered");
	}

	private Reply bindSet(Data data, Data.User u, Map<String, List<String>> q) throws JSONException {
		if (p(q, "action").equals("bindlist")) {
			JSONArray devices = new JSONArray();
			for (Data.Camera c : data.camerasOf(u.name)) {
				JSONArray sub = new JSONArray();
				for (Data.SubDevice s : c.sub) {
					sub.put(obj("sn", s.sn, "nickname", s.nickname, "enablemd", String.valueOf(s.enablemd), "typeid", s.typeid));
				}
				devices.put(obj("sn", c.sn, "nickname", c.nickname, "sip", c.sip, "enablemd", String.valueOf(c.enablemd), "typeid", c.typeid,
						"version", obj("update", String.valueOf(c.update), "new", c.newVersion, "old", c.oldVersion, "url", c.updateUrl),
						"sub", sub));
			}
			return json("0", "ok", "devices", devices);
		} else if (!p(q, "action").equals("del")) {
			return json("E_UNKNOWN_ACTION", "unknown action");
		}
		Data.Camera c = data.cameras.get(p(q, "sn"));
		if (p(q, "sn").isEmpty()) {
			return json("E_BIND_PARAMNULL", "no device given");
		} else if (c == null || !u.name.equals(c.owner)) {
			return json("E_BIND_LIST_DEVERR", "no such camera");
		} else if (p(q, "type").equals("1")) {
			Data.SubDevice s = sub(c, p(q, "subsn"));
			if (s == null) {
				return json("E_BIND_LIST_DEVERR", "no such sub-device");
			}
			c.sub.remove(s);
		} else {
			c.owner = null;
		}
		return json("0", "removed");
	}

	private Reply rename(Data data, Data.User u, Map<String, List<String>> q) throws JSONException {
		Data.Camera c = data.cameras.get(p(q, "sn"));
		String name = p(q, "newName"), type = p(q, "type");
		if (name.isEmpty() || !(type.equals("0") || type.equals("1") && !p(q, "subsn").isEmpty())) {
			return json("E_DEV_RENAME_PARAM", "missing parameters");
		} else if (c == null || !u.name.equals(c.owner) || type.equals("1") && sub(c, p(q, "subsn")) == null) {
			return json("E_DEV_RENAME_NODEVICE", "no such device");
		}
		if (type.equals("0")) {
			c.nickname = name;
		} else {
			sub(c, p(q, "subsn")).nickname = name;
		}
		return json("0", "renamed");
	}

	private Reply devctrl(Data data, Data.User u, Map<String, List<String>> q) throws JSONException {
		Data.Camera c = data.cameras.get(p(q, "sn"));
		String md = p(q, "enablemd");
		if (!md.equals("0") && !md.equals("1")) {
			return json("E_BIND_PARAMNULL", "enablemd must be 0 or 1");
		} else if (c == null || !u.name.equals(c.owner)) {
			return json("E_NOTEXIST_DEVSN", "no such camera");
		} else if (!p(q, "type").equals("1")) {
			c.enablemd = Integer.parseInt(md);
			return json("0", "saved");
		}
		List<Data.SubDevice> subs = new ArrayList<>();
		for (String sn : q.getOrDefault("subsn", List.of())) {
			if (!sn.isEmpty()) {
				if (sub(c, sn) == null) {
					return json("E_NOTEXIST_DEVSN", "no such sub-device " + sn);
				}
				subs.add(sub(c, sn));
			}
		}
		if (subs.isEmpty()) {
			return json("E_BIND_PARAMNULL", "no sub-device given");
		}
		for (Data.SubDevice s : subs) {
			s.enablemd = Integer.parseInt(md);
		}
		return json("0", "saved");
	}

	private Reply notify(Data data, Data.User u) throws JSONException {
		JSONArray list = new JSONArray();
		for (Data.Alarm a : data.alarms) {
			Data.Camera c = data.cameras.get(a.sn);
			if (a.handedOut || c == null || !u.name.equals(c.owner)) {
				continue;
			}
			a.handedOut = true;
			JSONObject o = obj("id", a.id, "devtype", a.devtype, "sn", a.sn, "time", String.valueOf(a.time), "type", a.type);
			if (a.devtype.equals("0")) {
				o.put("picurl", new JSONArray(pictureUrls(data, u, a)));
			} else {
				o.put("subsn", a.subsn);
			}
			list.put(o);
		}
		return json("0", "ok", "data", list);
	}

	/** picdown URLs; Sysconfig.getCamImageName names the file by what follows "file=" and the 23-character folder. */
	private List<String> pictureUrls(Data data, Data.User u, Data.Alarm a) {
		List<String> urls = new ArrayList<>();
		for (String file : a.pictures.keySet()) {
			urls.add(base(data) + "picdown.action?sn=" + a.sn + "&file=" + file + "&username=" + u.name + "&token=" + u.token);
		}
		return urls;
	}

	/** FirstPage's old bind request: /brivaro/userName="name"&deviceId="sn" binds the camera to the user. */
	private Reply legacyBind(Data data, Map<String, List<String>> q) throws JSONException {
		String name = p(q, "userName").replace("\"", ""), sn = p(q, "deviceId").replace("\"", "");
		Data.Camera c = data.cameras.get(sn);
		if (!data.users.containsKey(name)) {
			return json("NOTEXIST_USERNAME", "no such user");
		} else if (c == null || c.owner != null && !c.owner.equals(name)) {
			return json("E_NOTEXIST_DEVSN", "no such camera free to bind");
		}
		c.owner = name;
		c.waitingFor = null;
		return json("0", "bound");
	}

	/**
	 * A camera scanned the app's QR code "offset;user;ssid[;password]": the camera waiting for that
	 * user is bound to him. Gives its sn, or null when no camera waits for the user.
	 */
	public String scan(String qr) {
		Data data = standIn.data;
		synchronized (data) {
			return scan(data, qr);
		}
	}

	private static String scan(Data data, String qr) {
		String[] parts = qr.split(";");
		if (parts.length < 3) {
			return null;
		}
		for (Data.Camera c : data.cameras.values()) {
			if (parts[1].equals(c.waitingFor)) {
				c.owner = c.waitingFor;
				c.waitingFor = null;
				return c.sn;
			}
		}
		return null;
	}

	private static Reply page(String path) {
		Reply r = new Reply();
		r.type = "text/html; charset=UTF-8";
		r.body = ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + path + "</title></head>\n<body><h1>"
				+ (path.endsWith("input.html") ? "Register" : path.endsWith("forgetpwd.html") ? "Forgot password" : "Terms of service")
				+ "</h1><p>Stand-in page of the cloud platform.</p></body></html>\n").getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private String base(Data data) {
		return "https://" + data.host + ":" + server.getAddress().getPort() + "/brivaro/";
	}

	private static Data.SubDevice sub(Data.Camera c, String sn) {
		for (Data.SubDevice s : c.sub) {
			if (s.sn.equals(sn)) {
				return s;
			}
		}
		return null;
	}

	private static Reply jpeg(byte[] picture) {
		Reply r = new Reply();
		r.type = "image/jpeg";
		r.body = picture;
		return r;
	}

	private static Reply status(int status, Reply r) {
		r.status = status;
		return r;
	}

	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static Reply json(String codeid, String message, Object... more) {
		try {
			JSONObject o = obj("codeid", codeid, "message", message);
			for (int i = 0; i < more.length; i += 2) {
				o.put((String) more[i], more[i + 1]);
			}
			Reply r = new Reply();
			r.body = o.toString().getBytes(StandardCharsets.UTF_8);
			return r;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first value of a parameter, "" when absent. */
	private static String p(Map<String, List<String>> q, String name) {
		List<String> v = q.get(name);
		return v == null ? "" : v.get(0);
	}

	/** Parameters of a raw query, each with all its values; %XX as UTF-8, "+" as space, a stray "%" as is. */
	static Map<String, List<String>> params(String raw) {
		Map<String, List<String>> q = new LinkedHashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				q.computeIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), k -> new ArrayList<>())
						.add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return q;
	}

	private static String decode(String s) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				int cp = s.codePointAt(i);
				out.writeBytes(new String(Character.toChars(cp == '+' ? ' ' : cp)).getBytes(StandardCharsets.UTF_8));
				i += Character.charCount(cp) - 1;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
