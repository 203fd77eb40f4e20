/*
 * Shows the user's cameras as list rows and handles the actions started from each row: delete,
 * rename, motion-detection toggle and firmware upgrade. getView fills each row from a CameraInfo:
 * name, online and motion icons, a stored picture, and a progress bar with the saved percentage
 * while an upgrade runs. Tapping a row's settings area opens one popup, and its entries lead to
 * confirmation dialogs whose callbacks call a cloud HTTP endpoint, send a SIP message through
 * Linphone, or both, then update the local camera database and redraw. Several fields (info,
 * camInfo, enablemd, deleteId and the progress dialogs) carry values from a dialog to its later
 * callback, so each of these flows expects to run one at a time. Online state is probed with a
 * ping chat message whose delivery state is posted to a Handler that stores it and redraws.
 */
package com.rennemex.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.config.Constant;
import com.rennemex.dbhelp.AlarmService;
import com.rennemex.dbhelp.CameraInfoService;
import com.rennemex.model.CameraInfo;
import com.rennemex.model.NetData;
import com.rennemex.model.UrlManager;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.SipIPUtil;
import com.rennemex.utils.UpgradePreference;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.CustomClipLoading;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatMessage.State;
import org.linphone.core.LinphoneChatMessage.StateListener;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;

public class MonitorManagerAdapter extends BaseAdapter{
	private final String TAG = "MonitorManagerAdapter";

	private Context context;
	private View popupView = null;
	/**
	 * Held by reference, not copied: rows, the rename duplicate check and post-delete removal all
	 * read or change this same list.
	 */
	private ArrayList<CameraInfo> cameraInfos;
	private UserPreference userPres;
	/**
	 * Read once in the constructor; it keys every database update and forms part of the SD card
	 * picture path.
	 */
	private String userName;
	/**
	 * Holds upgrade progress per camera serial; getView reads it as the percentage text.
	 */
	private UpgradePreference upgradePres;
	
	/**
	 * Camera being renamed. reNameDialog sets it and the success callback in updateCamName writes
	 * the new nickname into it.
	 */
	private CameraInfo info;

	private HashMap<String,Integer> refreshCameraData = null;
	
	public MonitorManagerAdapter(Context context,ArrayList<CameraInfo> cameraInfos){
		this.context = context;
		this.cameraInfos = cameraInfos;
		userPres = new UserPreference(context);
		upgradePres = new UpgradePreference(context);
		userName = userPres.getString("userName");
	}

