/*
 * Base screen for subclasses. onCreate loads a shared layout with a navbar, and initTitleView
 * takes the title and the left and right buttons from it so subclasses can set or hide them.
 * baseSetContentView then places a subclass's own content inside the content area. The class also
 * keeps one loading dialog that is created on demand and dropped on stop. From onResume until
 * onDestroy the activity listens for Linphone messages: a "squeezed" message whose token differs
 * from the stored one ends calls, shows an alert, opens CustomTabActivity and schedules
 * closeApplication.
 */
package com.rennemex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.Navbar;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.MyProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;

public class BaseActivity extends Activity implements View.OnClickListener,LinphoneSimpleListener.LinphoneOnMessageReceivedListener {

	protected Context ctx;

	private TextView tv_title;
	private TextView btnLeft;
	private TextView btnRight;
	private RelativeLayout reContent;

	private final String TAG = "BaseActivity";

	private Dialog loadingDialog = null;
	/**
	 * Bound to the thread that constructs the activity; the listener and dialog callbacks post
	 * their work through it.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.base);
		// Set after setContentView but before initTitleView, so an overriding initTitleView can
		// already use ctx.
		ctx = this;

		// Overridable; a subclass override runs here, before the rest of that subclass's onCreate.
		initTitleView();
	}

	/**
	 * Inflates the layout into content_layout; tapping the content area then hides the soft
	 * keyboard.
	 */
	public void baseSetContentView(int layout) {
		RelativeLayout lin = (RelativeLayout) findViewById(R.id.content_layout);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mContentView = mInflater.inflate(layout, null);
		// Inflating with a null root drops the layout's own root params, so match-parent params
		// are set explicitly.
		ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mContentView.setLayoutParams(mParams);
		if (lin != null)
			lin.addView(mContentView);

		lin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击内容区域时收起软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// No view has focus when this is null, and then nothing is hidden.
				View view = getCurrentFocus();
				if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

	}

	public String getUserName() {
		String userName = new UserPreference(ctx).getString("userName");
		return userName;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is removed and re-added on each resume but removed for good only in
		// onDestroy, so a paused activity still gets messages.
		LinphoneManager.removeListener(this);
		LinphoneManager.addListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LinphoneManager.removeListener(this);
	}

	public void initTitleView() {
		// Requires the base layout to contain the navbar and content_layout ids, so it must run
		// after setContentView.
		Navbar title_bar = (Navbar) this.findViewById(R.id.navbar);

		tv_title = title_bar.getTitle();
		btnLeft = title_bar.getLeftBtn();
		btnRight = title_bar.getRightBtn();
		reContent = (RelativeLayout) findViewById(R.id.content_layout);
	}

	/**
	 * Requires createProgressDialog to have run first, since loadingDialog is used directly; this
	 * shows the dialog's tv_loading view with the message.
	 */
	public Dialog setProgressMessage(String strMessage) {
		TextView tv_loading = (TextView) loadingDialog.findViewById(R.id.tv_loading);
		tv_loading.setVisibility(View.VISIBLE);
		if (tv_loading != null)
			tv_loading.setText(strMessage);

		return loadingDialog;
	}
	
	

	/**
	 * Builds and shows the dialog only when none exists, so repeated calls return the same dialog.
	 * The ctx parameter shadows the field and is the one used.
	 */
	public Dialog createProgressDialog(Context ctx) {
		if (loadingDialog == null) {

			loadingDialog = MyProgressDialog.createLoadingDialog(ctx);

			loadingDialog.show();
		}
		return loadingDialog;
	}

