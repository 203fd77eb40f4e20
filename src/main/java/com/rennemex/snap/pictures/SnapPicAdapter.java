/*
 * Shows one cell per folder name from a caller-owned list. deletePhoto removes a name from that
 * same list and refreshes the grid.
 */
package com.rennemex.snap.pictures;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.one.R;

import java.util.ArrayList;

/**
 * The album's folders (cameras, kinds, dates), one cell each with its name.
 */
public class SnapPicAdapter extends BaseAdapter {

	/**
	 * The caller's list itself is kept here, so removals in deletePhoto also change the caller's
	 * copy.
	 */
	private final ArrayList<String> folderNames;
	private final Context ctx;

	public SnapPicAdapter(ArrayList<String> folderNames, Context ctx) {
		this.folderNames = folderNames;
		this.ctx = ctx;
	}

	@Override
	public int getCount() {
		return folderNames.size();
	}

	@Override
	public Object getItem(int position) {
		return folderNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Drops the folder at position from the grid once it is deleted. */
	public void deletePhoto(int position) {
		// Removal is by index, so position must be within 0..size-1; the names after it move down
		// by one.
		folderNames.remove(position);
		// The grid is redrawn so that it matches the shortened list.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused; the name is set on every bind so that a reused cell never
		// shows an old folder.
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.snappic_item, null);
		}
		((TextView) convertView.findViewById(R.id.tv_oneFolderName)).setText(folderNames.get(position));
		return convertView;
	}
}
