/*
 * Gesture callback that treats a mostly horizontal left-to-right fling as a request to leave the
 * screen. It calls the registered OnFinishListener, or, when none is set, finishes the context as
 * an Activity. Other gestures are left unhandled or only logged.
 */
package com.rennemex.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 手势监听
 * 
 */
public class MyGestureListener implements GestureDetector.OnGestureListener {
	static final String TAG = "MyGestureListener";
	public Context context;
	/**
	 * Distances are in pixels and velocity in pixels per second. A fling must travel more than 100
	 * horizontally, drift at most 100 vertically and exceed 100 in horizontal speed.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	private OnFinishListener listener;

	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}

	public interface OnFinishListener {
		void onFinish();
	}

	public MyGestureListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.e(TAG, "onShowPress");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.e(TAG, "onLongPress");
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Vertical drift over the limit rejects the fling; for example, a 150-pixel vertical
		// change returns false before any horizontal check.
		if ((Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)) {

			return false;
		} else {

			// right to left swipe: no action

			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				// Without a listener, the context must be an Activity, since it is cast to one.
				if (listener == null) {
					((Activity) context).finish();
				} else {
					listener.onFinish();
				}

			}

		}
		// Any fling within the vertical limit is reported as consumed, even when no action ran.
		return true;
	}

}
