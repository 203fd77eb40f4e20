/*
 * Stand-in for the cloud platform's, the SIP server's and the cameras' state: everything lives in
 * memory, seeded from seed.json beside this file.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The state of the stand-in; lock on the instance to read or change it. */
public class Data {

	public static class User {
		public String name;
		/** Lower-case hex MD5 of the password, as the app sends it. */
		public String passwdMd5;
		public String email;
		/** The token of the latest login; null before the first. */
		public String token;
		public final List<String> feedback = new ArrayList<>();
		public int passwordMails;
	}

	public static class SubDevice {
		public String sn;
		public String nickname;
		public int enablemd;
		public String typeid;
	}

	public static class Camera {
		public String sn;
		/** The camera's SIP user; the same as sn. */
		public String sip;
		/** null while no user has bound it. */
		public String owner;
		/** A camera waiting to be configured by this user's QR code (the add-camera flow). */
		public String waitingFor;
		public String nickname;
		public boolean online;
		public int enablemd;
		public String typeid;
		public String oldVersion;
		public String newVersion;
		public String updateUrl;
		/** 1: the upgrade is mandatory. */
		public int update;
		/** The picture the camera made, as JPEG. */
		public byte[] picture;
		public final List<SubDevice> sub = new ArrayList<>();
		/** Every text the camera received over SIP, in order. */
		public final List<String> received = Collections.synchronizedList(new ArrayList<>());
		/** What the camera answers to add_433, e.g. "[1]" (found) or "[3]" (already bound). */
		public String add433Answer = "[1]";
		/** SIP calls the camera answered. */
		public int callsAnswered;
	}

	public static class Alarm {
		public String id;
		public String sn;
		/** "0": a camera alarm with pictures; "1": a 433 sub-device alarm. */
		public String devtype;
		public String subsn;
		public String type;
		/** Seconds since 1970. */
		public long time;
		/** File names (the picdown "file" values) to pictures. */
		public final Map<String, byte[]> pictures = new LinkedHashMap<>();
		public boolean handedOut;
	}

	/** The host name the stand-in hands out for its web, SIP and STUN servers. */
	public String host = "localhost";
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Camera> cameras = new LinkedHashMap<>();
	public final List<Alarm> alarms = new ArrayList<>();
	private int nextSubDevice = 1;

	public static Data load() {
		try {
			return parse(new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IllegalStateException("stand-in seed.json: " + e.getMessage(), e);
		}
	}

	private static Data parse(JSONObject seed) throws JSONException {
		Data d = new Data();
		d.host = seed.optString("host", d.host);
		JSONArray users = seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject o = users.getJSONObject(i);
			User u = new User();
			u.name = o.getString("name");
			u.passwdMd5 = md5(o.getString("password"));
			u.email = o.getString("email");
			d.users.put(u.name, u);
		}
		JSONArray cams = seed.getJSONArray("cameras");
		for (int i = 0; i < cams.length(); i++) {
			JSONObject o = cams.getJSONObject(i);
			Camera c = new Camera();
			c.sn = o.getString("sn");
			c.sip = c.sn;
			c.owner = o.optString("owner", null);
			c.waitingFor = o.optString("waitingFor", null);
			c.nickname = o.getString("nickname");
			c.online = o.getBoolean("online");
			c.enablemd = o.getInt("enablemd");
			c.typeid = o.getString("typeid");
			c.oldVersion = o.getString("version");
			c.newVersion = o.optString("newVersion", c.oldVersion);
			c.updateUrl = o.optString("updateUrl", "");
			c.update = o.optInt("update", 0);
			c.picture = resource(o.getString("picture"));
			JSONArray subs = o.optJSONArray("sub");
			for (int j = 0; subs != null && j < subs.length(); j++) {
				JSONObject so = subs.getJSONObject(j);
				SubDevice s = new SubDevice();
				s.sn = so.getString("sn");
				s.nickname = so.getString("nickname");
				s.enablemd = so.getInt("enablemd");
				s.typeid = so.getString("typeid");
				c.sub.add(s);
			}
			d.cameras.put(c.sn, c);
		}
		JSONArray alarms = seed.getJSONArray("alarms");
		for (int i = 0; i < alarms.length(); i++) {
			JSONObject o = alarms.getJSONObject(i);
			Alarm a = new Alarm();
			a.id = o.getString("id");
			a.sn = o.getString("sn");
			a.devtype = o.getString("devtype");
			a.subsn = o.optString("subsn", null);
			a.type = o.getString("type");
			a.time = o.getLong("time");
			JSONArray pics = o.optJSONArray("pictures");
			for (int j = 0; pics != null && j < pics.length(); j++) {
				// picdown's file value: 23 characters of folder, then the picture's own name, which
				// the app turns into the file name it saves (Sysconfig.getCamImageName).
				String file = String.format("alarmpictures/%tY%<tm%<td/", new java.util.Date(a.time * 1000)) + a.id + "_" + (j + 1);
				a.pictures.put(file, resource(pics.getString(j)));
			}
			d.alarms.add(a);
		}
		return d;
	}

	static byte[] resource(String name) {
		try (InputStream in = Data.class.getResourceAsStream(name)) {
			if (in == null) {
				throw new IllegalStateException("stand-in data missing: " + name);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md5(String text) {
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

	public synchronized String newToken(User u) {
		u.token = UUID.randomUUID().toString().replace("-", "");
		return u.token;
	}

	public synchronized List<Camera> camerasOf(String user) {
		List<Camera> list = new ArrayList<>();
		for (Camera c : cameras.values()) {
			if (user.equals(c.owner)) {
				list.add(c);
			}
		}
		return list;
	}

	/** A new sub-device bound to the camera, as when the user triggers a 433 device near it. */
	public synchronized SubDevice bindNewSubDevice(Camera c) {
		SubDevice s = new SubDevice();
		s.sn = String.format("S9%04d", nextSubDevice++);
		s.nickname = "";
		s.enablemd = 1;
		s.typeid = "1";
		c.sub.add(s);
		return s;
	}
}
