/*
 * Screen that puts its own layout into BaseActivity's content area and reuses the navbar, with the
 * app name as title and a labelled right button; the left button finishes it.
 */
package com.rennemex.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.one.R;

public class CallingInterfaceActivity extends BaseActivity implements
		View.OnClickListener {
	RelativeLayout mlayout, titlelayout;
	TextView tv;
	Button btnBack, btnManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mlayout = (RelativeLayout) this.getLayoutInflater().inflate(
				R.layout.a_callinginterface_activity, null);
		baseSetContentView(mlayout);
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		// R.string.app_name is an int, so this calls Activity.setTitle(int), not BaseActivity's
		// String overload. Right-button clicks reach the default branch and do nothing.
		setTitle(R.string.app_name);
		getBtnLeft().setOnClickListener(this);
		getBtnRight().setText(R.string.callinginterface_btnshow_text);
		getBtnRight().setOnClickListener(this);
	}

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

}
