/*
 * Top level of the snapshot browser. It reads the camera folder from Sysconfig and, if there is
 * none, shows a toast. Otherwise it lists the subfolders in a grid; a tap opens
 * SnapPicTwodirActivity with the chosen folder's path. An empty listing shows a non-cancelable
 * prompt that closes the screen.
 */
package com.rennemex.snap.pictures;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.rennemex.main.BaseActivity;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.Helper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 现场抓拍图片FileManager导航
 *
 */
public class SnapPicOnedirActivity extends BaseActivity {
	private SnapPicAdapter snapPicAdapter;
	/**
	 * Base folder returned by Sysconfig.getCamPath; null means storage is unavailable.
	 */
	private String oneFileFolder;// SnapPicture path

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.snap_picture_main);
		initData();
	}

	public void initTitleView() {
		super.initTitleView();
		setTitle(getResources().getString(R.string.album));
		// The left title button goes to the base activity's onClick; the right one is hidden since
		// this level offers no bulk action.
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}

	// initialize snap picture data folders.
	private void initData() {
		oneFileFolder = Sysconfig.getCamPath(ctx);
		Helper.showLog("rennemexTest", " SnapPicOnedirActivity initData oneFileFolder: "+ oneFileFolder);
		if (oneFileFolder == null ) {
			Helper.showToast(ctx, text(R.string.sdcard_does_not_exist));
		} else {
			ArrayList<String> oneFolderNames = FileHelper.getPathFolderName(oneFileFolder);

			// 查看SD卡中是否存在Snap picture文件夹
			if (!oneFolderNames.isEmpty()) {
				for (int i = 0; i < oneFolderNames.size(); i++)
					System.out.println(oneFolderNames.get(i));

				Arrays.sort(oneFolderNames.toArray());

				for (int i = 0; i < oneFolderNames.size(); i++)
					System.out.println(" 1 " + oneFolderNames.get(i));

				// 获取第一层数据并显示到gridview平板上
				GridView gridview = (GridView) findViewById(R.id.gv_snapPicture_main);
				snapPicAdapter = new SnapPicAdapter(oneFolderNames, ctx);
				gridview.setAdapter(snapPicAdapter);

				gridview.setOnItemClickListener(new MyOnItemClickListener());

			} else {
				// Called directly, so the dialog is built and shown at once; its OK button
				// finishes this activity.
				onCreateDialog(1);
			}

		}
	}

	// alart dialog
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(text(R.string.prompt))
				.setMessage(text(R.string.no_snap_a_photo))
				.setCancelable(false)
				.setPositiveButton(text(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
		return dialog;
	}

	// grideview item click listener
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String folderName = (String) snapPicAdapter.getItem(position);
			// The folder name is appended directly to the base path, with no separator added here.
			String secondPath = oneFileFolder + folderName;
			Intent intent = new Intent(SnapPicOnedirActivity.this,
					SnapPicTwodirActivity.class);
			intent.putExtra("secondPath", secondPath);
			startActivity(intent);
		}
	}
}
