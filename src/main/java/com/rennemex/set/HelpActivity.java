package com.rennemex.set;

import android.os.Bundle;

import com.rennemex.main.BaseActivity;
import com.rennemex.one.R;

/**
 * The help page: how to add and watch cameras; its back button closes it.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.help_main);
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		setTitle(text(R.string.help_title));
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}
}
