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
 * A ListView with a pull-down header (refresh) and a footer that loads the next page when tapped
 * or pulled up at the bottom. The header is always the first row, so list positions are one
 * above the adapter's indexes.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int PULL_DISTANCE = 50;

	private final View headerContent;
	private final TextView headerHint;
	private final TextView headerTime;
	private final ProgressBar headerProgress;
	private final View footerView;
	private final TextView footerHint;
	private final ProgressBar footerProgress;
	private IXListViewListener listener;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled;
	private boolean refreshing;
	private boolean loading;
	private float lastY = -1;
	private float pulled;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		headerContent.setVisibility(View.GONE);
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
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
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
		refreshing = false;
		headerProgress.setVisibility(View.GONE);
		headerContent.setVisibility(View.GONE);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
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
			if (lastY >= 0) {
				pulled += ev.getY() - lastY;
			}
			lastY = ev.getY();
			if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && pulled > 0) {
				headerContent.setVisibility(View.VISIBLE);
				headerHint.setText(pulled > PULL_DISTANCE ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
			}
			break;
		default:
			if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && pulled > PULL_DISTANCE
					&& listener != null) {
				refreshing = true;
				headerProgress.setVisibility(View.VISIBLE);
				headerHint.setText(R.string.xlistview_header_hint_loading);
				listener.onRefresh();
			} else if (!refreshing) {
				headerContent.setVisibility(View.GONE);
			}
			if (pulled < -PULL_DISTANCE && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			lastY = -1;
			pulled = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
