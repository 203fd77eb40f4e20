/*
 * Binds a list of row maps to alarm list rows; each map holds an AlarmInfo under "alarmInfo" and a
 * "true"/"false" string under "flag". getView reuses row views through a ViewHolder kept in the
 * view tag, picks the background from the read status and fills the row by device type. Type "0"
 * rows get a picture from ImageLoader, with the stored token put into its URL; type "1" rows get a
 * fixed image. The owning screen shares the same list object, edits flags and edit mode, then
 * calls refresh or notifyDataSetChanged to redraw.
 */
package com.rennemex.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.model.AlarmInfo;
import com.rennemex.notifyimageload.ImageLoader;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.Helper;
import com.rennemex.utils.UserPreference;

import java.util.ArrayList;
import java.util.HashMap;

public class AlarmAdapter extends BaseAdapter{
	private static final String TAG = "AlarmAdapter";
	/**
	 * Shared with the activity, which adds, removes and flags rows in place, so changes show after
	 * a notify without passing the list again.
	 */
	private ArrayList<HashMap<String, Object>> mAdapterList;
	private Context mContext;
	private boolean mBusy = false;
	/**
	 * When true, every row shows its delete checkbox; set by the screen when it enters or leaves
	 * edit mode.
	 */
	private boolean visflag = false;
	private ImageLoader mImageLoader;
	/**
	 * Source of the "token" value that loadImagesUrls writes into picture URLs.
	 */
	private UserPreference userPres;
	
    public AlarmAdapter(Context context,ArrayList<HashMap<String, Object>> mAdapterList, UserPreference userPres) {
        super();
        this.mContext = context;
        this.mAdapterList = mAdapterList;
        mImageLoader = new ImageLoader();
        this.userPres = userPres;
    }
    
	/**
     * 设置 adapter 工作状态
     * @param flag
     */
    public void setFlagBusy(boolean flag) {
    	this.mBusy = flag;
    }

	@Override
	public int getCount() {
		// An empty list gives 0 either way; a null list would throw here before getView's null
		// check is reached.
		return mAdapterList.size() > 0 ? mAdapterList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
        // Returns the AlarmInfo, not the whole map, so callers cast straight to AlarmInfo.
        return mAdapterList.get(position).get("alarmInfo");
	}
	
	@Override
	public long getItemId(int position) {
	
	    return position;
	}

	public void setVisflag(boolean visflag) {
		this.visflag = visflag;
	}
	
	 /**
	  * Splits the comma-separated picture field into URLs and replaces whatever follows "token="
	  * up to the next '&' with the current token. For example, with token "new", "a?token=old&x=1"
	  * becomes "a?token=new&x=1". A URL with no "token=" is left as it is.
	  */
	 public String[] loadImagesUrls(AlarmInfo alarmInfo){
    	String[] arrPicIds = alarmInfo.getAlarmPicId().split(",");
	    String str = userPres.getString("token");
	 	for (int i = 0; i < arrPicIds.length; i++) {
  	     arrPicIds[i] = arrPicIds[i].replaceAll("(?<=token=)([^&]*)", str);
		}   
	    return arrPicIds;
    }
	 
	/**
	 * Replaces the list reference, so later activity edits must target the list passed in here,
	 * then logs each row and redraws.
	 */
	public void refresh(ArrayList<HashMap<String, Object>> mAdapterList){
		this.mAdapterList = mAdapterList;
		for(int i=0; i<mAdapterList.size();i++){
			Helper.showLog(TAG, mAdapterList.get(i).get("alarmInfo").toString());
		}
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
	    // Inflates and looks up the child views only for a new row; recycled rows get their holder
	    // back from the tag set below.
	    if (convertView == null) {  
	        convertView = LayoutInflater.from(mContext).inflate(
	                R.layout.alarm_list_litem, null);
	        viewHolder = new ViewHolder();
	        viewHolder.linera_alarmBg = (LinearLayout) convertView.findViewById(R.id.linera_alarmBg);
	        viewHolder.tv_alarmTime = (TextView) convertView.findViewById(R.id.tv_alarmTime);
	        viewHolder.tv_alarmInfo = (TextView) convertView.findViewById(R.id.tv_alarmInfo);
	        viewHolder.tv_alarmType = (TextView) convertView.findViewById(R.id.tv_alarmType);
	        viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv_image);
	        viewHolder.iv_delete = (CheckBox) convertView.findViewById(R.id.iv_delete);
	        
	        convertView.setTag(viewHolder);
	    }else{ 
	    	   viewHolder = (ViewHolder) convertView.getTag();  
	    }
	        
