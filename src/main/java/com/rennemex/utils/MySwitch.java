package com.rennemex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.rennemex.one.R;

/**
 * An on/off switch. setOnOff shows a state without telling anyone; a tap flips it and calls the
 * listener's on() or off().
 */
public class MySwitch extends ImageView implements View.OnClickListener {

	public interface SwitchListener {
		void on();

		void off();
	}

	private boolean isOn;
	private SwitchListener listener;

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		show();
	}

	public void setListener(SwitchListener listener) {
		this.listener = listener;
	}

	/** 1 shows on, anything else off. */
	public void setOnOff(int state) {
		isOn = state == 1;
		show();
	}

	private void show() {
		setImageResource(isOn ? R.drawable.toggle_on : R.drawable.toggle_off);
	}

	@Override
	public void onClick(View v) {
		isOn = !isOn;
		show();
		if (listener != null) {
			if (isOn) {
				listener.on();
			} else {
				listener.off();
			}
		}
	}
}