	/**
	 * Dismisses and forgets the dialog so the next createProgressDialog builds a new one; nothing
	 * happens when there is none.
	 */
	public void stopProgressDialog() {

		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public void baseSetContentView(View v) {
		if (reContent != null)
			reContent.addView(v);
	}

	public View getContentView() {
		return reContent;
	}

	public TextView getBtnLeft() {
		return btnLeft;
	}

	public TextView getTv_title() {
		return tv_title;
	}

	public void setTitle(String titleName) {
		if (tv_title != null)
			tv_title.setText(titleName);
	}

	public void setBtnLeftRes(int resid) {
		if (btnLeft != null)
			btnLeft.setBackgroundResource(resid);
	}

	public TextView getBtnRight() {
		return btnRight;
	}

	public void setBtnRight(TextView btnRight) {
		this.btnRight = btnRight;
	}

	public void hideTitleView() {
		if (tv_title != null)
			tv_title.setVisibility(View.INVISIBLE);
	}

	public void hideBtnLeft() {
		if (btnLeft != null)
			btnLeft.setVisibility(View.INVISIBLE);
	}

	public void hideBtnRight() {
		if (btnRight != null)
			btnRight.setVisibility(View.INVISIBLE);
	}

	/**
	 * BaseActivity never registers itself as a click listener; this runs only where a subclass
	 * attaches it, as CallingInterfaceActivity does.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			finish();
			break;
		default:
			break;
		}

	}

	protected String text(int resId) {
		return getResources().getString(resId);
	}

	/***
	 * 判断是否关闭应用
	 */
	public void closeActivity() {
		// Asks for confirmation; OK posts closeApplication to the handler, and Cancel only
		// dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
		builder.setTitle(getString(R.string.prompt));
		builder.setMessage(text(R.string.logout_confirmation));

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mHandler.post(closeApplication);

			}

		});

		builder.setNegativeButton(getString(R.string.cancel), null);

		builder.show();
	}

	/***
	 * 账号在其他地方登陆，需要提示并且退出
	 */
	public void exitYkznAlertDialog() {
		Helper.showLog(TAG, "[ho] onMessageReceived 3: ");
 
		// Cannot be cancelled, so only OK dismisses it. OK posts closeApplication at once, ahead
		// of the delayed post made by onMessageReceived.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
		builder.setTitle(getString(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_cross);
		builder.setCancelable(false);
		builder.setMessage(text(R.string.appcation_error));

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Helper.showLog(TAG, " exitYkznAlertDialog onClick start");
				mHandler.post(closeApplication);
				Helper.showLog(TAG, " exitYkznAlertDialog onClick end ");

			}

		});

		builder.show();
	}

	/**
	 * Used by both dialogs and by the delayed post, so it can run more than once, e.g. after OK
	 * and again when the 5-second timer fires.
	 */
	public Runnable closeApplication = new Runnable() {

		@Override
		public void run() {

			NotificationManager notiManager = (NotificationManager) BaseActivity.this.ctx.getSystemService(NOTIFICATION_SERVICE);
			notiManager.cancelAll();
			BaseActivity.this.finish();
			// The intent names LinphoneService explicitly, so the ACTION_MAIN action plays no part
			// in which service is stopped.
			BaseActivity.this.stopService(new Intent(Intent.ACTION_MAIN).setClass(BaseActivity.this.ctx, LinphoneService.class));

		}
	};

	@Override
	public void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id) {
		// The text must be JSON with a method field, since getString throws JSONException when it
		// is absent. Only method squeezed together with a token unlike the stored token preference
		// leads to logout; a squeezed message with the stored token is ignored.
		try {
			UserPreference preference = new UserPreference(ctx);
			String userToken = preference.getString("token");
			if (message.getText() != null) {
				JSONObject jsonObject = new JSONObject(message.getText());

				String method = jsonObject.getString("method");
				String token = jsonObject.optString("token");

				if (method.equals("squeezed") && !token.equals(userToken)) {
					// Posted so the teardown and dialogs run on the thread that created mHandler,
					// not in this callback.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							LinphoneManager.setGsmIdle(false);
							if (LinphoneManager.isInstanciated()) {
								LinphoneCore lc = LinphoneManager.getLc();
								LinphoneCall currentCall = lc.getCurrentCall();
								// Ends the current call if there is one, otherwise an active
								// conference, otherwise all calls.
								if (currentCall != null) {
									lc.terminateCall(currentCall);
								} else if (lc.isInConference()) {
									lc.terminateConference();
								} else {
									lc.terminateAllCalls();
								}
							}
							exitYkznAlertDialog();
							Intent intent = new Intent(BaseActivity.this.ctx, CustomTabActivity.class);
							startActivity(intent);
							// 5*1000 = 5000 ms, so closeApplication runs even if the alert is
							// never answered.
							mHandler.postDelayed(closeApplication, 5*1000);
						}
					});

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
