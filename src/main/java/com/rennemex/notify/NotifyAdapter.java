/*
 * Binds a list of AlarmInfo to notify_item rows, reusing inflated views through a ViewHolder kept
 * as each view's tag. Each row shows a dot for read or unread status and a line built from the
 * alarm time, the come-from text and nicknames chosen by device type. getItem returns the
 * AlarmInfo at an index, and item ids are positions.
 */
package com.rennemex.notify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.model.AlarmInfo;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;

import java.util.List;

public class NotifyAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * Kept by reference, not copied, so status changes the activity makes on these items appear
     * after notifyDataSetChanged.
     */
    private List<AlarmInfo> alarmInfoList;

    public NotifyAdapter(Context ctx, List<AlarmInfo> alarmInfoList) {
        this.ctx = ctx;
        this.alarmInfoList = alarmInfoList;
    }

    @Override
    public int getCount() {
        return alarmInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return alarmInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlarmInfo alarmInfo = alarmInfoList.get(position);
        ViewHolder holder;
        // Inflates notify_item only when no recycled view is passed and caches its two looked-up
        // children in a ViewHolder; recycled rows fetch it from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.notify_item, null);

            holder.tv_noyifyText = (TextView) convertView.findViewById(R.id.tv_noyifyText);
            holder.iv_deleteNoyify = (ImageView) convertView.findViewById(R.id.iv_deleteNoyify);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Status 0 draws the current dot and status 1 the default dot; any other value keeps the
        // icon this recycled view last showed.
        if (alarmInfoList.size() != 0) {
            // 报警状态
            if (alarmInfo.getAlarmStatus() == 0) {
                holder.iv_deleteNoyify.setImageResource(R.drawable.dotcurrent);
            } else if (alarmInfo.getAlarmStatus() == 1) {
                holder.iv_deleteNoyify.setImageResource(R.drawable.dotdefault);
            }

            Helper.showLog("NotifyActivity", " [ho] NotifyAdapter info.toString() : " + alarmInfo.toString());
            // 报警类别
            String devType = alarmInfo.getDevType();
            // Type 0 shows time, come-from text and camera nickname; type 1 appends a space and
            // the sub nickname, e.g. time, come-from, camera, sub.
            if (devType.equals("0")) {
                holder.tv_noyifyText.setText(alarmInfo.getAlarmTime() + " " + ctx.getString(R.string.come_from) + " "
                						+ alarmInfo.getIpcamNickName());
            } else if (devType.equals("1")) {
            	holder.tv_noyifyText.setText(alarmInfo.getAlarmTime() + " " + ctx.getString(R.string.come_from) + " "
            			+ alarmInfo.getIpcamNickName() + " " + alarmInfo.getSubNickName());
            }

        } else {
            holder.iv_deleteNoyify.setVisibility(View.GONE);
            holder.tv_noyifyText.setText(ctx.getString(R.string.no_alarm_message));
        }

        return convertView;
    }

    /**
     * Holds the row children found once per inflated view.
     */
    final class ViewHolder {
        public TextView tv_noyifyText;
        public CheckBox cb_noyifyStatus;
        public ImageView iv_deleteNoyify;
    }
}
