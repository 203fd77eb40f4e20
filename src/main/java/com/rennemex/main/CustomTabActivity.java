/*
 * Builds a bottom bar with one indicator for each tab entry in Constant.ConValue. A tap on an
 * indicator starts that tab's activity through the local activity manager and shows its window in
 * the content frame.
 */
package com.rennemex.main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.config.Constant;
import com.rennemex.one.R;

/**
 * The main screen after login: one tab for each entry of Constant.ConValue (cameras, messages,
 * more); like MainActivity, each tab is a screen of its own shown inside this one.
 */
public class CustomTabActivity extends ActivityGroup {

	private FrameLayout content;
	private LinearLayout tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_layout);
		content = (FrameLayout) findViewById(R.id.realtabcontent);
		tabs = (LinearLayout) findViewById(R.id.ll_bottom);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The image and text arrays are read with the same index, so they must be at least as long
		// as the class array.
		for (int i = 0; i < Constant.ConValue.mTabClassArray.length; i++) {
			View indicator = inflater.inflate(R.layout.tab_item_view, tabs, false);
			((ImageView) indicator.findViewById(R.id.imageview)).setImageResource(Constant.ConValue.mImageViewArray[i]);
			((TextView) indicator.findViewById(R.id.textview)).setText(Constant.ConValue.mTextviewArray[i]);
			// The loop index is copied into a final variable so that the click listener can
			// capture it.
			final int tab = i;
			indicator.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(tab);
				}
			});
			tabs.addView(indicator);
		}
		// The first tab is shown as soon as the screen opens.
		showTab(0);
	}

	private void showTab(int index) {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Only the chosen indicator is marked selected, so its drawables can show the selected
			// state.
			tabs.getChildAt(i).setSelected(i == index);
		}
		Intent intent = new Intent(this, Constant.ConValue.mTabClassArray[index]);
		// The frame is cleared first, so only one tab's window is in it at a time.
		content.removeAllViews();
		// The tab's label string is the id under which the manager keeps that embedded activity.
		content.addView(getLocalActivityManager().startActivity(getString(Constant.ConValue.mTextviewArray[index]), intent)
				.getDecorView());
	}
}
