/*
 * Third level of the snapshot browser. It lists the subfolders of the path received as "threePath"
 * and shows them in a grid. A tap opens SnapPicFourdirActivity for that folder's files; a long
 * press hands the folder's position, the adapter and the path to SnapPicUtils, which shows a
 * delete dialog. An empty listing shows a prompt that closes the screen.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 现场抓拍图片FileManager导航
 *
 */
public class SnapPicThreedirActivity extends BaseActivity {

	private SnapPicAdapter snapPicAdapter;
	private String threePath;
	private GridView gv_snapPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.snap_picture_main);
		initData();
	}

	/**
	 * 初始化下一级目录内的文件夹的数据
	 */
	private void initData() {
		threePath = getIntent().getStringExtra("threePath");
		ArrayList<String> threeFolderNames = FileHelper.getPathFolderName(threePath);
		// No subfolders means nothing to show, so the grid is left unset and only the closing
		// prompt appears.
		if (threeFolderNames.isEmpty()) {
			onCreateDialog(1);
		} else {

			gv_snapPic = (GridView) findViewById(R.id.gv_snapPicture_main);
			Arrays.sort(threeFolderNames.toArray());
			snapPicAdapter = new SnapPicAdapter(threeFolderNames, ctx);
			gv_snapPic.setAdapter(snapPicAdapter);
			gv_snapPic.setOnItemClickListener(new MyOnItemClickListener());
			gv_snapPic
					.setOnItemLongClickListener(new MyOnItemLongClickListener());
		}

	}

	public void initTitleView() {
		super.initTitleView();
		setTitle(getResources().getString(R.string.album));
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}

	/**
	 * Non-cancelable, so the only way out is OK, which finishes the activity.
	 */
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

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String folderName = (String) snapPicAdapter.getItem(position);
			// Child path is the current path, a separator, and the folder name, the key the next
			// screen reads as "fourPath".
			String folderPath = threePath + File.separator + folderName;
			Intent intent = new Intent(SnapPicThreedirActivity.this,
					SnapPicFourdirActivity.class);
			intent.putExtra("fourPath", folderPath);
			startActivity(intent);
		}
	}

	private class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			String folderName = (String) snapPicAdapter.getItem(position);
			String folderPath = threePath + File.separator + folderName;

			// The position and adapter let SnapPicUtils update this grid once the folder is
			// removed.
			SnapPicUtils snapPicUtils = new SnapPicUtils(ctx, position,
					snapPicAdapter, folderPath);
			snapPicUtils.deleteFolderDialog();
			// Consumes the long press so it does not also count as a tap that opens the folder.
			return true;
		}
	}
}
