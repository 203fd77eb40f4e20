/*
 * Shows the stored alarm records of the user saved in preferences, five rows per page, read from a
 * local database through AlarmService into mAdapterList, which AlarmAdapter draws. The title's
 * right button toggles an edit mode in which tapping a row checks it for deletion. Outside edit
 * mode, a tap marks the alarm read and then opens the picture screen or shows a dialog. onCreate
 * must run setupViews before initAlarmData, since the latter needs userPres and mListView.
 * batchQuery sets the alarmService field that deletion, clearing and item clicks use later. A
 * local broadcast reloads the first page unless editing.
 */
package com.rennemex.alarm;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.dbhelp.AlarmService;
import com.rennemex.main.BaseActivity;
import com.rennemex.model.AlarmInfo;
import com.rennemex.notifyimageload.GridViewPerformaceActivity;
import com.rennemex.notifyimageload.ImageLoader;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.UserPreference;

import java.util.ArrayList;
import java.util.HashMap;

public class AlarmInfoActivity extends BaseActivity implements XListView.IXListViewListener{
	protected static final String TAG = "AlarmInfoActivity";
	private TextView btnRight;
	private XListView mListView;
	private Handler mHandler;
	private LinearLayout liear_menu;
	private Button btn_delete, btn_clear, btn_edit;
	AlarmAdapter alarmAdapter;
	private String userName;
	ImageLoader mImageLoader = new ImageLoader();
	private AlarmService alarmService;
	/**
	 * Page size for each batchQuery call.
	 */
	private int count = 5;
	/**
	 * Offset of the next page; it is set to the number of rows already loaded before each load.
	 */
	private int start = 0;
	private ArrayList<String> alarmIds;
	private UserPreference userPres;
	
