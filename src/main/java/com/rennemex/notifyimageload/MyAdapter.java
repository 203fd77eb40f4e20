/*
 * Backs the picture grid with one cell per URL in picUrls, using the position as id. getView
 * reuses cell views through ViewHolder and sizes each image to picWidth by picHeight. It builds
 * the local save path from the alarm's camera serial, nickname and time plus the file name taken
 * from the URL. Its own ImageLoader then shows a cached thumbnail or a placeholder and calls
 * notifyDataSetChanged on this adapter once a load finishes.
 */
package com.rennemex.notifyimageload;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.model.AlarmInfo;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.Helper;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.RoundImageView;

public class MyAdapter extends BaseAdapter {


	private static final int SCALE = 5;
	private static final String TAG = "MyAdapter";
	private Context ctx;
	private int picWidth;
	private int picHeight;
	private String[] picUrls;
	private AlarmInfo alarmInfo;

	/**
	 * One loader per adapter, so its caches and taskMap belong to this adapter instance.
	 */
	private ImageLoader mImageLoader;
	private String userName;

	private boolean mBusy = false;

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	public MyAdapter(Context context, AlarmInfo alarmInfo, String[] loadPics,
			int picWidth, int picHeight) {
		this.ctx = context;
		this.alarmInfo = alarmInfo;
		this.picUrls = loadPics;
		this.picWidth = picWidth;
		this.picHeight = picHeight;

		UserPreference userPres = new UserPreference(context);
		userName = userPres.getString("userName");

		mImageLoader = new ImageLoader();
	}

	@Override
	public int getCount() {
		// A picture list without commas still splits into one URL, giving one cell.
		return picUrls.length;
	}

	@Override
	public Object getItem(int position) {
		return picUrls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d(TAG, "position=" + position + ",convertView=" + convertView);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.ac_image_grid_item, null);

			holder = new ViewHolder();
			holder.mTextView = (TextView) convertView
					.findViewById(R.id.tv_tips);
			holder.mImageView = (RoundImageView) convertView
					.findViewById(R.id.image);

			convertView.setTag(holder);

		} else {
			// A recycled cell gets its holder back from the view's tag.
			holder = (ViewHolder) convertView.getTag();

			holder.mTextView = (TextView) convertView
					.findViewById(R.id.tv_tips);
			holder.mImageView = (RoundImageView) convertView
					.findViewById(R.id.image);
		}

		String picUrl = picUrls[position];
		Helper.showLog(TAG, " [ho] getView picUrl: "
				+ picUrl);




		String cameraSn = alarmInfo.getIpcamSn();
		String newNickName = alarmInfo.getIpcamNickName();

		// The size is set on every bind, so recycled cells match picWidth and picHeight.
		holder.mImageView.setLayoutParams(new LinearLayout.LayoutParams(picWidth,
				picHeight));
		// This path must match the one the activity's click handler builds, or a saved picture
		// would not be found when tapped.
		String savePicPath = Sysconfig.camImageLoadPath(ctx, cameraSn, newNickName, alarmInfo.getAlarmTime());		
		String picName = Sysconfig.getCamImageName(picUrl);
		savePicPath += picName;

		Helper.showLog(TAG,"savePicPath : " + savePicPath);
		

		// Passing this adapter lets the loader refresh the grid once the picture is loaded.
		mImageLoader.loadImage(this, holder, picUrl, savePicPath,picName, picWidth,picHeight, ctx);

		return convertView;
	}



	static class ViewHolder {
		RoundImageView mImageView;
		TextView mTextView;
	}



}
