/*
 * Adapts a list of image URL strings to notifypic_list_item rows, with count and items following
 * that list. One AlarmInfo is shared by every row and supplies each row's title.
 */
package com.rennemex.notify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.model.AlarmInfo;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;

import java.util.ArrayList;

public class NotifyPicturesAdapter extends BaseAdapter {

	private Context ctx;
    private ArrayList<String> loadImgUrls = new ArrayList<String>();
    /**
     * The one alarm all rows describe.
     */
    private AlarmInfo alarmInfo = null;
	
	public NotifyPicturesAdapter(Context ctx, ArrayList<String> loadImgUrls, AlarmInfo alarmInfo) {
		this.ctx = ctx;
		this.loadImgUrls = loadImgUrls;
		this.alarmInfo = alarmInfo;
	}

	@Override
	public int getCount() {
		return loadImgUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return loadImgUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates the row layout only when no recycled view is passed and keeps its ImageView and
		// TextView in a ViewHolder tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.notifypic_list_item, null);

			holder.notifyImage = (ImageView) convertView.findViewById(R.id.listImageView);
			holder.notifyTitle = (TextView) convertView.findViewById(R.id.listTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

			// The URL at this position is only read and logged; the title is the shared alarm's
			// time, so every row shows the same text.
			String tempUrl = loadImgUrls.get(position);
			Helper.showLog("test", tempUrl + "   getView  ");
	        
	        holder.notifyTitle.setText(alarmInfo.getAlarmTime());
			
		return convertView;
	}

	final class ViewHolder {
        public ImageView notifyImage;
		public TextView notifyTitle;
	}
	
}