	@Override
	public int getCount() {
		return cameraInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return cameraInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Swaps in the given list object and redraws; later changes to that list show on the next
	 * redraw.
	 */
	public void setData(ArrayList<CameraInfo> cameraInfos){
		this.cameraInfos = cameraInfos;
		notifyDataSetChanged();
	}
	
	/**
	 * Set by sendMessage and used right after by checkDevIsonline to send, so the two calls must
	 * stay paired with nothing in between.
	 */
	private LinphoneChatRoom chatRoom;
	/**
	 * Only builds the message, it does not send it. Returns null if getting the core, the room or
	 * the message throws, since the exception is swallowed.
	 */
	private LinphoneChatMessage sendMessage(String strSipaddr, String msg) {
		LinphoneChatMessage chatMessage = null;
		try {
			LinphoneCore lc = LinphoneManager.getLc();
			chatRoom = lc.createChatRoom(strSipaddr);
			chatMessage = chatRoom.createLinphoneChatMessage(msg);
		} catch (Exception e) {}
		return chatMessage;
	}
	@SuppressLint("NewApi")
	public void loadCameraBg(String camSn,String nickName,ViewHolder viewHolder){
		
			// First choice is the configured picture folder plus "<serial>.jpg"; for serial AB12
			// that is <folder>AB12.jpg.
			String camPicPath = Sysconfig.getCameraBgPath(context, camSn, nickName);
			camPicPath = camPicPath+camSn+".jpg";
			boolean isLocalFileExist = FileHelper.fileIsExist(camPicPath);
			if(isLocalFileExist){
				// The file is decoded again on each getView call for the row; no bitmap is kept
				// between calls.
				Bitmap bitmap = BitmapFactory.decodeFile(camPicPath);
				BitmapDrawable drawable=new BitmapDrawable(bitmap);
				viewHolder.iv_camera_manager.setBackgroundDrawable(drawable);
			}else{
				boolean hasSDCard = FileHelper.hasSDCard();
				if(hasSDCard){
					// The fallback path is tried only when an SD card is reported: <SD
					// card>/rennemex/<user>/<serial>/cameraPicture/<serial>.jpg. If neither file
					// exists, the offline icon is shown.
					camPicPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/rennemex/"+userName+"/"+camSn+"/"+"cameraPicture"+"/"+camSn+".jpg";
					boolean isSdFileExist = FileHelper.fileIsExist(camPicPath);
					if(isSdFileExist){
						Bitmap sdBitmap = BitmapFactory.decodeFile(camPicPath);
						BitmapDrawable drawable=new BitmapDrawable(sdBitmap);
						viewHolder.iv_camera_manager.setBackgroundDrawable(drawable);
					}else{
						viewHolder.iv_camera_manager.setBackgroundResource(R.drawable.camera_icon_offline);
					}
				}else{
					viewHolder.iv_camera_manager.setBackgroundResource(R.drawable.camera_icon_offline);
				}
				
			}
	}
	// Stores a device's new online state and refreshes the list
	private Handler deviceHandler = new Handler(){
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			// Only what == 0 is handled; any other message is ignored.
			switch (msg.what) {
			case 0:
				CameraInfo deviceInfo = (CameraInfo) msg.obj;
				CameraInfoService service = new CameraInfoService(context);
				// The CameraInfo was already changed by the delivery listener, so this persists 1
				// or 0 and redraws from that changed object.
				service.updateDevIsOnline(deviceInfo.isIsonline() ? 1 : 0, userName, deviceInfo.getSn());
				service.closeDB();
				notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Sends {"method":"ping"} to the camera serial used as the SIP address and lets the delivery
	 * state decide online status. Nothing is sent when the message could not be built.
	 */
	public void checkDevIsonline(final CameraInfo deviceInfo) {
		String camSn = deviceInfo.getSn();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("method", "ping");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final LinphoneChatMessage chatMessage = sendMessage(camSn,jsonObject.toString());
		if (chatMessage != null) {
			// Attaches the CameraInfo so the listener gets back the same object whatever row it
			// came from.
			chatMessage.setData(deviceInfo);
			chatRoom.sendMessage(chatMessage, new StateListener() {

				@Override
				public void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state) {
					CameraInfo deviceInfo = (CameraInfo) msg.getData();
					// Delivered marks the camera online only if it was offline, and NotDelivered
					// marks it offline only if it was online; other states are ignored, so the
					// handler runs only on a real change.
					if (state == State.Delivered) {
						if (!deviceInfo.isIsonline()) {
							Helper.showLog("MonitorManagerAdapter"," ** checkDevIsonline ** " + "OK ");
							deviceInfo.setIsonline(1);
							// Posting to deviceHandler moves the database write and the redraw
							// onto the looper the handler was bound to when the adapter was built.
							Message isOnLineMsg = new Message();
							isOnLineMsg.obj = deviceInfo;
							isOnLineMsg.what = 0;
							deviceHandler.sendMessage(isOnLineMsg);
						}
					} else if (state == State.NotDelivered) {
						if (deviceInfo.isIsonline()) {
							Helper.showLog("MonitorManagerAdapter"," ** checkDevIsonline ** " + "unkown ");
							deviceInfo.setIsonline(0);
							Message isOnLineMsg = new Message();
							isOnLineMsg.obj = deviceInfo;
							isOnLineMsg.what = 0;
							deviceHandler.sendMessage(isOnLineMsg);
						}
					}
				}
			});
		}
	}
	/**
	 * Upgrade status of the row being drawn; the click listener reads the status again instead of
	 * relying on this value.
	 */
	private int status ;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// This local hides the info field; only reNameDialog sets the field.
		final CameraInfo info = cameraInfos.get(position);
		status = info.getUpgradeStatus();
		Helper.showLog(TAG," **  getView  status: ** " + status);
		final String camSn = info.getSn();
		final ViewHolder holder ;
		final ViewHolder clickHolder;
		// Rows are recycled: a new view is inflated only when none is passed in, and its child
		// views are cached in the tag.
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.main_monitor_manager_item, null);
			holder.tv_cameraName = (TextView) convertView.findViewById(R.id.tv_cameraName);
			holder.iv_camera_manager = (ImageView) convertView.findViewById(R.id.iv_camera_manager);
			holder.rl_camera_setting = (RelativeLayout) convertView.findViewById(R.id.rl_camera_setting);
			holder.iv_camera_setbg = (ImageView) convertView.findViewById(R.id.iv_camera_setbg);
			holder.iv_camera_status = (ImageView) convertView.findViewById(R.id.iv_camera_status);
			holder.iv_camera_pir = (ImageView) convertView.findViewById(R.id.iv_camera_pir);
			holder.liear_Loading = (LinearLayout) convertView.findViewById(R.id.liear_Loading);
			holder.tv_progress = (TextView) convertView.findViewById(R.id.tv_progress);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// A value of 1 shows the motion icon; INVISIBLE keeps its space so the row layout does not
		// shift.
		if(info.getEnablemd() == 1){
			holder.iv_camera_pir.setVisibility(View.VISIBLE);
		}else{
			holder.iv_camera_pir.setVisibility(View.INVISIBLE);
		}
		if(info.isIsonline()){
			holder.iv_camera_status.setBackgroundResource(R.drawable.camera_on_line);
		}else{
			holder.iv_camera_status.setBackgroundResource(R.drawable.camera_off_line);
		}
		holder.tv_cameraName.setText(info.getNickName());
		CustomClipLoading ccl = (CustomClipLoading) holder.liear_Loading.findViewById(R.id.customClipLoading);
		// While upgrading, the progress bar replaces the settings background and its animation is
		// started.
		if(status == Constant.IS_UPDATING){
			holder.liear_Loading.setVisibility(View.VISIBLE);
			holder.iv_camera_setbg.setVisibility(View.GONE);
			ccl.start();
			// Progress is stored as text per serial with "0" as default, so a stored "42" shows as
			// "42%".
			String progress = upgradePres.getString(camSn, "0");
			Helper.showLog(TAG," getView progress: " + progress);
			holder.tv_progress.setText(progress +"%");
		}else{
			holder.iv_camera_setbg.setVisibility(View.VISIBLE);
			holder.liear_Loading.setVisibility(View.GONE);
		}
		// Final copy of the holder for the click listener below.
		clickHolder = holder;
		holder.rl_camera_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, because the same CameraInfo may have moved into upgrading
				// after the row was drawn.
				int itemStatus = info.getUpgradeStatus();
				if(itemStatus == Constant.IS_UPDATING){
					Toast.makeText(context, context.getString(R.string.being_upgraded), Toast.LENGTH_SHORT).show();
				}else{
					cameraSetting(position,clickHolder,itemStatus);
				}
			}
		});
		// The background picture is reloaded on every getView call, recycled rows included.
		loadCameraBg(info.getSn(), info.getNickName(), holder);
		return convertView;
	}
	/**
	 * Caches the child views of one row so findViewById runs only when the row is inflated.
	 */
	public class ViewHolder{
		ImageView iv_camera_status;
		ImageView iv_camera_manager;
		TextView tv_cameraName;
		RelativeLayout rl_camera_setting;
		ImageView iv_camera_setbg;
		ImageView iv_camera_pir;
		LinearLayout liear_Loading;
		TextView tv_progress;
	}
	/**
	 * Asks to confirm an upgrade, with strMessage choosing normal or mandatory text. On confirm it
	 * sends the update command over SIP, marks the camera upgrading and offline, saves it and
	 * redraws so the row shows the progress bar.
	 */
	public void alertDialog(ViewHolder holder,final CameraInfo cam,int strMessage){
		Builder builder = new Builder(context);
		builder.setTitle(context.getString(R.string.prompt));
		builder.setMessage(context.getString(strMessage));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setPositiveButton(context.getString(R.string.upgrade), new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// With update URL U and version 2.0 the message is
				// {"method":"update","url":"U","version":"2.0"}; values are placed as they are.
				String msg = "{\"method\":\"update\",\"url\":\""+ cam.getUpdateUrl()
						+ "\",\"version\":\""+cam.getNewVersion()+"\"}";
				SipIPUtil.sendSipMessage(context, cam.getSipPhone(), msg);
				CameraInfoService service = new CameraInfoService(context);
				cam.setUpgradeStatus(Constant.IS_UPDATING);
				cam.setIsonline(0);
				// The update count is only logged; the list is redrawn whatever it is.
				int i = service.update(cam, userName);
				service.closeDB();
				Helper.showLog(TAG," alertDialog update  i: "+ i);
				notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		builder.show();
	}
	private PopupWindow popupWindow;
	private void cameraSetting(final int position,final ViewHolder vHolder,final int upgradeStatus) {
		
		// Only one popup is shown at a time. The inflated view popupView is shared by all rows, so
		// every listener is bound again here with the current position and holder.
		if(popupWindow==null||!popupWindow.isShowing()){
			if(popupView==null){
				popupView = View.inflate(context,R.layout.popup_window_layout, null);
			}
			// Grows from zero to full size with the pivot at the left edge and vertical middle,
			// over the 200 ms set below.
			ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(200);
			popupView.startAnimation(animation);
			LinearLayout linearlayout_delete = (LinearLayout) popupView.findViewById(R.id.linearlayout_delete);
			LinearLayout linearlayout_rename = (LinearLayout) popupView.findViewById(R.id.linearlayout_rename);
			LinearLayout linearlayout_humanDetection = (LinearLayout) popupView.findViewById(R.id.linearlayout_humanDetection);
			LinearLayout liear_Loading = (LinearLayout) popupView.findViewById(R.id.liear_Loading);
			CustomClipLoading clipLoading = (CustomClipLoading) popupView.findViewById(R.id.customClipLoading);
			// Any status other than NOT_NEED_UPDATE gets the progress-style background on the
			// upgrade entry.
			if (upgradeStatus != Constant.NOT_NEED_UPDATE) {
				clipLoading.setBg(R.drawable.updating_progress);
			}else{
				clipLoading.setBg(R.drawable.updating_bg);
			}
			
			linearlayout_delete.setOnClickListener(new OnClickListener() {
				public void onClick(View arg) {
					boolean isConnected = NetConnectionUtils.isNetworkConnected(context);
					if(!isConnected){
						Helper.showToast(context, context.getString(R.string.internet_error));
					}else{
						deleteCameraDialog(position);
						// The popup is closed after the dialog is built, so the dialog appears
						// over the list.
						popupWindow.dismiss();
					}
				}
			
			});	
			linearlayout_rename.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean isConnected = NetConnectionUtils.isNetworkConnected(context);
					if(!isConnected){
						Helper.showToast(context, context.getString(R.string.internet_error));
					}else{
						reNameDialog(position);
						popupWindow.dismiss();
					}
				}
			});	
			linearlayout_humanDetection.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean isConnected = NetConnectionUtils.isNetworkConnected(context);
					if(!isConnected){
						Helper.showToast(context, context.getString(R.string.internet_error));
					}else if(!cameraInfos.get(position).isIsonline()){
						Helper.showToast(context, context.getString(R.string.device_is_not_online));
					}else{
						openOrCloseAlarm(position,vHolder);
						popupWindow.dismiss();
					}
				}
			});	
			liear_Loading.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean isConnected = NetConnectionUtils.isNetworkConnected(context);
					if(!isConnected){
						Helper.showToast(context, context.getString(R.string.internet_error));
					}else if(upgradeStatus == Constant.NEED_UPDATE){
						popupWindow.dismiss();
						alertDialog(vHolder,cameraInfos.get(position),R.string.need_upgrade);
					}else if(upgradeStatus ==Constant.NEED_MANDATORY_UPGRADE){
						popupWindow.dismiss();
						alertDialog(vHolder,cameraInfos.get(position),R.string.mandatory_upgrade);
					}else{
						Helper.showToast(context,context.getString(R.string.the_newest_version));
					}
					
				}
			});	
			// A new window is made on each opening around the same popupView; a background
			// drawable with focus lets the back key and touches outside close it.
			popupWindow = new PopupWindow(popupView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			// Placed below the row's settings image, 17 px right and 1 px down.
			popupWindow.showAsDropDown(vHolder.iv_camera_setbg, 17, 1);
		}
	}
	/**
	 * Index picked in the delete choice list. Each dialog sets it back to 0 to match the item it
	 * checks by default. Choice 0 also removes the camera's local files.
	 */
	private int deleteId = 0;
	private ProgressDialog pd_delete;
	/**
	 * Lets the user pick a delete option, then shows a progress dialog and calls deleteCamera;
	 * deleteId holds the pick until the background task reads it.
	 */
	private void deleteCameraDialog(final int position){
		deleteId = 0;
		Builder builder = new Builder(context);
		builder.setTitle(context.getString(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setSingleChoiceItems(R.array.camera_delte_item, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Logs the previous choice before it is replaced.
				Helper.showLog(TAG," delteAlarmDialog deleteId: " + deleteId);
				deleteId = which;
			}
		});
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The progress dialog is shown before the request and is dismissed in every
				// outcome of deleteCamera and DelCameraAsyncTask.
				dialog.cancel();
				pd_delete = new ProgressDialog(context);
				pd_delete.setIndeterminate(false);
				pd_delete.setMessage(context.getString(R.string.not_deleting_please_wait));
				pd_delete.setCancelable(true);
				pd_delete.show();
				deleteCamera(position);
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		builder.show();
	}
	/**
	 * Serial and nickname are read now, before the async call, and passed on to the task.
	 */
	private void deleteCamera(final int position){
		final String camSn = cameraInfos.get(position).getSn();
		final String camNickName = cameraInfos.get(position).getNickName();
		String url = UrlManager.getDelCameraUrl(camSn,"0",context);
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				NetData netData = JsonParse.getNetData(content);
				// Code "0" means the server removed the binding, so local cleanup runs; three
				// known error codes get their own messages and any other code gets a generic
				// error.
				if(netData.getCodeid().equals("0")){
					DelCameraAsyncTask asyncTask = new DelCameraAsyncTask();
					asyncTask.execute(position,camSn,camNickName);
				}else if(netData.getCodeid().equals("E_BIND_PARAMNULL")){
					pd_delete.dismiss();
					Helper.showToast(context, context.getString(R.string.bind_list_null));
				}else if(netData.getCodeid().equals("E_BIND_LIST_SIPNULL")){
					pd_delete.dismiss();
					Helper.showToast(context, context.getString(R.string.no_sip_server));

				}else if(netData.getCodeid().equals("E_BIND_LIST_DEVERR")){
					pd_delete.dismiss();
					Helper.showToast(context, context.getString(R.string.device_error));
				}else{
					pd_delete.dismiss();
					Helper.showToast(context, context.getString(R.string.all_exception));
				}
			}
			@Override
			public void onFailure(Throwable error) {
				pd_delete.dismiss();
				Helper.showToast(context,context.getString(R.string.all_exception));
			}
		});
		
	}
	/**
	 * Parameters are position (Integer), serial and nickname in that order. The background part
	 * removes local files when deleteId is 0, then the camera's alarms, its database row and
	 * notification 0; it returns true on each path that completes.
	 */
	class DelCameraAsyncTask extends AsyncTask<Object , Void, Boolean>{
		private int position;
		@Override
		protected Boolean doInBackground(Object... params) {
			Helper.showLog(TAG," DelUserInfoAsyncTask doInBackground");
			position = (Integer)params[0];
			String camSn = params[1].toString();
			String camNickName = params[2].toString();
			if(deleteId==0){
				Helper.showLog(TAG, "deleteCamera delteId==0 camNickName: " + camNickName);
				// An empty nickname falls back to the serial as folder name, so serial AB12 with
				// nickname "" clears the local folder for AB12.
				if(camNickName.equals("")){
					camNickName = camSn;
				}
				String delCamLocalpath = Sysconfig.getCamLocalPath(context, camNickName);
				Helper.showLog(TAG, "deleteCamera deleteDirectory start delCamLocalpath :"+delCamLocalpath);
				if(FileHelper.fileIsExist(delCamLocalpath)){
					boolean delDirectory = FileHelper.deleteDirectory(delCamLocalpath);
					Helper.showLog(TAG, "deleteCamera deleteDirectory start delDirectory :" + delDirectory);
				}
			}
			// Alarm rows are removed before the camera row; the result is only logged.
			AlarmService alarmService = new AlarmService(context);
			alarmService.open();
			boolean delCamera = alarmService.deleteByCameraSn(camSn);
			Helper.showLog(TAG, " del camera alarm bo:" + delCamera);
			alarmService.closeDB();
			
			CameraInfoService dbService  = new CameraInfoService(context);
			dbService.deleteByDevSn(userName,camSn);
			dbService.closeDB();

			NotificationManager notiManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the notification with id 0 whatever camera it belongs to.
			notiManager.cancel(0);
			return true;
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			Helper.showLog(TAG," DelUserInfoAsyncTask onProgressUpdate");
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Helper.showLog(TAG," DelUserInfoAsyncTask onPostExecute");
			if(result){
				// Removal is by the position captured when the popup was opened, on the UI thread
				// that reads the list, together with the row refresh.
				cameraInfos.remove(position);
				notifyDataSetChanged();
				pd_delete.dismiss();
				Helper.showToast(context, context.getString(R.string.delete_success));
			}else{
				pd_delete.dismiss();
				Helper.showToast(context, context.getString(R.string.delete_error));
			}
		}
	}
	
	private ProgressDialog pd_reName;
	private void reNameDialog(final int position){
		// Stored in the field so updateCamName's callback can change this same object.
		info = cameraInfos.get(position);
		final Builder builder = new Builder(context);
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.camera_rename_item, null);
		builder.setTitle(context.getString(R.string.manager_monitor_dialog_input_newname));
		builder.setView(textEntryView);
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				boolean isConnected = NetConnectionUtils.isNetworkConnected(context);
				if(!isConnected){
					NetConnectionUtils.setNetworkMethod(context);
				}else{
					final EditText et_camera_newName = (EditText)  textEntryView.findViewById(R.id.et_camera_newName);
					// After trimming, the name must be 1 to 140 characters long.
					String camNewName = et_camera_newName.getText().toString().trim();
					if(camNewName.length()<=0){
						Helper.showToast(context,context.getString(R.string.name_can_not_be_empty));
					}else if(camNewName.length()>140){
						Helper.showToast(context,context.getString(R.string.rename_length_error));
					}else{
						// One character class of ASCII and full-width punctuation; a single match
						// anywhere rejects the name and clears the input.
						String limitEx = "[`~!@#$%^&*+=|':;'\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
						Pattern pattern=Pattern.compile(limitEx);
						Matcher m = pattern.matcher(camNewName);
						if(!m.find()){
							// The progress dialog is shown before the duplicate check and
							// dismissed again if a duplicate is found.
							pd_reName = new ProgressDialog(context);
							pd_reName.setIndeterminate(false);
							pd_reName.setMessage(context.getString(R.string.sending));
							pd_reName.setCancelable(true);
							pd_reName.show();
							Helper.showLog(TAG, " 001 update cameraName camNewName: "+ camNewName);
							boolean camNameExists = false;
							for(CameraInfo camInfo: cameraInfos){
								Helper.showLog(TAG, " camInfo.tostring : " + camInfo.toString());
								Helper.showLog(TAG, " 002 update camInfo.getgetNickName: "+ camInfo.getNickName());
								// A name is a duplicate only if another camera has exactly that
								// nickname: with cameras "Door" and "Yard", renaming "Door" to
								// "Yard" is refused, while "Door" to "Door" passes and is sent.
								if(camInfo.getNickName().equals(camNewName)){
									if(!info.getNickName().equals(camInfo.getNickName())){
										pd_reName.dismiss();
										Toast.makeText(context, context.getString(R.string.nickname_already_exists), Toast.LENGTH_LONG).show();
										return;
									}
								}
								
							}

							Helper.showLog(TAG, " 003 update CamName isExit :"+camNameExists);
							// camNameExists stays false on this path, since duplicates return
							// earlier.
							if(!camNameExists){
									renameCamera(info.getSn(),camNewName);
							}
						}else{
							Helper.showToast(context,context.getString(R.string.not_enter_special_characters));
							et_camera_newName.setText("");
						}
					}
				}
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancel),null);
		builder.create().show();	
	}

	/**
	 * Logs the name and passes it unchanged to updateCamName.
	 */
	private void renameCamera(String sn,String camNewName){
		Helper.showLog(TAG," [ho] renameCamera utf8Name0: " + camNewName);
		updateCamName(sn,camNewName);
	}

	/**
	 * Offers the opposite of the current state: an enabled camera gets the close text and enablemd
	 * false. camInfo and enablemd are stored in fields for setOpenClose.
	 */
	private void openOrCloseAlarm(int position,final ViewHolder vHolder){
		camInfo = cameraInfos.get(position);
		enablemd = true;
		String alertMsg = context.getString(R.string.open_alarms);
		if(camInfo.getEnablemd() == 1){
			alertMsg = context.getString(R.string.close_alarms);
			enablemd = false;
		}
		Builder builder = new Builder(context);
		builder.setTitle(context.getString(R.string.open_device_alarm));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setPositiveButton(alertMsg, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				setOpenClose(enablemd,vHolder);
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		builder.show();
	}
	 private boolean enablemd;
	 private CameraInfo camInfo;
	 private ProgressDialog pd;
	 /**
	  * Sends the change to the cloud and, without waiting for the reply, shows or hides the motion
	  * icon and sends enable_ipcam_alarm over SIP. The CameraInfo and database are updated only
	  * when the server returns code "0".
	  */
	 private void setOpenClose(final boolean enableMD,final ViewHolder vHolder){
			String camSn = camInfo.getSn();
			int num = enableMD?1:0;
			// num is 1 to enable and 0 to disable.
			String url = UrlManager.getHumanDetectionUrl(num,camSn,"","0",context);
			Helper.showLog("test",url);
			pd = new ProgressDialog(context);
			pd.setIndeterminate(false);
			pd.setMessage(context.getString(R.string.sending));
			pd.setCancelable(true);
			pd.show();
			CloudHttpClient.get(url, null, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					NetData netData = JsonParse.getNetData(content);
					if(netData.getCodeid().equals("0")){
						int enable = 0;
						if(enableMD){
							// Stored as "1" or "0" in memory and the same value in the database;
							// the icon was already set when the request was sent.
							camInfo.setEnablemd("1");
							enable = 1;
						}else{
							camInfo.setEnablemd("0");
						}
						CameraInfoService service  = new CameraInfoService(context);
						service.updateDevPirStatus(String.valueOf(enable),userName,camInfo.getSn());
						service.closeDB();
						pd.dismiss();
					}else{
						// On error the icon and SIP command already sent stay as they are; only
						// the dialog closes and a toast shows.
						closeProgressDialog();
						Helper.showToast(context, context.getString(R.string.error_saved));
					}
				}
				@Override
				public void onFailure(Throwable error,String content) {
					super.onFailure(error, content);
					closeProgressDialog();
					Helper.showToast(context,context.getString(R.string.error_saved));
				}
			});
		if(enableMD){
			vHolder.iv_camera_pir.setVisibility(View.VISIBLE);
			SipIPUtil.sendSipMessage(context, camInfo.getSipPhone(),
					"{\"method\":\"enable_ipcam_alarm\",\"param\":[1]}");
		}else if(!enableMD){
			vHolder.iv_camera_pir.setVisibility(View.INVISIBLE);
			SipIPUtil.sendSipMessage(context, camInfo.getSipPhone(),
					"{\"method\":\"enable_ipcam_alarm\",\"param\":[0]}");
		}
	}
	private boolean nameExists;

	private boolean checkDevName(String sn,String utf8Name){
		return nameExists;
	}
	/**
	 * Checks for null because pd is made only in setOpenClose.
	 */
	private void closeProgressDialog(){
		if(pd!=null){
			pd.dismiss();
		}
	}
	/**
	 * On code "0" the new name is saved to the database, written into the info object and redrawn.
	 * Three error codes each close the dialog with a message, and a network failure shows the
	 * generic error.
	 */
	private void updateCamName(final String sn,final String utf8Name){
		String url = UrlManager.getRenameCameraUrl(sn,"",utf8Name,context,"0");
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				NetData netData = JsonParse.getNetData(content);
				if(netData.getCodeid().equals("0")){
					CameraInfoService service  = new CameraInfoService(context);
					service.updateDevName(utf8Name,sn,userName);
					service.closeDB();
					info.setNickName(utf8Name);
					notifyDataSetChanged();
					pd_reName.dismiss();
					Helper.showToast(context,context.getString(R.string.rename_sucess));
				}else if(netData.getCodeid().equals("E_DEV_RENAME_PARAM")){
					pd_reName.dismiss(); 
					Helper.showToast(context, context.getString(R.string.rename_param_error));
				}else if(netData.getCodeid().equals("E_DEV_RENAME_NODEVICE")){
					pd_reName.dismiss(); 
					Helper.showToast(context, context.getString(R.string.device_not_exist));
				}else if(netData.getCodeid().equals("E_NOTEXIST_DEVSN")){
					pd_reName.dismiss(); 
					Helper.showToast(context, context.getString(R.string.rename_param_error));
				}
			}
			@Override
			public void onFailure(Throwable error) {
				pd_reName.dismiss(); 
				Helper.showToast(context,context.getString(R.string.all_exception));
			}
		});
	}
	
}