		if(mAdapterList == null){
			return convertView;
		}else{
			
			AlarmInfo alarmInfo = (AlarmInfo)mAdapterList.get(position).get("alarmInfo");
			Helper.showLog(TAG, "alarmInfo.getId: "+alarmInfo.getId());
			// Status 0 gets the unread background and 1 the read one; any other value keeps
			// whatever background the recycled view had.
			if(alarmInfo.getAlarmStatus() == 0){
				viewHolder.linera_alarmBg.setBackgroundResource(R.drawable.message_bg_unread_press);
			}else if(alarmInfo.getAlarmStatus() == 1){
				viewHolder.linera_alarmBg.setBackgroundResource(R.drawable.message_bg_read_press);
			}
			
			viewHolder.tv_alarmTime.setText(alarmInfo.getAlarmTime());
			String alarmContent = null;
			// Only the device types "0" and "1" are handled; for any other type, alarmContent
			// stays null and the row text reads "null".
			if(alarmInfo.getDevType().equals("0")){
	    	    String[] urls = loadImagesUrls(alarmInfo);
				// Only the first URL is shown in the list row.
				String url = urls[0];
				String cameraSn = alarmInfo.getIpcamSn();
				alarmContent = alarmInfo.getIpcamNickName();
				String savePicPath = null;
       			Helper.showLog(TAG, " ## adapter NOT Busy ## ");
				// The local file path is the per-camera folder built from serial, nickname and
				// alarm time, plus a file name taken from the URL.
				savePicPath = Sysconfig.camImageLoadPath(mContext, cameraSn, alarmContent, alarmInfo.getAlarmTime());
				String picName = Sysconfig.getCamImageName(url);
				savePicPath = savePicPath+picName;
       			Helper.showLog(TAG, "savePicPath : "+savePicPath);
				// The loader gets this adapter and holder along with the remote URL and the target
				// path, not just the ImageView.
				mImageLoader.loadImage(this, viewHolder, url, savePicPath, mContext);
				viewHolder.tv_alarmType.setText(mContext.getString(R.string.human_body_induction_event));
			}else if(alarmInfo.getDevType().equals("1")){
				alarmContent = (alarmInfo.getIpcamNickName())+" "+alarmInfo.getSubNickName();
				viewHolder.mImageView.setImageResource(R.drawable.about_bg_button_1_press);
				viewHolder.tv_alarmType.setText(mContext.getString(R.string.device_alarms));
			}	
			viewHolder.tv_alarmInfo.setText("\"" + alarmContent + " \"");
			// The flag is stored as a string, so only the exact value "true" checks the box; a map
			// without "flag" would throw here.
			viewHolder.iv_delete.setChecked((mAdapterList.get(position).get("flag").equals("true")));
			if(visflag){
				viewHolder.iv_delete.setVisibility(View.VISIBLE);
			}else{
				viewHolder.iv_delete.setVisibility(View.GONE);
			}
		}
	    return convertView;
	}
	
	/**
	 * Caches a row's child views; the activity reads iv_delete from a tapped row's tag to toggle
	 * it.
	 */
	public static class ViewHolder {
		CheckBox iv_delete;
		LinearLayout linera_alarmBg;
		TextView tv_alarmType;
		TextView tv_alarmTime;
		TextView tv_alarmInfo;
		public ImageView mImageView;
	}
}
