/*
 * Backs the camera list. Each row shows an online or offline icon, the nickname or else the
 * serial, and a count of bound alarm devices. checkDevIsonline sends a JSON ping as a Linphone
 * chat message addressed by the camera's serial. Its delivery callback flips the isonline flag on
 * the CameraInfo attached to the message and posts it to deviceHandler. deviceHandler writes the
 * flag to CameraInfoService and calls notifyDataSetChanged, so getView redraws from the same
 * objects. The list is used by reference, so flag changes go straight into the activity's data.
 */
package com.rennemex.alarmdevice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.dbhelp.AlarmDeviceInfoService;
import com.rennemex.dbhelp.CameraInfoService;
import com.rennemex.model.CameraInfo;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.Helper;
import com.rennemex.utils.UserPreference;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;

/**绑定设备Adapter
 */
public class BindAlarmDeviceAdapter extends BaseAdapter
{
	private Context ctx;
	private ArrayList<CameraInfo> cameraInfos;
	
	private LinphoneChatRoom chatRoom;
	private String userName;
	private final String TAG = "BindAlarmDeviceAdapter";
	
	public BindAlarmDeviceAdapter(Context ctx, ArrayList<CameraInfo> cameraInfos)
	{
		super();
		this.ctx = ctx;
		this.cameraInfos = cameraInfos;
		// The user name is read once here; it keys the database update in deviceHandler and the
		// fallback picture path in loadCameraBg.
		this.userName = new UserPreference(ctx).getString("userName");
	}

	@Override
	public int getCount()
	{
		return cameraInfos.size();
	}

	@Override
	public Object getItem(int position)
	{
		return cameraInfos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are just positions, so they follow the list's order rather than any camera identity.
		return position;
	}
	/**
	 * create messages to the chat room
	 *setDestination
	 */
	private LinphoneChatMessage createMessage(String strSipaddr, String msg)
	{
		// The shared Linphone core creates the room, so the chat must already be set up before any
		// ping is sent.
		LinphoneCore lc = LinphoneManager.getLc();
		// The chatRoom field is overwritten on every call, and checkDevIsonline sends through it
		// right after, so no other createMessage call may run in between.
		chatRoom = lc.createChatRoom(strSipaddr);
		LinphoneChatMessage chatMessage = chatRoom.createLinphoneChatMessage(msg);
		return chatMessage;
	}
	
	/**
	 * check device is online
	 */
	
	public void checkDevIsonline(CameraInfo deviceInfo) 
	{
		
		// The camera serial is used directly as the chat destination address.
		String camSn = deviceInfo.getSn();
		
		JSONObject jsonObject = null;
        try
		{
        	jsonObject = new JSONObject();
			// The payload is the JSON text {"method":"ping"}; only its delivery state is used, not
			// any reply.
			jsonObject.put("method", "ping");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		final LinphoneChatMessage chatMessage = createMessage(camSn,jsonObject.toString());
		if(chatMessage!=null) 
		{
			// The camera is attached to the message so the callback can find which row it belongs
			// to from msg.getData().
			chatMessage.setData(deviceInfo);
			chatRoom.sendMessage(chatMessage,new LinphoneChatMessage.StateListener()
			{
				@Override
				public void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg,
						org.linphone.core.LinphoneChatMessage.State state)
				{
					
					// This deviceInfo comes from the message, not from the outer parameter, though
					// both point to the same object.
					CameraInfo deviceInfo = (CameraInfo) msg.getData();
					// 状态值2表示消息已送达，设备在线
					if(state.value() == 2) 
					{
					   // A state-2 report is acted on only when the camera is marked offline.
					   // Repeated reports therefore cause no extra database writes or redraws.
					   if(!deviceInfo.isIsonline()) 
					   {
						    Helper.showLog(TAG, " ** checkDevIsonline ** OK ");
						    deviceInfo.setIsonline(1);
						    // Posting through the handler moves the update off the Linphone
						    // callback onto the handler's thread, where the list may be redrawn.
						    Message isOnLineMsg = new Message();
						    isOnLineMsg.obj = deviceInfo;
				            isOnLineMsg.what = 0;
				            deviceHandler.sendMessage(isOnLineMsg);
			            
					   }
					}
					else if(state.value() == 3) 
					{
					   // State 3 (not delivered) counts as offline, but only a camera currently
					   // marked online is changed.
					   if(deviceInfo.isIsonline()) 
					   {
						   Helper.showLog(TAG, " ** checkDevIsonline ** unkown ");
						   deviceInfo.setIsonline(0);
						   Message isOnLineMsg = new Message();
						   isOnLineMsg.obj = deviceInfo;
				           isOnLineMsg.what = 0;
				           deviceHandler.sendMessage(isOnLineMsg);
						   
					   }
			        }//加一个在线的回调，更新相应的UI
					
				}
			});
		}
	}
	
	
	/**更新设备的在线状态*/
	private Handler deviceHandler = new Handler()
    {
        @SuppressLint("NewApi")
		public void handleMessage(Message msg) 
        {
            // Only what 0 is handled; it carries a CameraInfo whose flag has already changed.
            switch (msg.what) 
            {
			    case 0:
			    	
			    	CameraInfo  deviceInfo = (CameraInfo) msg.obj;
					/*
					 * 当设备的在线状态发生变化的时候，更新列表以及数据库
					 */
					CameraInfoService service = new CameraInfoService(ctx);
					// The flag is stored as 1 or 0 for this user and serial, so the next reload
					// from the database shows the same state.
					service.updateDevIsOnline(deviceInfo.isIsonline() ? 1 : 0, userName, deviceInfo.getSn());
					service.closeDB();
					
					// The redraw reads isIsonline again in getView, which switches the icon
					// between online and offline.
					notifyDataSetChanged();
					break;
			}

		};
    };
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CameraInfo info = cameraInfos.get(position);
		
