/*
 * Wraps a ListView with a header row that shows a time and a footer row for paging. A tap on the
 * footer, or an upward drag that ends with the last row on screen, calls startLoadMore. That
 * method sets the loading flag and calls the listener's onLoadMore. The caller must then call
 * stopLoadMore to clear the flag before another page can load.
 */
package com.rennemex.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.one.R;

/**
 * A ListView with a header (the time of the last load; it offers no pull-down refresh) and a
 * footer that loads the next page when tapped or pulled up at the bottom. The header is always the
 * first row, so list positions are one above the adapter's indexes.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * How far, in pixels, the finger must travel upward within one touch before lifting counts as
	 * a pull-up.
	 */
	private static final int PULL_DISTANCE = 50;

	private final View headerContent;
	private final TextView headerTime;
	private final View footerView;
	private final TextView footerHint;
	private final ProgressBar footerProgress;
	private IXListViewListener listener;
	private boolean pullLoadEnabled;
	private boolean loading;
	/**
	 * -1 means no touch is being followed; onTouchEvent sets it on down and resets it when the
	 * touch ends.
	 */
	private float lastY = -1;
	/**
	 * The signed sum of vertical movement in the current touch; upward movement makes it negative.
	 */
	private float pulled;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerContent.setVisibility(View.GONE);
		// Passing false for selectable keeps the header from being picked as a row.
		addHeaderView(header, null, false);
		footerView = inflater.inflate(R.layout.xlistview_footer, null);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);
		// The footer starts hidden and inactive until a caller enables paging.
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Only disabling has an effect here; passing true leaves the header as it is.
	 */
	public void setPullRefreshEnable(boolean enable) {
		if (!enable) {
			headerContent.setVisibility(View.GONE);
		}
	}

	/** Shows or hides the footer that loads the next page. */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
		footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
		footerProgress.setVisibility(View.GONE);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void stopRefresh() {
		headerContent.setVisibility(View.GONE);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// The loading flag blocks a second request while one is running; it is only cleared by
		// stopLoadMore.
		if (pullLoadEnabled && !loading && listener != null) {
			loading = true;
			footerProgress.setVisibility(View.VISIBLE);
			footerHint.setText(R.string.xlistview_header_hint_loading);
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			pulled = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move that arrives with no preceding down is not counted, since lastY is still -1.
			if (lastY >= 0) {
				pulled += ev.getY() - lastY;
			}
			lastY = ev.getY();
			break;
		default:
			// Any other action, such as up or cancel, ends the touch. For example, a drag from
			// y=400 to y=330 gives pulled = -70, which is below -50; with the footer as the last
			// visible row this starts a load.
			if (pulled < -PULL_DISTANCE && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			lastY = -1;
			pulled = 0;
			break;
		}
		// Every event still reaches the ListView so that normal scrolling keeps working.
		return super.onTouchEvent(ev);
	}
}
