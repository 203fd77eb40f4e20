/*
 * Registration screen: the account, password, confirmation and email fields are each checked when
 * they lose focus, and all are checked again when the right title button is pressed. Only if all
 * four pass does register send them to the server through an HTTP GET whose URL UrlManager builds.
 * Server replies and network failures become messages posted to mhandler, which shows them as an
 * alert dialog. A successful registration, the left title button and the back key all lead to
 * LoginActivity.
 */
package com.rennemex.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.model.NetData;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.Mytool;
import com.brivaro.http_utils.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

	private EditText account, passWord, email, confirmPs;
	private Button btnRegister;
	private String url;
	private ProgressDialog pBar;
	private LinearLayout screen;
	private Handler mhandler;
	/**
	 * imgOk is the check mark drawn at the right edge of a field that passes its check.
	 */
	private Drawable imgOk,imgFalse;
	/**
	 * Message code for the success toast; showDialog uses code 1 for alert text.
	 */
	private final int NETSUCCESS_TAG=2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.a_register);
		
		findView();
		// The handler must exist before any reply arrives, because showDialog sends to it without
		// a null check.
		initHandler();

		}

	private void findView() {
		screen = (LinearLayout) findViewById(R.id.screen);
		account = (EditText) findViewById(R.id.re_edit_account);
		passWord = (EditText) findViewById(R.id.re_edit_ps);
		email = (EditText) findViewById(R.id.re_edit_email);
		confirmPs = (EditText) findViewById(R.id.re_editconfirmps);
		
		imgOk= getResources().getDrawable(R.drawable.logon_list_right_icon);
		// setCompoundDrawables draws a drawable only inside the bounds it already has, so without
		// this the check mark would have zero size.
		imgOk.setBounds(0, 0, imgOk.getMinimumWidth(), imgOk.getMinimumHeight());
		Helper.showLog("RegisterActivity", imgOk.getMinimumWidth()+" : imgOk.getMinimumWidth() | imgOk.getMinimumHeight() : "+imgOk.getMinimumHeight());
		
		screen.setOnClickListener(this);
		// A fresh listener per field; each one checks only the field that just lost focus, so
		// errors appear while moving between fields.
		account.setOnFocusChangeListener(new MyFocusChangeListener());
		passWord.setOnFocusChangeListener(new MyFocusChangeListener());
		confirmPs.setOnFocusChangeListener(new MyFocusChangeListener());
		email.setOnFocusChangeListener(new MyFocusChangeListener());

	}

	private void initHandler(){
		
		// Built inside onCreate with no looper given, so it runs on the main thread and HTTP
		// callbacks reach the views through it. Code 1 reads the text that showDialog stored under
		// "info".
		mhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) { 
				case NETSUCCESS_TAG:
					Toast.makeText(RegisterActivity.this, getString(R.string.reg_success), Toast.LENGTH_LONG).show();
					break;
				case 1:
					Bundle bundle = msg.getData();
					String str = bundle.getString("info");

					new AlertDialog.Builder(RegisterActivity.this)
							.setMessage(str)
							.setPositiveButton(text(R.string.ok), null).show();
					break;
				}
			}};
	}
	private boolean checkAccount(){
		boolean result=true;
		final String tempText=account.getText().toString().trim();
		// The trimmed account must be 3 to 16 characters: "ab" gets the error, "abc" passes, and
		// 17 characters get the error.
		if(tempText.length() < 3 || tempText.length() > 16){
			account.setError(getString(R.string.register_notify_username_length_short));
			result= false;
		}else{ 
			account.setCompoundDrawables(null, null, imgOk, null);
			result = true;
		}
		return result;
	}
	private  boolean checkPwd(){
		boolean result=true;
		final String tempPs=passWord.getText().toString().trim();
		// The trimmed password must be 6 to 16 characters long.
		if(tempPs.length() < 6 || tempPs.length() > 16){
			passWord.setError(getString(R.string.register_notify_ps_length_short));
			result= false;
		}else{
			passWord.setCompoundDrawables(null, null, imgOk, null);
			result =true;
		}
		return result;
	}
	private boolean checkConfirmPs(){
		boolean result=true;
		final String tempConfirm=confirmPs.getText().toString().trim();
		final String ps=passWord.getText().toString().trim();
		final Boolean samePs = ps.equals(tempConfirm);
		
		// The length test comes first, so a confirmation "abc" matching a password "abc" still
		// gets the "enter confirmation" error and not the mismatch error.
		if (tempConfirm.length() < 6) {
			confirmPs.setError(getString(R.string.register_input_ensure_ps));
			result = false;
		} else if (!samePs) {
			confirmPs.setError(getString(R.string.register_notify_two_different_ps));
			result = false;
		}else{
			confirmPs.setCompoundDrawables(null, null, imgOk, null);
			result=true;
		}
		return result;
	}
	private boolean checkEmail(){
		boolean result=true;
		final String tempEmail = email.getText().toString().trim();
		// An empty (or all-blank) email gets the "enter email" error; otherwise Mytool.isEmail
		// decides.
		if (!tempEmail.equals("")) {
			Boolean isEmail = Mytool.isEmail(tempEmail);
			if (!isEmail) {
				email.setError(getString(R.string.register_notify_email_error));
				result = false;

			} else {
				email.setCompoundDrawables(null, null, imgOk, null);
				result=true;
			}
		} else {
			email.setError(getString(R.string.register_input_email));
			result = false;
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_right:
			// Each check is stored in its own variable rather than chained with &&, so every
			// invalid field shows its error from a single click.
			boolean rAccount=checkAccount();
			boolean rPwd=checkPwd();
			boolean rConfirmps=checkConfirmPs();
			boolean rEmail=checkEmail();
			
			Helper.showLog("test",rAccount+"-"+rPwd+"-"+rConfirmps+"-"+rEmail);
			if(rAccount&&rPwd&&rConfirmps&&rEmail){
				// The raw field text is sent, not the trimmed text the checks measured, so
				// surrounding spaces reach the server.
				register(account.getText().toString(), passWord.getText().toString(), confirmPs.getText().toString(), email.getText().toString());
			}else{
				Helper.showToast(this.ctx, getString(R.string.please_enter_the_correct));
			}

			break;
		case R.id.screen:
			Mytool.hideKeyboard(RegisterActivity.this);
			break;
		case R.id.title_btn_left:
			startLogin();
			break;
		default:
			break;
		}

	}
	@Override
	public void onBackPressed() {
		// super finishes this activity; startLogin then opens the login screen with the slide
		// animation.
		super.onBackPressed();
		startLogin();
	}
	private void startLogin() {
		Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
	}
	
	private void register(String userName, String passWord,
			String rePassword, String email) {

		// Every path in both callbacks below dismisses this dialog.
		pBar = new ProgressDialog(this);
		pBar.setMessage(text(R.string.reg_server));
		pBar.show();
		// The name, both passwords and the email are all placed in the URL of a GET request.
		url = UrlManager.getRegisterUrl(userName, passWord, rePassword, email,ctx);
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);

				try {

					// Any exception thrown while parsing or comparing codes, such as a null code
					// id, lands in the catch and shows the generic reg_error dialog.
					NetData netData = JsonParse.getNetData(content);
					

					pBar.dismiss();

					if (netData.getCodeid().equals(
							Const.NETDATA_SUCCESS)) {
						Helper.showToast(ctx, getString(R.string.reg_success));
						Intent intent = new Intent(RegisterActivity.this,
								LoginActivity.class);
						// The entered name and password go to LoginActivity as the extras
						// "username" and "password".
						intent.putExtra("username", userName);
						intent.putExtra("password", passWord);
						startActivity(intent);
						finish();

					} else if (netData.getCodeid().equals(
							"E_USER_REG_NOTALLOWREG")) {
						showDialog(getString(R.string.reg_not_allow_reg));

					} else if (netData.getCodeid().equals(
							"E_USER_REG_FIELDERRS")) {
						showDialog(getString(R.string.reg_field_errors));

					} else if (netData.getCodeid().equals(
							"E_USER_REG_NAME")) {
						showDialog(getString(R.string.reg_user_name_error));

					} else if (netData.getCodeid().equals(
							"E_USER_REG_MAIL")) {

						showDialog(getString(R.string.reg_mail_duplicate));

					} else if (netData.getCodeid().equals(
							"E_USER_REG_CREATE")) {

						showDialog(getString(R.string.reg_create_user_failed));

					} else if (netData.getCodeid().equals(
							"E_UNKNOWN_ERR")) {

						showDialog(getString(R.string.reg_user_already_exists));

					}

				} catch (Exception e) {

					pBar.dismiss();
					showDialog(getString(R.string.reg_error));
				}

			}

			@Override
			public void onFailure(Throwable error, String content) {
				pBar.dismiss();
				showDialog(getString(R.string.reg_error));
			}

		});

	}
	/**
	 * Wraps the text in a Bundle under "info" with what = 1, so the HTTP callbacks can ask for a
	 * dialog without building it themselves.
	 */
	private void showDialog(String str) {
		Bundle bundle = new Bundle();
		bundle.putString("info", str);
		Message msg = new Message();
		msg.setData(bundle);
		msg.what = 1;
		mhandler.sendMessage(msg);
	}
	class MyFocusChangeListener implements View.OnFocusChangeListener {

		/**
		 * Only losing focus triggers a check; gaining focus does nothing.
		 */
		public void onFocusChange(View v, boolean hasFocus) {

			if (!hasFocus) {

				switch (v.getId()) {

				case R.id.re_edit_account:
					checkAccount();
					break;
				case R.id.re_edit_ps:
					checkPwd();
					break;
				case R.id.re_editconfirmps:
					checkConfirmPs();
					break;
				case R.id.re_edit_email:
					checkEmail();
					break;
				default:
					break;
				}

			}

		}

	}
	class myTextWatcher implements TextWatcher {
		private View view;

		public myTextWatcher(View v) {
			view = v;
		}

		public void afterTextChanged(Editable s) {

			switch (view.getId()) {
			case R.id.re_edit_account:
				checkAccount();
				break;
			case R.id.re_edit_ps:
				checkPwd();

				break;
			case R.id.re_editconfirmps:
				checkConfirmPs();
				break;
			case R.id.re_edit_email:
				checkEmail();
				break;
			default:
				break;
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
