/*
 * Shows one camera call. onCreate reads the CameraInfo extra and wires four buttons. onResume
 * registers with LinphoneManager and either shows the current call's state or closes when there is
 * none. onCallStateChanged keeps the status text current until an end, error or release state
 * closes the screen. Snapshot and recording use the core's current call and write time-named files
 * into folders Sysconfig builds from the camera's serial and nickname. recordedCall alone marks a
 * running recording, and hang-up, back, the terminal states and destroy all go through
 * stopRecording. Mute is kept only in isMute and is sent to the camera as a SIP message.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.model.CameraInfo;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.Helper;
import com.rennemex.utils.SipIPUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * The in-call screen the camera lists open on OutgoingInit ("VideoEnabled", "cameraInfo"): the
 * camera's nickname and the call's state, snapshot and recording into the camera's album folder,
 * mute sent to the camera, and hang-up. It closes when the call ends.
 */
public class InCallActivity1 extends Activity implements View.OnClickListener,
		LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

	private CameraInfo cameraInfo;
	private TextView callStatus;
	private Button recording;
	private Button micro;
	/** The call being recorded, null when no recording runs. */
	private LinphoneCall recordedCall;
	private boolean isMute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall1);
		// If the launching intent lacks "cameraInfo", this is null and getNickName on the next
		// line throws, so every caller must pass the extra.
		cameraInfo = (CameraInfo) getIntent().getSerializableExtra("cameraInfo");

		((TextView) findViewById(R.id.title_name)).setText(cameraInfo.getNickName());
		callStatus = (TextView) findViewById(R.id.callStatus);
		recording = (Button) findViewById(R.id.recording);
		micro = (Button) findViewById(R.id.micro);
		findViewById(R.id.hangUp).setOnClickListener(this);
		findViewById(R.id.capture).setOnClickListener(this);
		recording.setOnClickListener(this);
		micro.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removing before adding leaves exactly one entry for this screen however often onResume
		// runs; removal otherwise happens only in onDestroy, so a paused screen keeps receiving
		// call events.
		LinphoneManager.removeListener(this);
		LinphoneManager.addListener(this);
		// The call may have moved on (or ended) before this screen listened.
		LinphoneCall call = currentCall();
		if (call == null) {
			finish();
		} else {
			showState(call.getState());
		}
	}

	@Override
	protected void onDestroy() {
		LinphoneManager.removeListener(this);
		// Stops a running recording even when the screen is destroyed without any call-end event
		// reaching it.
		stopRecording();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back does not merely close the screen; it ends the call just as the hang-up button does.
		hangUp();
	}

	private LinphoneCall currentCall() {
		// Returns null both after LinphoneManager.destroy and when the core has no call, so every
		// caller treats null as nothing to act on.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		return lc == null ? null : lc.getCurrentCall();
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		// Each of these three terminal states stops the recording first and then closes the
		// screen; every other state only updates the label.
		if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error
				|| state == LinphoneCall.State.CallReleased) {
			stopRecording();
			finish();
		} else {
			showState(state);
		}
	}

	private void showState(LinphoneCall.State state) {
		// Only Connected and StreamsRunning count as live; any other state passed in, such as
		// OutgoingInit, shows the connecting text.
		if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning) {
			callStatus.setText(R.string.state_streams_running);
		} else {
			callStatus.setText(R.string.connecting_the_camera);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hangUp:
			hangUp();
			break;
		case R.id.capture:
			takeSnapshot();
			break;
		case R.id.recording:
			// The toggle is decided by recordedCall rather than by the button's selected flag;
			// startRecording and stopRecording keep the two in step.
			if (recordedCall != null) {
				stopRecording();
			} else {
				startRecording();
			}
			break;
		case R.id.micro:
			toggleMute();
			break;
		default:
			break;
		}
	}

	private void hangUp() {
		// A recording is stopped before the call ends. The end states that terminateCall leads to
		// call stopRecording again, which returns at once because recordedCall is already null.
		stopRecording();
		LinphoneCall call = currentCall();
		if (call != null) {
			LinphoneManager.getLc().terminateCall(call);
		}
		finish();
	}

	/** Makes the folder (the Capture/<date>/ one) and names a new file in it by the time. */
	private static String fileName(String folder, String extension) {
		FileHelper.createDirectory(folder);
		// The time pattern has one-second resolution, so two requests in the same second produce
		// the same name. The folder must end with a separator, because the name is appended to it
		// directly.
		return folder + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + extension;
	}

	private void takeSnapshot() {
		LinphoneCall call = currentCall();
		if (call == null) {
			return;
		}
		if (!FileHelper.hasSDCard()) {
			Helper.showToast(this, getString(R.string.snap_pictures_failed_sdcard_notfound));
			return;
		}
		// Sysconfig derives the album folder from the camera's serial and nickname, and fileName
		// creates that folder before naming the file.
		String folder = Sysconfig.getSnapPicture(this, cameraInfo.getSn(), cameraInfo.getNickName());
		call.takeSnapshot(fileName(folder, ".jpg"));
		Helper.showToast(this, getString(R.string.snap_pictures_success));
	}

	private void startRecording() {
		LinphoneCall call = currentCall();
		if (call == null) {
			return;
		}
		if (!FileHelper.hasSDCard()) {
			Helper.showToast(this, getString(R.string.video_failed_sdcard_notfound));
			return;
		}
		String folder = Sysconfig.getCamVideoPath(this, cameraInfo.getSn(), cameraInfo.getNickName());
		call.startRecording(fileName(folder, ".mp4"));
		// Keeps the call the recording started on, so stopRecording addresses that call even if
		// the core's current call changes later.
		recordedCall = call;
		recording.setSelected(true);
		recording.setText(R.string.stop_recording);
	}

	private void stopRecording() {
		// The early return makes the repeated calls from hangUp, onCallStateChanged and onDestroy
		// no-ops once nothing is recording.
		if (recordedCall == null) {
			return;
		}
		recordedCall.stopRecording();
		recordedCall = null;
		recording.setSelected(false);
		recording.setText(R.string.start_recording);
	}

	/** Mute closes the camera's speaker and mic (0, 0); a second tap opens them again (1, 1). */
	private void toggleMute() {
		// isMute starts false on every new screen, so the first tap always mutes; the flag flips
		// before the message is sent, whatever the sending does.
		isMute = !isMute;
		int open = isMute ? 0 : 1;
		// Only element 1 of the returned array is used, so the array needs at least two entries.
		String[] muteSpk = Sysconfig.getMuteSpk(this, cameraInfo.getSn());
		SipIPUtil.sendSipMessage(this, muteSpk[1], Sysconfig.getMuteSpkContent(open, open));
		micro.setSelected(isMute);
		micro.setText(isMute ? R.string.mutemic_button_txt : R.string.button_micro);
	}
}
