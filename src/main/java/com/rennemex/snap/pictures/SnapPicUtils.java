/*
 * Asks the user to confirm deleting a picture folder. On confirmation it deletes the directory at
 * filePath and tells SnapPicAdapter to drop the item at position. The context, position, adapter
 * and path are fields set by the four-argument constructor or the setters, and all must be set
 * before deleteFolderDialog runs.
 */
package com.rennemex.snap.pictures;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;

public class SnapPicUtils {
	
	private Context ctx;
	private int position;
	private SnapPicAdapter snapPicAdapter;
    private String filePath;
	
	/**
	 * Leaves every field null or zero, so ctx.getString in deleteFolderDialog would throw
	 * NullPointerException unless the setters are called first.
	 */
	public SnapPicUtils(){
		
	}
	public SnapPicUtils(Context ctx,int position,SnapPicAdapter snapPicAdapter,String filePath){
		this.ctx = ctx;
		this.position = position;
		this.snapPicAdapter = snapPicAdapter;
		this.filePath = filePath;
	}
	
	public void deleteFolderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setMessage(ctx.getString(R.string.delete_dialog));
		builder.setPositiveButton(ctx.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
              
					          // The listener reads filePath, position and snapPicAdapter when the
					          // button is clicked, not when the dialog is built, so setter calls
					          // made while the dialog is open change what is deleted. The adapter
					          // is touched only when deleteDirectory returns true; a false result
					          // or any exception shows the error toast and leaves the list
					          // unchanged.
					          try {
									boolean deleted = FileHelper.deleteDirectory(filePath);
									if(deleted){
										Helper.showToast(ctx, ctx.getString(R.string.delete_success));
										//移除数据并设置图片看全局
										snapPicAdapter.deletePhoto(position);
									}else{
										Helper.showToast(ctx, ctx.getString(R.string.delete_error));
									}
								} catch (Exception e) {
							          Helper.showToast(ctx, ctx.getString(R.string.delete_error));
							          
								}
					
					}
				});
		builder.setNegativeButton(ctx.getString(R.string.cancel), null);
		builder.show();
	}
	
	
	
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public SnapPicAdapter getSnapPicAdapter() {
		return snapPicAdapter;
	}
	public void setSnapPicAdapter(SnapPicAdapter snapPicAdapter) {
		this.snapPicAdapter = snapPicAdapter;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public Context getCtx() {
		return ctx;
	}
	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

}
