/*
 * Keeps a header row hidden above the list through a negative top padding equal to its height. A
 * downward drag that starts with the first row on screen reveals the header at half the finger's
 * travel. Releasing past the full height locks it open in the refreshing state and calls
 * onRefresh. Touches skip this handling until onRefreshComplete resets the state.
 */
package com.rennemex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.one.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView that reloads when pulled down from its top. Its first row is the pull header (layout
 * head), so list positions are one above the adapter's indexes.
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * DONE and PULL_TO_REFRESH share the same hint; RELEASE_TO_REFRESH means lifting now starts a
	 * reload; REFRESHING means waiting for onRefreshComplete.
	 */
	private static final int DONE = 0, PULL_TO_REFRESH = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;

	private final LinearLayout headView;
	private final TextView tipsTextview;
	private final TextView lastUpdatedTextView;
	private final ProgressBar progressBar;
	private final int headContentHeight;
	private OnRefreshListener refreshListener;
	private int state = DONE;
	/**
	 * -1 means the current touch is not being tracked as a pull.
	 */
	private float startY = -1;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		headView.measure(0, 0);
		// The header is measured with unspecified sizes; the height is kept at least 1 so the pull
		// threshold is never zero.
		headContentHeight = Math.max(headView.getMeasuredHeight(), 1);
		// A top padding of minus the height pushes the header out of view.
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener, or while refreshing, touches go straight to the ListView.
		if (refreshListener != null && state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that begins lower in the list starts tracking once it scrolls back to the
				// first row.
				if (startY < 0 && getFirstVisiblePosition() == 0) {
					startY = event.getY();
				}
				if (startY >= 0) {
					// Halving the travel makes the header move slower than the finger. With an
					// 80-pixel header, a 200-pixel drag gives 100, which reaches 80, so the state
					// becomes RELEASE_TO_REFRESH and the top padding becomes 20.
					float pulled = (event.getY() - startY) / 2;
					state = pulled >= headContentHeight ? RELEASE_TO_REFRESH : pulled > 0 ? PULL_TO_REFRESH : DONE;
					// An upward drag gives a negative pull, which is clamped to 0, so the header
					// stays fully hidden.
					headView.setPadding(0, (int) Math.max(pulled, 0) - headContentHeight, 0, 0);
					changeHeaderView();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					// A padding of 0 holds the header fully open while the reload runs.
					headView.setPadding(0, 0, 0, 0);
					changeHeaderView();
					refreshListener.onRefresh();
				} else {
					state = DONE;
					headView.setPadding(0, -headContentHeight, 0, 0);
					changeHeaderView();
				}
				// Tracking ends with every lift or cancel, so the next touch starts fresh.
				startY = -1;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void changeHeaderView() {
		// The spinner shows only while refreshing.
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextview.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			tipsTextview.setText(R.string.loading);
			break;
		default:
			tipsTextview.setText(R.string.pull_to_refresh);
			break;
		}
	}

	/** Ends the reload that the pull started and closes the header. */
	public void onRefreshComplete() {
		// Resetting the state lets touches reach the pull handling again.
		state = DONE;
		lastUpdatedTextView.setText(getContext().getString(R.string.last_updated)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		headView.setPadding(0, -headContentHeight, 0, 0);
		changeHeaderView();
	}
}