	private final int requestCode = 1;
	/**
	 * Row maps shared with the adapter: "flag" is "true" or "false" for the delete checkbox,
	 * "alarmInfo" holds the record.
	 */
	private ArrayList<HashMap<String, Object>> mAdapterList = new ArrayList<HashMap<String, Object>>();
	/**
	 * True while in edit mode; it shows the checkboxes and the delete menu and makes row taps
	 * toggle selection.
	 */
	private boolean visflag = false;
	/**
	 * Count of rows checked in edit mode, shown on the delete button and required to be above zero
	 * to delete.
	 */
	private int checkNum = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.listview_performace);
		setupViews();
		initAlarmData();
	}
		
	@Override
	public void initTitleView() {
		super.initTitleView();
		TextView tv_title = getTv_title();
		tv_title.setText(text(R.string.message_notification));
	
		btnRight = getBtnRight();
		btnRight.setBackgroundResource(R.drawable.title_bar_edit_btn_selector);
		btnRight.setText(text(R.string.notify_edit));
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entering edit mode clears every row's flag and the counter, so earlier
				// selections are never carried over; leaving goes through setRightBtnStatus.
				if(!visflag){
					btnRight.setText(text(R.string.notify_complete));
					for(int i=0; i<mAdapterList.size(); i++){
						mAdapterList.get(i).put("flag", "false");
					}
					checkNum = 0;
					btn_delete.setText(getString(R.string.delete)+"("+checkNum+")");
					visflag = true;
					liear_menu.setVisibility(View.VISIBLE);	
				}else{
					setRightBtnStatus();
					
				}
				// The adapter is told about the mode in both branches so checkboxes appear or hide
				// on the next redraw.
				alarmAdapter.setVisflag(visflag);
				alarmAdapter.notifyDataSetChanged();
					
			}
		});
		hideBtnLeft();
        
	}
	
	private void setupViews() {
		liear_menu = (LinearLayout) findViewById(R.id.liear_menu);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);
		btn_clear = (Button) findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(this);
        mListView = (XListView) findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        // The empty view is shown by the list when the adapter has no rows.
        mListView.setEmptyView(emptyView);
        
        // 设置支持上拉
        mListView.setPullLoadEnable(true);
        // 设置不支持下拉刷新
        mListView.setPullRefreshEnable(false);
        // 设置监听器
        mListView.setXListViewListener(this);
        mHandler = new Handler();
        mListView.setOnItemClickListener(new MyOnItemClickListener());
        // Matched by the unregister in onDestroy; broadcasts with action "camera_alarm" trigger a
        // reload.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("camera_alarm"));
        // Created here because initAlarmData, which runs right after, writes picture sizes through
        // it.
        userPres = new UserPreference(ctx);
        userName = userPres.getString("userName");
        
	}
	
	private void batchQuery(int start, int count){
        // A new AlarmService is made on every call and kept in the field; later deletes and status
        // updates reopen this last instance.
        alarmService = new AlarmService(ctx);
        alarmService.open();
        // The full row count is used only for the log line.
        int size =  alarmService.queryAll(userName).size();
        Helper.showLog(TAG, "*********** size: "+size+" *************");
       
		ArrayList<AlarmInfo> tmpList = alarmService.batchQuery(start, count, userName);
		for(int i=0; i<tmpList.size(); i++){
			Helper.showLog(TAG, "ID: "+tmpList.get(i).getId());
		}
		Helper.showLog(TAG, "start: "+start+" count: "+count);
		alarmService.closeDB();
		
		// Rows are appended, not replaced, so callers that want a fresh list clear mAdapterList
		// first; every new row starts unchecked.
		for(int i=0; i<tmpList.size(); i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("flag", "false");
				map.put("alarmInfo", tmpList.get(i));
				mAdapterList.add(map);
		}
		
		// A short page means no more rows, so pull-to-load is turned off. For example, with 12
		// stored rows the pages hold 5, 5 and 2, and the third disables loading. This compares
		// with the literal 5, not with count.
		if(tmpList.size() < 5){
			Helper.showLog(TAG, " mListView.setPullLoadEnable(false); ");
			mListView.setPullLoadEnable(false);
		}else{
			mListView.setPullLoadEnable(true);
		}
	}
	
	private void initAlarmData() {
		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();  
		// Picture cell size is derived from screen width. For example, a width of 1080 gives
		// 1080/3 - 30 = 330 wide and 310 high; both values are saved under "picWidth" and
		// "picHeight".
		int picWidth = display.getWidth()/3 -30;
		int picheight = picWidth -20;
		userPres.putInt("picWidth", picWidth);
		userPres.putInt("picHeight", picheight);
		
		// This first load must come before the adapter is made, so the adapter starts with page
		// one and alarmService is set.
		batchQuery(start, count);
		alarmAdapter = new AlarmAdapter(ctx, mAdapterList, userPres);
		mListView.setAdapter(alarmAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Assumes the started screen always returns an intent with a "result" extra; a null intent
		// or extra would throw here.
		Bundle bundle = data.getExtras();
		String result = bundle.getString("result");
		Helper.showLog(TAG, " onActivityResult "+ result);
		if(result.equals("result")){
			// Redraws the rows so a status changed while viewing pictures shows up.
			alarmAdapter.notifyDataSetChanged();
		}
	}
	
	private void deleteAlarmDialog(Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);// 设置提示图标
		builder.setMessage(getString(R.string.delete_dialog));// 设置显示的文本内容
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			private ProgressDialog pd;

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				pd = new ProgressDialog(ctx);					
				pd.setIndeterminate(false);  
			    pd.setMessage(getString(R.string.not_deleting_please_wait)); 
			    pd.setCancelable(true); 
			    pd.show();
			    
			    // The Handler is created on the main thread, so the delete runs in a later
			    // main-thread message after this click returns.
			    Handler handler = new Handler();  
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The delete runs only in edit mode with rows present; the counter and
						// button label are reset either way.
						if(mAdapterList.size()>0 && visflag){
					        ArrayList<String> alarmIds= new ArrayList<String>();
					        AlarmInfo alarmInfo = null;
					        for(int i=0; i<mAdapterList.size(); i++){
					        	HashMap<String, Object> temp = mAdapterList.get(i);  
					        	if(temp.get("flag").equals("true")){
					        		alarmInfo = (AlarmInfo)temp.get("alarmInfo");
					        		// The id goes through int parsing before use; a non-numeric id
					        		// would throw NumberFormatException and stop the delete.
					        		int id = Integer.parseInt(alarmInfo.getId()); 
					        		alarmIds.add(id+"");
					        		mAdapterList.remove(temp);  
					        		// Removing shifts later rows down one place, so the index
					        		// steps back to check the row that moved into this slot. For
					        		// example, with [a checked, b], a is removed at 0, i goes to
					        		// -1, then the loop's ++ checks b at 0.
					        		i--;
					        	}
					        }
					        
							alarmService.open();
							alarmService.batchDelete(alarmIds);
							alarmService.closeDB();
							
							Mytool.cancelNotify(ctx);
						}
						checkNum = 0;
						btn_delete.setText(getString(R.string.delete)+"("+checkNum+")");
						// When the deletion empties the list, the rows left in the table are
						// fetched again, from the first.
						if(mAdapterList.size() <= 0){
							// Since the list is empty here, start is always 0.
							start = mAdapterList.size();
							batchQuery(start, count);
						}
						
						alarmAdapter.notifyDataSetChanged();
						if (pd != null) {
							pd.dismiss();
							pd = null;
						}
					}
				});
			}
		});
		
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
			case R.id.btn_delete://delete
				
				// The confirmation dialog opens only when at least one row is checked.
				if(checkNum <= 0){
					Helper.showToast(ctx, getString(R.string.not_deletd_obj));
					return;
				}else{
					deleteAlarmDialog(this);
				}
				break;
			case R.id.btn_clear://clean
								
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(getString(R.string.prompt));
				builder.setIcon(R.drawable.pop_up_icon_ask);// 设置提示图标
				builder.setMessage(getString(R.string.delete_dialog));// 设置显示的文本内容
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					private ProgressDialog pd;

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						pd = new ProgressDialog(ctx);					
						pd.setIndeterminate(false);  
					    pd.setMessage(getString(R.string.not_deleting_please_wait)); 
					    pd.setCancelable(true); 
					    pd.show();
					    
					    Handler handler = new Handler();  
						// As with delete, the clear runs in a later main-thread message after the
						// dialog click returns.
						handler.post(new Runnable() {
							@Override
							public void run() {
								NotificationManager notiManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
								// Clearing removes every alarm, so all of this app's notifications
								// are cancelled, not just one.
								notiManager.cancelAll();
								alarmService.open();
								alarmService.clearTable();
								// Called after emptying the table, along with clearing it; both
								// run on the same open connection.
								alarmService.updateSequence();
								alarmService.closeDB();
								
								mAdapterList.clear(); 
								// Nothing is left to page through, and edit mode ends because
								// there are no rows to select.
								mListView.setPullLoadEnable(false);
								setRightBtnStatus();
																
							// The same list object is passed back, so the adapter keeps sharing it
							// with this activity.
							alarmAdapter.refresh(mAdapterList);
							if (pd != null) {
								pd.dismiss();
								pd = null;
							}
							}
						});
					}
				});
				
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.show();
				break;
		}
	}
	
	/**
	 * Leaves edit mode; row flags and checkNum are kept until edit mode is entered again.
	 */
	private void setRightBtnStatus(){
		visflag = false;
		liear_menu.setVisibility(View.GONE);
		btnRight.setText(text(R.string.notify_edit));
	}
	
	@Override
	public void onBackPressed() {
		closeActivity();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register in setupViews.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	private void onLoad() {
		// Ends the list's loading indicators after a page load.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("now");
	}
	
	// 实现IXListViewListener接口中的方法
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onLoadMore() {
		// After a two-second delay the next page is appended. For example, with 5 rows loaded,
		// start becomes 5 and rows 5 to 9 are fetched.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 数据加载
				start = mAdapterList.size();
				batchQuery(start, count);
				alarmAdapter.refresh(mAdapterList);
				onLoad();
			}
			
		}, 2000);
	}
	
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List positions are taken as one ahead of the data rows, so position 1 maps to row 0
			// of mAdapterList.
			final int i = position - 1;
			if(visflag){// edit
			    // The checkbox is toggled through the holder stored in the row's tag, and the
			    // row's flag and the counter follow its new state.
			    AlarmAdapter.ViewHolder viewHolder = (AlarmAdapter.ViewHolder)view.getTag();  
			    viewHolder.iv_delete.toggle();  
			    if(viewHolder.iv_delete.isChecked()){
			    	checkNum++;
			    	mAdapterList.get(i).put("flag", "true");
			    	System.out.println(i+" -- "+true);
			    }else{
			    	checkNum--;
			    	mAdapterList.get(i).put("flag", "false");
			    	System.out.println(i+" -- "+false);
			    }  
			    btn_delete.setText(getString(R.string.delete)+"("+checkNum+")");
			}else{// watch
				
				// Viewing an alarm requires a network connection; with none, only a toast is shown
				// and the status stays unchanged.
				if(!NetConnectionUtils.isNetworkConnected(ctx)){
					Helper.showToast(ctx, getString(R.string.internet_error));	
				}else{
				final AlarmInfo alarmInfo = (AlarmInfo) alarmAdapter.getItem(i);
	        	Helper.showLog(TAG, "alarmInfo.getAlarmStatus(): "+alarmInfo.getAlarmStatus());
	        	int alarmStatus =  alarmInfo.getAlarmStatus();
	        	// Only an unread alarm is written back to the database, through the alarmService
	        	// set by the last batchQuery.
	        	if(alarmStatus == 0){
	        		alarmInfo.setAlarmStatus(1);// 1 status:read
		        	alarmService.open();
					alarmService.updateAlarmStatus(alarmInfo, userName);
					alarmService.closeDB();
	        	}
	        	Integer.parseInt(alarmInfo.getId()); 
	        		Mytool.cancelNotify(ctx);
	        		// Type "0" opens the picture screen with the record; its result comes back in
	        		// onActivityResult through requestCode 1.
	        		if(alarmInfo.getDevType().equals("0")){
	        			Intent intent = new Intent(ctx,GridViewPerformaceActivity.class);
						intent.putExtra("alarmInfo", alarmInfo);
						startActivityForResult(intent, requestCode);
	        		}else if(alarmInfo.getDevType().equals("1")){
	        			String nickName = alarmInfo.getIpcamNickName();
	        			// The dialog text is the nickname, the sub nickname in brackets, and then
	        			// the device-alarm string.
	        			final String content = nickName+"("+alarmInfo.getSubNickName()+")"+ctx.getString(R.string.device_alarms);
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setTitle(getString(R.string.prompt));
						builder.setCancelable(true);
						builder.setMessage(content);
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// once viewed, the alarm is shown as read
								alarmInfo.setAlarmStatus(1);// 1 status:read
								alarmAdapter.notifyDataSetChanged();
							} 
						}); 
						builder.show();
	        		}      	                
		        }	
			}
		}
		
	}
	
	 /** Broadcast receive */
     private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
     	@Override
     	public void onReceive(Context context, Intent intent) {
     		System.out.println("** NotifyActivity mMessageReceiver start **");
   	        // Edit mode is left alone so checked rows and checkNum stay consistent; otherwise the
   	        // list is cleared, the first page is loaded again and the view scrolls to the top.
   	        if(!visflag){
     			start = 0;
     			mAdapterList.clear();
     			batchQuery(start, count);
     			alarmAdapter.refresh(mAdapterList);
     			mListView.setSelection(start);
   	        }
     		System.out.println("** NotifyActivity mMessageReceiver end **");
     	}  
 	};

}
