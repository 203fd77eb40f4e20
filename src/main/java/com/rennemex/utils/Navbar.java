/*
 * Custom FrameLayout that inflates the navbar_view layout once and adds it as a child. Callers
 * then get cached access to the left button, right button and title views inside it. Every
 * constructor runs initUI, so the bar is attached before any getter is used.
 */
package com.rennemex.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.one.R;

/**
 * 获取顶部导航条UI页面
 * 
 */
public class Navbar extends FrameLayout {

	private TextView left_btn = null;
	private TextView right_btn = null;
	private TextView title = null;
	private RelativeLayout title_bar = null;

	public Navbar(Context context) {
		super(context);
		initUI();
	}

	public Navbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
	}

	public Navbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI();
	}

	private void initUI() {
		this.addView(getNavbar());
	}

	/**
	 * Makes the left button close the given activity, replacing any click listener set earlier on
	 * that button.
	 */
	public void finishActivity(final Activity activity) {
		getLeftBtn().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * Inflated with a null parent, so the root's layout parameters from the XML are not applied.
	 * The view is cached so that initUI and the getters share one instance.
	 */
	public RelativeLayout getNavbar() {
		if (title_bar == null) {
			title_bar = (RelativeLayout) LayoutInflater.from(getContext())
					.inflate(R.layout.navbar_view, null);
		}
		return title_bar;
	}

	/**
	 * Each getter looks its view up once and caches it; findViewById returns null if the layout
	 * lacks that id.
	 */
	public TextView getLeftBtn() {
		if (left_btn == null) {
			left_btn = (TextView) getNavbar().findViewById(
					R.id.title_btn_left);
		}
		return left_btn;
	}

	public TextView getRightBtn() {
		if (right_btn == null) {
			right_btn = (TextView) getNavbar().findViewById(
					R.id.title_btn_right);
		}
		return right_btn;
	}

	public TextView getTitle() {
		if (title == null) {
			title = (TextView) getNavbar().findViewById(R.id.title);
		}
		return title;
	}

	public void setTitle(String text) {
		getTitle().setText(text);
	}
}
