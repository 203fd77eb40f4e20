/*
 * Stand-in for the native SIP library's Java face (org.linphone.core), which can't be had here.
 * It has no video decoder: the picture it shows, snapshots and records is a plain black frame.
 */
package org.linphone.core;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** One call, placed with LinphoneCore.invite. */
public class LinphoneCall {

	public enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
		Error, CallEnd, CallReleased
	}

	private static final int WIDTH = 320, HEIGHT = 240, FPS = 5;

	private final LinphoneCore core;
	private final LinphoneAddress remote;
	final String callId;
	final String localTag;
	volatile String remoteTag;
	volatile State state = State.Idle;
	volatile boolean established;
	volatile boolean ended;
	volatile boolean offeredVideo;
	/** Both sides' SDP carry video. */
	volatile boolean video;
	private String recordPath;
	private long recordStart;

	LinphoneCall(LinphoneCore core, LinphoneAddress remote, String callId, String localTag) {
		this.core = core;
		this.remote = remote;
		this.callId = callId;
		this.localTag = localTag;
	}

	public State getState() {
		return state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remote;
	}

	public boolean cameraEnabled() {
		return video;
	}

	public LinphoneCallParams getCurrentParamsCopy() {
		return new LinphoneCallParams(video);
	}

	/** Writes the picture now shown as a JPEG file at path. */
	public void takeSnapshot(String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(frame());
		} catch (IOException e) {
			throw new IllegalStateException("snapshot " + path, e);
		}
	}

	/** Records the call's video into an .mp4 file at path until stopRecording. */
	public synchronized void startRecording(String path) {
		recordPath = path;
		recordStart = System.currentTimeMillis();
	}

	public synchronized void stopRecording() {
		if (recordPath == null) {
			return;
		}
		long millis = Math.max(System.currentTimeMillis() - recordStart, 1000 / FPS);
		try (FileOutputStream out = new FileOutputStream(recordPath)) {
			out.write(mp4(frame(), (int) (millis * FPS / 1000) + 1));
		} catch (IOException e) {
			throw new IllegalStateException("recording " + recordPath, e);
		} finally {
			recordPath = null;
		}
	}

	/** The picture shown: with no decoder, a black frame. */
	private static byte[] frame() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** A minimal MP4 (ISO/IEC 14496-12): one video track of JPEG frames at FPS, all in one chunk. */
	private static byte[] mp4(byte[] jpeg, int frames) throws IOException {
		int duration = frames * 1000 / FPS;
		int[] matrix = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
		byte[] ftyp = box("ftyp", "isom".getBytes(), new int[] { 0x200 }, "isommp41".getBytes());
		byte[] mvhd = box("mvhd", new int[] { 0, 0, 0, 1000, duration, 0x10000 }, new short[] { 0x100, 0 },
				new int[] { 0, 0 }, matrix, new int[] { 0, 0, 0, 0, 0, 0, 2 });
		byte[] tkhd = box("tkhd", new int[] { 3, 0, 0, 1, 0, duration, 0, 0 }, new short[] { 0, 0, 0, 0 }, matrix,
				new int[] { WIDTH << 16, HEIGHT << 16 });
		byte[] mdhd = box("mdhd", new int[] { 0, 0, 0, 1000, duration }, new short[] { 0x55c4, 0 });
		byte[] hdlr = box("hdlr", new int[] { 0, 0 }, "vide".getBytes(), new int[] { 0, 0, 0 }, "Video\0".getBytes());
		byte[] entry = box("jpeg", new int[] { 0 }, new short[] { 0, 1 }, new int[] { 0, 0, 0, 0 },
				new short[] { WIDTH, HEIGHT }, new int[] { 0x480000, 0x480000, 0 }, new short[] { 1 }, new byte[32],
				new short[] { 0x18, -1 });
		byte[] stbl = box("stbl", box("stsd", new int[] { 0, 1 }, entry), box("stts", new int[] { 0, 1, frames, 1000 / FPS }),
				box("stsc", new int[] { 0, 1, 1, frames, 1 }), box("stsz", new int[] { 0, jpeg.length, frames }),
				box("stco", new int[] { 0, 1, ftyp.length + 8 }));
		byte[] dinf = box("dinf", box("dref", new int[] { 0, 1 }, box("url ", new int[] { 1 })));
		byte[] minf = box("minf", box("vmhd", new int[] { 1, 0, 0 }), dinf, stbl);
		byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
		byte[][] samples = new byte[frames][];
		java.util.Arrays.fill(samples, jpeg);
		return concat(ftyp, box("mdat", (Object[]) samples), moov);
	}

	/** A box: its size, its type, then the parts (ints and shorts big-endian, bytes as they are). */
	private static byte[] box(String type, Object... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(0);
		out.writeBytes(type);
		for (Object part : parts) {
			if (part instanceof int[]) {
				for (int i : (int[]) part) {
					out.writeInt(i);
				}
			} else if (part instanceof short[]) {
				for (short s : (short[]) part) {
					out.writeShort(s);
				}
			} else {
				out.write((byte[]) part);
			}
		}
		byte[] box = b.toByteArray();
		box[0] = (byte) (box.length >>> 24);
		box[1] = (byte) (box.length >>> 16);
		box[2] = (byte) (box.length >>> 8);
		box[3] = (byte) box.length;
		return box;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}
}
