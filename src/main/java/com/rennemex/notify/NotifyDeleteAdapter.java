/*
 * Binds a list of string maps to rows that each hold a text and a checkbox, reusing recycled rows
 * through a ViewHolder. The caller owns the list; the adapter reads it on every bind.
 */
package com.rennemex.notify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.one.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of NotifyDeleteActivity: each map's "content" as text and its "flag" ("true"/"false") as
 * the checkbox.
 */
public class NotifyDeleteAdapter extends BaseAdapter {

	private final Context ctx;
	/**
	 * The caller's list itself is kept here, so edits to the list, followed by
	 * notifyDataSetChanged, show in the rows.
	 */
	private final ArrayList<HashMap<String, String>> list;

	public NotifyDeleteAdapter(Context ctx, ArrayList<HashMap<String, String>> list) {
		this.ctx = ctx;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled row; the holder saves the
		// findViewById lookups on later binds.
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.notify_delete_item, null);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.tv_noyifyText);
			holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both views are set on every bind, because a recycled row still shows the values of the
		// map it last displayed.
		holder.tv.setText(list.get(position).get("content"));
		// Any flag other than exactly "true", including a missing one, leaves the box unchecked.
		holder.cb.setChecked("true".equals(list.get(position).get("flag")));
		return convertView;
	}

	public static class ViewHolder {
		public TextView tv;
		public CheckBox cb;
	}
}
