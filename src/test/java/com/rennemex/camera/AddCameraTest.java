/*
 * Drives the add-camera flow under Robolectric: from the cameras tab through CameraOptions and
 * InputWlanActivity to a QR screen, then to LoadingIpCamera, which waits for the camera to show
 * up. The Wi-Fi scan results come from a shadowed WifiManager set before each step, and the QR
 * text is checked both in the intent and by decoding the rendered image with ZXing. The tests set
 * the default TimeZone, because the QR text begins with an offset in minutes, and restore it after
 * each test. Waiting tests advance the fake clock to check the poll timing and the dialogs that
 * end it.
 */
package com.rennemex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utils.UserPreference;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** Adding a camera: CameraOptions, InputWlanActivity, QRencoderShowActivity, LoadingIpCamera. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {

	/**
	 * The default zone at construction, put back after each test so a test's zone does not leak
	 * into the next.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void zone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void titleButtonOpensOptionsWhichStoreTheChoice() {
		// Scan results must be set before the Wi-Fi screen is built, because its spinner is filled
		// from them.
		scanResults("HomeNet");
		Host host = Steps.loginAs("alice", "alice123");
		wifiEntry(host);
		// The add path sets isAddCamera; choosing modify clears it, which changes where scan
		// success leads.
		assertTrue(new UserPreference(host.top()).getBoolean("isAddCamera"));
		Steps.click(host.top(), R.id.title_btn_left);
		Steps.click(host.waitForTop(CameraOptions.class), R.id.btn_modifyCamera);
		host.waitForTop(InputWlanActivity.class);
		assertFalse(new UserPreference(host.top()).getBoolean("isAddCamera"));
		// a camera that only changes its network: scan success goes back to the main screen
		toQrCode(host, "HomeNet", "");
		Steps.click(host.top(), R.id.btn_scan_success);
		host.waitForTop(CustomTabActivity.class);
		host.close();
	}

	@Test
	public void newCameraIsBoundAfterItScansTheCode() throws Exception {
		// At GMT+08:00 the QR text starts with -480: 8 hours times 60 minutes, with the sign
		// inverted.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		scanResults("HomeNet", "Office");
		Host host = Steps.loginAs("alice", "alice123");
		Activity main = host.top();
		InputWlanActivity wlan = wifiEntry(host);
		Spinner ssids = (Spinner) wlan.findViewById(R.id.input_wulan);
		assertEquals(List.of("HomeNet", "Office"), List.of(ssids.getAdapter().getItem(0), ssids.getAdapter().getItem(1)));
		// The password is typed with spaces and appears trimmed in the QR text.
		QRencoderShowActivity qr = toQrCode(host, "Office", " secret ");
		String qrstr = "-480;alice;Office;secret";
		assertEquals(qrstr, qr.getIntent().getStringExtra("qrstr"));
		// Decoding the rendered bitmap proves the image carries the same text as the intent extra.
		assertEquals(qrstr, decode((ImageView) qr.findViewById(R.id.iv_qr_image)));

		LoadingIpCamera loading = scanned(host, qr);
		// Camera count 2 is the number countKnown waited for on the QR screen, passed on to the
		// loading screen.
		assertEquals(2, loading.getIntent().getIntExtra("cameraCount", -1));
		// sent to the background and back, it still swaps its picture every 500 ms
		new Instrumentation().callActivityOnPause(loading);
		new Instrumentation().callActivityOnResume(loading);
		host.run(100);
		int picture = shadowOf(loading.findViewById(R.id.iv_connect).getBackground()).getCreatedFromResId();
		host.run(500);
		// The background after 500 ms differs from the one before, so the swapping survived the
		// pause and resume.
		assertTrue(picture != shadowOf(loading.findViewById(R.id.iv_connect).getBackground()).getCreatedFromResId());
		host.run(6000);
		// After 6.6 s with no new camera, the loading screen is still waiting.
		assertTrue(loading == host.top());
		// The test registers the QR text itself, as the camera would; the loading screen must then
		// find C10009.
		assertEquals("C10009", StandIn.start().cloud.scan(qrstr));
		host.waitForTop(CustomTabActivity.class);
		// The add screens are finished, so only the main activity is left.
		assertEquals(List.of(main), host.activities());
		assertEquals(text(R.string.bind_device_success), ShadowToast.getTextOfLatestToast());
		assertEquals("C10009", Cams.stored("C10009", "alice").getSipPhone());
		Cams.row(host, Cams.tab(host), "C10009");
		host.close();
	}

	@Test
	public void wifiEntryRefusesWhatNoCameraCanJoin() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		Host host = Steps.loginAs("alice", "alice123");
		Steps.click(Cams.tab(host), R.id.title_btn_right);
		CameraOptions options = host.waitForTop(CameraOptions.class);
		// Each case holds scan results (null for none), the spinner entry to pick (null for none),
		// and the expected toast: an empty list, no scan results at all, and a 32-character SSID.
		Object[][] cases = { { new String[0], null, text(R.string.wifi_account_failed) },
				{ null, text(R.string.no_search_wifi), text(R.string.wifi_account_failed) },
				{ new String[] { "x".repeat(32) }, "x".repeat(32), text(R.string.wifi_length_failed) } };
		for (Object[] c : cases) {
			// The cast keeps a null element as a null array, so scanResults receives null and not
			// an array holding one null.
			scanResults((String[]) c[0]);
			Steps.click(options, R.id.btn_addCamera);
			InputWlanActivity wlan = host.waitForTop(InputWlanActivity.class);
			if (c[1] != null) {
				select(host, wlan, (String) c[1]);
			}
			Steps.click(wlan, R.id.two_dimension_btnsure);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// Goes back to the options so the next case starts the Wi-Fi screen again.
			Steps.click(wlan, R.id.title_btn_left);
			host.waitForTop(CameraOptions.class);
		}
		// 31 characters pass; no password, no password field; west of Greenwich the offset is positive
		scanResults("y".repeat(31));
		Steps.click(options, R.id.btn_addCamera);
		host.waitForTop(InputWlanActivity.class);
		// At GMT-05:00 the offset is +300. With no password the text ends after the SSID, with no
		// trailing separator.
		assertEquals("+300;alice;" + "y".repeat(31), toQrCode(host, "y".repeat(31), "").getIntent().getStringExtra("qrstr"));
		host.close();
	}

	@Test
	public void noNewCameraOffersTryAgainOrExit() {
		scanResults("HomeNet");
		Host host = Steps.loginAs("alice", "alice123");
		wifiEntry(host);
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			// Resetting first makes the null check below prove that no dialog came within 85 s.
			ShadowAlertDialog.reset();
			QRencoderShowActivity qr = toQrCode(host, "HomeNet", "");
			scanned(host, qr);
			host.run(85000);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// The failure dialog arrives only after 18 polls, between 85 s and 115 s.
			host.waitFor("18 polls", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(text(R.string.connecting_fails), shadowOf(d).getMessage());
			d.getButton(button).performClick();
			Class<? extends Activity> next = button == DialogInterface.BUTTON_POSITIVE ? InputWlanActivity.class : CustomTabActivity.class;
			host.waitFor(next.getSimpleName(), () -> next.isInstance(host.top()));
		}
		// the answer to a poll sent just before the exit button brings no dialog
		ShadowAlertDialog.reset();
		wifiEntry(host);
		QRencoderShowActivity qr = toQrCode(host, "HomeNet", "");
		LoadingIpCamera loading = scanned(host, qr);
		host.run(1000);
		// Sets the private poll counter by reflection to the value it has after 90 s, so the next
		// poll is the last one.
		ReflectionHelpers.setField(loading, "requestCount", 18); // as after 90 s
		// Runs the main looper 4 s so that poll is sent before the exit button is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		Steps.click(loading, R.id.btn_loginExit);
		host.waitForTop(CustomTabActivity.class);
		host.run(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Only the two cameras alice started with are listed.
		assertEquals(2, Cams.names(Cams.tab(host)).size());
		host.close();
	}

	/** From the cameras tab through the title button and the add choice to the Wi-Fi entry. */
	private static InputWlanActivity wifiEntry(Host host) {
		Steps.click(Cams.tab(host), R.id.title_btn_right);
		Steps.click(host.waitForTop(CameraOptions.class), R.id.btn_addCamera);
		return host.waitForTop(InputWlanActivity.class);
	}

	/** The QR code shown to the camera, on to the screen that waits for it. */
	private static LoadingIpCamera scanned(Host host, QRencoderShowActivity qr) {
		countKnown(host, qr);
		Steps.click(qr, R.id.btn_scan_success);
		return host.waitForTop(LoadingIpCamera.class);
	}

	private static void scanResults(String... ssids) {
		// A null argument leaves the results null, which is different from an empty list.
		List<ScanResult> results = null;
		if (ssids != null) {
			results = new ArrayList<>();
			for (String ssid : ssids) {
				ScanResult r = new ScanResult();
				r.SSID = ssid;
				results.add(r);
			}
		}
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(results);
	}

	private static void select(Host host, Activity wlan, String ssid) {
		Spinner ssids = (Spinner) wlan.findViewById(R.id.input_wulan);
		// Scans the whole adapter, so the last matching entry wins; if nothing matches, the
		// selection stays as it was.
		for (int i = 0; i < ssids.getAdapter().getCount(); i++) {
			if (ssid.equals(ssids.getAdapter().getItem(i))) {
				ssids.setSelection(i);
			}
		}
		// Lets the spinner's selection callback run.
		host.run(100);
	}

	/** From InputWlanActivity on top: picks the network, types the password, confirms. */
	private static QRencoderShowActivity toQrCode(Host host, String ssid, String password) {
		Activity wlan = host.top(InputWlanActivity.class);
		select(host, wlan, ssid);
		Steps.type(wlan, R.id.input_wulan_ps, password);
		Steps.click(wlan, R.id.two_dimension_btnsure);
		// Confirmation dialog shown after the sure button; its OK opens the QR screen.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_ok).performClick();
		return host.waitForTop(QRencoderShowActivity.class);
	}

	/** The QR screen has the user's camera count from the stand-in (its answer is in). */
	private static void countKnown(Host host, QRencoderShowActivity qr) {
		// Reads the private field by reflection until the count of alice's cameras has arrived.
		host.waitFor("camera count", () -> (int) ReflectionHelpers.getField(qr, "cameraCount") == 2);
	}

	private static String decode(ImageView view) throws Exception {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
		// Pixels go through a luminance source and HybridBinarizer into QRCodeReader, which throws
		// if the image holds no readable QR code.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