		ViewHolder holder;
		// Rows are reused: a new row is inflated and its views cached in a ViewHolder only when
		// there is none to recycle.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(ctx).inflate(R.layout.bind_alarm_device_item,null);

			holder.img_monitor = (ImageView) convertView.findViewById(R.id.iv_monitor);
			holder.tv_alarmDevie_name = (TextView) convertView.findViewById(R.id.tv_alarmDevie_name);
			holder.tv_cameraName = (TextView) convertView.findViewById(R.id.tv_cameraName);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// The icon reflects only the in-memory flag, which the ping callback may change after the
		// first draw.
		if(info.isIsonline()) 
		{
			holder.img_monitor.setBackgroundResource(R.drawable.camera_icon_online);
		}
		else 
		{
			holder.img_monitor.setBackgroundResource(R.drawable.camera_icon_offline);
		}
	    String nickName = info.getSn();
	    // An empty nickname falls back to the serial, so a camera with nickname "" and serial ABC
	    // shows ABC.
	    if(!info.getNickName().equals("")) 
	    {
		   nickName = info.getNickName();
	    }
	    holder.tv_cameraName.setText(nickName);
	    AlarmDeviceInfoService deviceInfoService = new AlarmDeviceInfoService(ctx);
	    // The bound-device count is queried from the database on every getView, so it is always
	    // current when the row is drawn.
	    int count = deviceInfoService.queryCountBydevSn(info.getSn());
		// With a count of 3, the text is the bound_equipment string followed by " (3)".
		holder.tv_alarmDevie_name.setText(ctx.getString(R.string.bound_equipment)+" (" + count + ")");
		return convertView;
	}
	
	
	
	/**
	 * Looks for a cover image first in the configured camera folder, then under
	 * <sd card>/rennemex/<user>/<sn>/cameraPicture/<sn>.jpg. It falls back to the offline icon when
	 * neither file exists or no SD card is reported.
	 */
	public void loadCameraBg(String camSn,ViewHolder viewHolder,String nickName) 
	{
		// The first candidate is the folder from Sysconfig for this serial and nickname, plus the
		// serial and ".jpg".
		String camPicPath = Sysconfig.getCameraBgPath(ctx,camSn,nickName)+camSn+".jpg";
		if(FileHelper.fileIsExist(camPicPath))
		{
			Bitmap bitmap = BitmapFactory.decodeFile(camPicPath);
		    // The decoded bitmap is wrapped as a drawable so it can be set as the icon's
		    // background, like the resource icons.
		    BitmapDrawable drawable = new BitmapDrawable(bitmap);  
		    viewHolder.img_monitor.setBackgroundDrawable(drawable);
		}
	    else
		{
			/*
			 * 如果摄像机的封面文件夹没有，则去父文件中的裁剪好的图片中获取
			 */
			if(FileHelper.hasSDCard())
			{
				// The second candidate is built under external storage from the user name stored
				// at construction and the serial.
				camPicPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/rennemex/" 
		 				+ userName+"/"+camSn +"/"+"cameraPicture"+ "/"+camSn+".jpg";
				if(FileHelper.fileIsExist(camPicPath))
				{
					Bitmap bitmap = BitmapFactory.decodeFile(camPicPath);
				    BitmapDrawable drawable = new BitmapDrawable(bitmap);  
				    viewHolder.img_monitor.setBackgroundDrawable(drawable);
				}
				else 
				{
					viewHolder.img_monitor.setBackgroundResource(R.drawable.camera_icon_offline);
				}
			}
			else 
			{
				viewHolder.img_monitor.setBackgroundResource(R.drawable.camera_icon_offline);
			}
			
		}
	}
	
	
	/**
	 * The holder keeps a row's three views found once, so reused rows skip findViewById.
	 */
	final class ViewHolder
	{
		/**绑定设备数量*/
		public TextView tv_alarmDevie_name;
		/**摄像机名称*/
		public TextView tv_cameraName;
		/**显示Monitor的IV*/
		public ImageView img_monitor;
	}

}
