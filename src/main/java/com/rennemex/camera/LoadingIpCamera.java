/*
 * Waiting screen shown while a camera joins the network. One Handler runs two self-reposting
 * loops: one flips a connection picture every 500 ms, and one asks the server for the camera list
 * every 5 s. When the list grows beyond the cameraCount extra, both loops stop, the list is saved
 * through CameraInfoService, and CustomTabActivity opens. After enough polls, or on any request
 * failure, both loops stop and a dialog offers a retry through InputWlanActivity or an exit.
 * onResume starts the loops and onPause removes them.
 */
package com.rennemex.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.dbhelp.CameraInfoService;
import com.rennemex.main.BaseActivity;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.main.RennemexApplication;
import com.rennemex.model.CameraInfo;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

public class LoadingIpCamera extends BaseActivity {

	private RennemexApplication application;
	/**
	 * The number of cameras known before binding, read from the "cameraCount" extra. onCreate
	 * fails if the intent carries no extras.
	 */
	private int cameraCount;
	/**
	 * Size of the last camera list the server returned.
	 */
	private int myCount;
	/**
	 * Selects which of the two pictures is shown next, alternating between 0 and 1.
	 */
	int index = 0;
	/**
	 * Counts handled responses. It is never reset on resume, so polls made before a pause still
	 * count toward the limit.
	 */
	int requestCount = 0;
	private Handler mHandler = new Handler();
	Runnable swapConnectImage = new Runnable() {
		@Override
		public void run() {
			ImageView iv_connect = (ImageView) findViewById(R.id.iv_connect);
			// Alternates between the two drawables and then reposts itself, so each picture stays
			// up for 500 ms.
			if (index == 0) {
				iv_connect
						.setBackgroundResource(R.drawable.connect_road_640_1136_map);
				index = 1;
			} else if (index == 1) {
				iv_connect
						.setBackgroundResource(R.drawable.connect_road_640_1136_map1);
				index = 0;
			}

			mHandler.postDelayed(this, 500);
		}
	};

	Runnable getCamera = new Runnable() {
		@Override
		public void run() {
			getCameraData();

			// Reposts itself, so polling stops only through removeRunnables.
			mHandler.postDelayed(this, 5000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.loding_ip_camera);

		myCount = 0;
		application = (RennemexApplication) getApplication();
		cameraCount = getIntent().getExtras().getInt("cameraCount");

		Button btn_loginExit = (Button) findViewById(R.id.btn_loginExit);
		btn_loginExit.setOnClickListener(this);

		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	/**
	 * Left empty so the back key does nothing here; the exit button and the failure dialog are the
	 * ways out.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		setTitle(getString(R.string.network_setting));
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume posts both loops again; onPause removes them, so one chain of each runs.
		mHandler.post(swapConnectImage);
		mHandler.post(getCamera);
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeRunnables();
	}

	// 发现摄像头
	private void getCameraData() {

		String url = UrlManager.getCameraUrl(ctx);

		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					Helper.showLog("LoadingIpCamera", new StringBuilder()
							.append(content).append(" :content").toString());

					ArrayList<CameraInfo> data = JsonParse
							.getCameraDevice(content);

					myCount = data.size();
					// The limit is checked before the increment, so the 19th handled response
					// (count 18) is the first to raise the dialog. With a poll every 5 s starting
					// at resume, that is about 90 s in.
					if (requestCount >= 18) {
						alertDialog();
					}

					// Success means strictly more cameras than before; an equal or smaller count
					// keeps polling.
					if (myCount > cameraCount) {

						// Both loops are stopped before leaving, so no further poll fires for a
						// finishing screen.
						removeRunnables();
						Helper.showToast(ctx, text(R.string.bind_device_success));

						CameraInfoService service = new CameraInfoService(ctx);

						// Stores the whole returned list under the current user.
						service.batchUpdate(data, getUserName());

						service.closeDB();

						startActivity(new Intent(ctx, CustomTabActivity.class));
						finish();
					}

					requestCount++;

					Helper.showLog("LoadingIpCamera", new StringBuilder()
							.append(myCount).append(" : myCount | cameraCount : ")
							.append(cameraCount).toString());

				} catch (Exception e) {
					// Any exception thrown before the increment leaves requestCount unchanged, so
					// that response does not count toward the limit; it is only logged.
					Helper.showLog("LoadingIpCamera",
							text(R.string.all_exception));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Any failed request ends polling at once through the dialog, without retrying.
				alertDialog();
			}

		});
	}

	// 弹出提醒框
	private void alertDialog() {
		// Stops both the animation and further polls. A request already in flight may still
		// answer; once the screen is finishing it gets no dialog.
		removeRunnables();
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(text(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setMessage(text(R.string.connecting_fails));
		builder.setPositiveButton(text(R.string.try_again),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ctx, InputWlanActivity.class);
						
						startActivity(intent);
						finish();
					}
				});
		builder.setNegativeButton(text(R.string.exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ctx, CustomTabActivity.class);
						startActivity(intent);
						finish();
					}
				});
		builder.show();
	}

	// 移除Runable
	private void removeRunnables() {
		// removeCallbacks drops every pending post of the runnable and does nothing when none is
		// pending, so repeated calls are harmless.
		if (swapConnectImage != null) {
			mHandler.removeCallbacks(swapConnectImage);
		}
		if (swapConnectImage != null) {
			mHandler.removeCallbacks(getCamera);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_loginExit:
			removeRunnables();
			Intent intent=new Intent(ctx, CustomTabActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

}
