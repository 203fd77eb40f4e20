/*
 * Shows the account name and the stored email, or a mailbox-binding prompt in its place, and opens
 * UpdatePsActivity from the change-password button.
 */
package com.rennemex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.main.BaseActivity;
import com.rennemex.one.R;
import com.rennemex.set.UpdatePsActivity;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.UserPreference;

public class PersonalInfoActivity extends BaseActivity {

	private TextView userName;
	private TextView email;
	private Button btnChangePs;
	private Handler mhandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseSetContentView(R.layout.mycount);

		String userCount = Mytool.getAccountName(getApplicationContext());

		userName = (TextView) findViewById(R.id.mycount_username);
		email = (TextView) findViewById(R.id.mycount_email);

		// The label text, one space, then the account name.
		String count_pre = new StringBuilder().append(
				getString(R.string.count_pre)).append(" ").append(userCount)
				.toString();
		userName.setText(count_pre);

		// 获取用户邮箱
		String uEmail = new UserPreference(this).getString("email");

		// Without an email the view asks for a mailbox to be bound.
		if (uEmail.equals("")) {
			String email_pre = new StringBuilder().append(
					getString(R.string.email_pre)).append(" ").append(
					getString(R.string.binding_mailbox)).toString();
			email.setText(email_pre);
		} else {
			String email_pre = new StringBuilder().append(
					getString(R.string.email_pre)).append(" ")
					.append(uEmail).toString();
			email.setText(email_pre);
		}

		btnChangePs = (Button) findViewById(R.id.btnchangeps);
		btnChangePs.setOnClickListener(this);

		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		setTitle(getString(R.string.mycount));
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}

	@Override
	public void onClick(View v) {
		// BaseActivity.onClick runs first for every click, including the title's left button
		// registered in initTitleView; only the change-password button is handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnchangeps:
			// Opens the password screen on top, and since finish is not called, this screen stays
			// in the back stack.
			Intent intent = new Intent(this, UpdatePsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
