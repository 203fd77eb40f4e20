/*
 * First-run tour. When the stored isFirstStart flag reads false, four full-screen images are
 * loaded into a ViewFlipper and paged by horizontal flings, and a row of dots marks the current
 * page. Otherwise the activity goes straight to LoginActivity_Blue. On the last page a start
 * button appears; pressing it sets the flag to true and opens SplashActivity.
 */
package com.rennemex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.rennemex.one.R;
import com.rennemex.utils.UserPreference;

public class StartActivity extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Page images in display order; their count sets the number of pages.
	 */
	private int[] imgs = { R.drawable.start1, R.drawable.start2,
			R.drawable.start3, R.drawable.start4 };
	private ViewFlipper viewflipper;
	private LinearLayout dotLayout;
	private GestureDetector gestureDetector;
	private Button start_btn;
	private UserPreference userPres;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start);

		checkFirstStart();

	}

	private void checkFirstStart() {

		userPres = new UserPreference(this);
		boolean isFirstStart = userPres.getBoolean("isFirstStart");
		if (!isFirstStart) {
			findView();
			setDotIndicator();
		} else {
			Intent intent = new Intent(StartActivity.this,
					LoginActivity_Blue.class);
			startActivity(intent);
			finish();
		}
	}

	private void findView() {
		viewflipper = (ViewFlipper) findViewById(R.id.viewflipper);
		dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
		start_btn = (Button) findViewById(R.id.start_btn);
		gestureDetector = new GestureDetector(this);
		for (int i = 0; i < imgs.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(imgs[i]);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// FIT_XY stretches each image to fill the flipper, so its aspect ratio is not kept.
			viewflipper.addView(iv, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Every touch that reaches the activity goes to the detector, which calls onFling when it
		// sees a fling.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * currentIndex mirrors the flipper's displayed child and is shared by onFling and
	 * setDotIndicator.
	 */
	private int currentIndex = 0;
	private int dotCount;

	private void setDotIndicator() {
		// 总的页数
		dotCount = dotLayout.getChildCount();

		for (int i = 0; i < dotCount; i++) {
			dotLayout.getChildAt(i).setEnabled(false);
		}
		// 当前页状态
		dotLayout.getChildAt(currentIndex).setEnabled(true);

		// 在最后一页停留
		if (currentIndex == dotCount - 1) {
			viewflipper.stopFlipping();
			showStartBtn();
		} else {
			// Any page but the last hides the button, so flinging back from the last page hides it
			// again.
			start_btn.setVisibility(View.GONE);
		}
	}

	private void showStartBtn() {
		start_btn.setVisibility(View.VISIBLE);
		start_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				userPres.putBoolean("isFirstStart", true);
				Intent intent = new Intent(StartActivity.this, SplashActivity.class);
				startActivity(intent);
				finish();
			}
		});

	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		currentIndex = viewflipper.getDisplayedChild();
		int vfCount = viewflipper.getChildCount();

		// Only a horizontal move of more than 120 px pages. For example, a down at x = 400 and an
		// up at x = 250 gives -150, which moves to the next page, while an up at x = 300 gives
		// -100, which moves nowhere. Swiping right on the first page or left on the last page does
		// nothing.
		if (e2.getX() - e1.getX() > 120 && currentIndex != 0) {
			viewflipper.setInAnimation(this, R.anim.slide_in_left_to_right);
			viewflipper.setOutAnimation(this, R.anim.slide_out_left_to_right);
			viewflipper.showPrevious();

		} else if (e2.getX() - e1.getX() < -120 && currentIndex != vfCount - 1) {
			viewflipper.setInAnimation(this, R.anim.slide_in_right_to_left);
			viewflipper.setOutAnimation(this, R.anim.slide_out_right_to_left);
			viewflipper.showNext();

		}
		// Reread after showNext or showPrevious so the dots follow the new page; the dots are
		// refreshed even when no page changed.
		currentIndex = viewflipper.getDisplayedChild();
		setDotIndicator();
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
