/*
 * Swipeable introduction of four images in a ViewFlipper, with a dot indicator and an exit button.
 * onCreate adds one full-size ImageView per imgs entry, then sets the dots. Touch events go to a
 * GestureDetector whose listener is this activity. In onFling, a horizontal drag of more than 120
 * pixels moves one page, and the dots are then refreshed. currentIndex is shared between onFling
 * and setDotIndicator. Reaching the last dot reveals an exit button that finishes the activity.
 */
package com.rennemex.set;

import android.app.Activity;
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

/**
 * 功能介绍界面，左右滑动切换介绍图片
 */
public class FunctionIntroduction extends Activity implements
		GestureDetector.OnGestureListener {

	/**
	 * Array order is page order in the flipper.
	 */
	private int[] imgs = new int[] { R.drawable.start1, R.drawable.start2,
			R.drawable.start3, R.drawable.start4};

	/**
	 * Taken from the children of dot_layout, not from imgs. The dot for currentIndex must exist in
	 * the layout or getChildAt returns null.
	 */
	private int dotCount;

	private int currentIndex = 0;

	private ViewFlipper viewflipper;

	private LinearLayout dotLayout;

	private GestureDetector gestureDetector;

	private Button exit_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_introduction);
		initPages();

	}

	private void initPages() {
		findView();
		setDotIndicator();
	}

	private void findView() {
		viewflipper = (ViewFlipper) findViewById(R.id.viewflipper);
		dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
		// The activity is passed as the listener, so onFling and the other callbacks below receive
		// the detected gestures.
		gestureDetector = new GestureDetector(this);
		exit_btn = (Button) findViewById(R.id.exit_btn);
		for (int i = 0; i < imgs.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(imgs[i]);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// FIT_XY with fill-parent size stretches each image to cover the whole flipper.
			viewflipper.addView(iv, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	// flipper点状指示器
	private void setDotIndicator() {
		// Every dot is disabled first, then only the current one is enabled, so exactly one dot is
		// enabled afterwards.
		dotCount = dotLayout.getChildCount();
		for (int i = 0; i < dotCount; i++) {
			dotLayout.getChildAt(i).setEnabled(false);
		}
		dotLayout.getChildAt(currentIndex).setEnabled(true);
		// On the last dot, flipping stops and the exit button appears. On any other page it is
		// hidden again, so swiping back hides it.
		if (currentIndex == dotCount - 1) {
			viewflipper.stopFlipping();
			showExitBtn();
		} else {
			exit_btn.setVisibility(View.GONE);
		}
	}

	private void showExitBtn() {
		exit_btn.setVisibility(View.VISIBLE);
		exit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The shown page is read first so the edge checks below use the real position.
		currentIndex = viewflipper.getDisplayedChild();
		int vfCount = viewflipper.getChildCount();

		// dx is e2.x minus e1.x. A drag from 400 to 200 gives -200, which is below -120, so it
		// shows the next page unless already on the last (index 3 of 4). A 100-pixel drag moves
		// nothing, but the dots are still refreshed.
		if (e2.getX() - e1.getX() > 120 && currentIndex != 0) {
			viewflipper.setInAnimation(this, R.anim.slide_in_left_to_right);
			viewflipper.setOutAnimation(this, R.anim.slide_out_left_to_right);
			viewflipper.showPrevious();

		} else if (e2.getX() - e1.getX() < -120 && currentIndex != vfCount - 1) {
			viewflipper.setInAnimation(this, R.anim.slide_in_right_to_left);
			viewflipper.setOutAnimation(this, R.anim.slide_out_right_to_left);
			viewflipper.showNext();
		}
		// Read again after showPrevious or showNext so the dots follow the new page.
		currentIndex = viewflipper.getDisplayedChild();

		setDotIndicator();
		// Returning true tells the detector that every fling is consumed, even one that moved no
		// page.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
