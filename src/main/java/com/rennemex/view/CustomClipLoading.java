package com.rennemex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An upgrade bar: its picture (a clip drawable) fills from left to right over and over while it
 * runs, on the background setBg gives.
 */
public class CustomClipLoading extends ImageView {

	private static final int MAX_LEVEL = 10000;
	private final Handler handler = new Handler();
	private int level;
	private boolean running;

	public CustomClipLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBg(int resId) {
		setBackgroundResource(resId);
	}

	public void start() {
		if (!running) {
			running = true;
			handler.post(step);
		}
	}

	private final Runnable step = new Runnable() {
		public void run() {
			Drawable d = getDrawable();
			level = (level + MAX_LEVEL / 20) % (MAX_LEVEL + 1);
			if (d != null) {
				d.setLevel(level);
			}
			if (running && isShown()) {
				handler.postDelayed(this, 100);
			} else {
				running = false;
			}
		}
	};
}
