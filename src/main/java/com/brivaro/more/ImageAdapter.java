package com.brivaro.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.one.R;
import com.rennemex.snap.pictures.SnapPicFourdirActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies grid or list cells for captured pictures, each with its image, its file name and a
 * selection mark. picList holds the items shown, in order. picNumber holds the selected positions
 * as strings, which the owner adds and removes as selections change. getView builds a new cell for
 * each position: it uses the item's bitmap or a fallback icon, and shows the mark only when the
 * position is in picNumber. Removing photos shifts positions, so deletePhoto also drops every
 * selection.
 */
public class ImageAdapter extends BaseAdapter{
    private LayoutInflater inflater;

    private List<SnapPicFourdirActivity.LoadImage> picList = new ArrayList<SnapPicFourdirActivity.LoadImage>();
    
    /**
     * Positions are stored as strings, for example "3", and matched in getView by concatenating
     * the int position with "".
     */
    private List<String> picNumber = new ArrayList<String>();
    
    public ImageAdapter(Context mContext) {
        super();
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return picList.size(); 
    }

    @Override
    public Object getItem(int position) {
        return picList.get(position);  
    }
    
    public void addNumber(String position) {
        picNumber.add(position);
    }
    
    /**
     * Removes only the first matching string, so a position added twice stays selected until it is
     * deleted again.
     */
    public void delNumber(String position) {
        picNumber.remove(position);
    }
    
    /**
     * Only clears the selections and leaves picList as it is.
     */
    public void clear(){
        picNumber.clear();
        notifyDataSetChanged();
    }
    
    public void addPhoto(SnapPicFourdirActivity.LoadImage loadImage){
        picList.add(loadImage);
        notifyDataSetChanged();
    }
    
    /**
     * Photos that are not in the list are skipped, and the selections are cleared because the
     * remaining positions change.
     */
    public void deletePhoto(List<SnapPicFourdirActivity.LoadImage> loadimgLs){
        for(SnapPicFourdirActivity.LoadImage img:loadimgLs){
            if(picList.contains(img)){
                picList.remove(img);
            }
        }
        picNumber.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;   
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A fresh item view is always inflated, recycled views are not reused
        if(true) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.picturescan_item, null);
            holder.scan_img = (ImageView) convertView.findViewById(R.id.scan_img);
            holder.scan_imgName = (TextView) convertView.findViewById(R.id.scan_imgName);
            holder.scan_select = (ImageView) convertView.findViewById(R.id.scan_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Bitmap bitmap =   picList.get(position).getBitmap();
        if(bitmap != null){
            // With no bitmap loaded, the video icon is shown instead.
            Drawable bit = new BitmapDrawable(bitmap);
            holder.scan_img.setBackgroundDrawable(bit);
        }
        else {
            holder.scan_img.setBackgroundResource(R.drawable.video_icon);
        }
     
        if(picNumber.contains(position + "")){
            holder.scan_select.setVisibility(View.VISIBLE);
            // Because each cell is newly inflated, an unselected cell never keeps the border from
            // an earlier bind.
            holder.scan_img.setImageResource(R.drawable.border);
        }else{
            holder.scan_select.setVisibility(View.GONE);
        }
        String snapImgName =  picList.get(position).getFileName();
        // Keeps the text after the last slash: "/sdcard/pics/a.jpg" gives "a.jpg", and a name with
        // no slash gives index -1 + 1 = 0, so the whole name is kept.
        snapImgName =  snapImgName.substring(snapImgName.lastIndexOf("/")+1,snapImgName.length());
        holder.scan_imgName.setText(snapImgName);
        return convertView;
    }

    public static class ViewHolder {
        public ImageView scan_img;
        public ImageView scan_select;
        public TextView scan_imgName;
    }

    



}
