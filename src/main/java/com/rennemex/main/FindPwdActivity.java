/*
 * Lets a user ask the server to recover the password for an account, but only after the typed
 * email matches the email stored in UserPreference. onCreate inflates the layout and findView
 * wires the views and fills the account field from preferences. onClick validates the input in a
 * fixed order, checks the network, opens a progress dialog and sends an asynchronous GET whose
 * result code is turned into a toast or alert dialog. onFocusChange shows a clear icon beside a
 * non-empty field while it has focus; it shares the account and email fields with onClick.
 */
package com.rennemex.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.model.NetData;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.Navbar;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.UserPreference;
import com.brivaro.http_utils.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener,View.OnFocusChangeListener{

	private TextView find_account;
	private EditText find_email;
	private ImageView rightImage1, rightImage2;
	/**
	 * Stored email, read once in findView; onClick compares it to the trimmed input with equals,
	 * so case must match exactly.
	 */
	private String uEmail;
	/**
	 * Written by both onClick and onFocusChange from the trimmed field text, and read only right
	 * after being set.
	 */
	private String account, email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.findpwd);
		findView();
	}
	
	/**
	 * Initializes the views.
	 */
	private void findView() {
		// Preferences are read only here, so a stored email changed later is not seen until the
		// activity is created again.
		UserPreference userPres = new UserPreference(ctx);
		String userName = userPres.getString("userName");
		uEmail = userPres.getString("email");
		
		find_account = (TextView) findViewById(R.id.find_account);
		// Shows the stored user name, or the input_account string as the field's text when no name
		// is stored.
		if(!userName.equals("")){ 
			find_account.setText(userName);
		}else{
			find_account.setText(text(R.string.input_account));
		}
		find_email = (EditText) findViewById(R.id.find_email);
		Button btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		rightImage1 = (ImageView) findViewById(R.id.rightImage1);
		rightImage2 = (ImageView) findViewById(R.id.rightImage2);
		
		find_account.setOnFocusChangeListener(this);
		find_email.setOnFocusChangeListener(this);
		initTitle();
	}
	
	public void initTitle(){
		Navbar title_bar = (Navbar)findViewById(R.id.navbar);
		title_bar.setTitle(getString(R.string.back_password));
		title_bar.finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		account = find_account.getText().toString().trim();
		email = find_email.getText().toString().trim();
		// Checks stop at the first failure with a toast and send nothing; for example account
		// "bob" with email "x" fails isEmail and shows register_notify_email_error.
		if (account.equals("")) {
			Helper.showToast(ctx, text(R.string.input_account_number));
		} else if (email.equals("")) {
			Helper.showToast(ctx, text(R.string.registered_mail));
		} else if (!Mytool.isEmail(email)) {
			Helper.showToast(ctx, text(R.string.register_notify_email_error));
		} else if (!uEmail.equals(email)){
			Helper.showToast(ctx, text(R.string.email_failed));
		}else{
			boolean bo = NetConnectionUtils.isNetworkConnected(ctx);
			// With no network, NetConnectionUtils.setNetworkMethod is called instead and no
			// request is made.
			if (!bo) {
				NetConnectionUtils.setNetworkMethod(ctx);
			} else {
				// The progress dialog opened here is closed in both onSuccess and onFailure.
				createProgressDialog(ctx);
				String url = UrlManager.getFindPassWord(account, ctx);
				CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						NetData netData = JsonParse.getNetData(content);
						String code = netData.getCodeid(); 
						stopProgressDialog();
						// Only NETDATA_SUCCESS gives a success toast; NOTEXIST_USERNAME and
						// MISS_USERNAME get their own dialogs, while "UNKONW_ERROR" and any
						// unlisted code show check_account_email.
						if (code.equals(Const.NETDATA_SUCCESS)) {
							Helper.showToast(ctx, text(R.string.back_password_success));
						} else if (code.equals(Const.NOTEXIST_USERNAME)) {
							MyAlertDialog(ctx, text(R.string.log_user_not_exits));
						} else if(code.equals("UNKONW_ERROR")){
							MyAlertDialog(ctx, text(R.string.check_account_email));
						}else if(code.equals("MISS_USERNAME")){
							MyAlertDialog(ctx, text(R.string.rename_param_error));
						}else {
							MyAlertDialog(ctx, text(R.string.check_account_email));
				 		}
					}

					@Override
					public void onFailure(Throwable error) {
						// A transport failure shows the same text as an unknown code, but as a
						// toast rather than a dialog.
						stopProgressDialog();
						Helper.showToast(ctx, text(R.string.check_account_email));
					}
				});
			}
		}
	}
	
	/**
	 * Shows or hides the clear buttons when an input gains or loses focus.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.find_account:
			// The account clear icon appears only when the field gains focus with non-empty text;
			// tapping it empties the field and hides itself, and losing focus hides it too.
			if (hasFocus) {
				account = find_account.getText().toString().trim();
				if (!account.equals("")) {
					rightImage1.setVisibility(View.VISIBLE);
					rightImage1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							find_account.setText("");
							rightImage1.setVisibility(View.GONE);
						}
					});
				}
			} else {
				rightImage1.setVisibility(View.GONE);
			}
			break;

		case R.id.find_email:
			// Unlike the account branch, email is read before the focus check, so it is refreshed
			// on both gaining and losing focus.
			email = find_email.getText().toString().trim();
			if (hasFocus) {
				if(!email.equals("")){
					rightImage2.setVisibility(View.VISIBLE);
					rightImage2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							find_email.setText("");
							rightImage2.setVisibility(View.GONE);
						}
					});
				}
			} else {
				rightImage2.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	/**
	 * Shows an alert dialog with the given message.
	 */
	private void MyAlertDialog(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(text(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_cross);
		builder.setMessage(msg);
		// A null listener means the OK button only dismisses the dialog.
		builder.setPositiveButton(text(R.string.ok), null);
		builder.show();
	}
	
}
