/*
 * Shows the pictures and videos of one snapshot folder in a grid and lets the user open or delete
 * them. An AsyncTask lists the folder passed as "fourPath", keeps readable jpg and mp4 files, and
 * hands each entry to the UI thread, which appends it to imageList, imagePaths and the adapter in
 * the same order. A tap opens a picture viewer or a video player. A long press starts select mode,
 * in which taps toggle entries in selectedList and the delete button removes their files. The
 * title's right button selects every entry and deletes them after a confirmation.
 */
package com.rennemex.snap.pictures;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.main.BaseActivity;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.simpletouchimageview.TouchImageActivity;
import com.rennemex.utils.Helper;
import com.brivaro.more.ImageAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SnapPicFourdirActivity extends BaseActivity {
	private GridView gridView;
	private Button deleteButton;
	private ImageAdapter imgAdapter;
	/**
	 * View holder of the grid cell last tapped or long-pressed, read from the view's tag so its
	 * image and check mark can be changed in place.
	 */
	private ImageAdapter.ViewHolder holder;
	private String fourPath;
	/**
	 * Set to 1 only by the delete-all confirmation, so that delPictures also hides the delete
	 * button.
	 */
	private int isDeleteAll = 0;
	/**
	 * Filled only on the UI thread, in step with imagePaths, so a grid position indexes the same
	 * file in both lists.
	 */
	private List<LoadImage> imageList = new ArrayList<LoadImage>();
	/**
	 * Entries chosen for deletion; contains and remove match by file path through
	 * LoadImage.equals.
	 */
	private List<LoadImage> selectedList = new ArrayList<LoadImage>();
	private ArrayList<String> imagePaths = new ArrayList<String>();
	/**
	 * True from the first long press until onClearItemStatus; while set, taps select instead of
	 * open.
	 */
	private boolean isSelectMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.picturescan);

		gridView = (GridView) findViewById(R.id.picture_grid);
		deleteButton = (Button) findViewById(R.id.pic_delete);
		// The delete button shares the activity's onClick, which dispatches on view id.
		deleteButton.setOnClickListener(this);

		fourPath = getIntent().getStringExtra("fourPath");

		imgAdapter = new ImageAdapter(SnapPicFourdirActivity.this);
		gridView.setAdapter(imgAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In select mode a tap toggles the entry: if it is already selected, the border
				// and mark are cleared; otherwise they are set.
				LoadImage loadimg = imageList.get(position);
				holder = (ImageAdapter.ViewHolder) view.getTag();
				if (isSelectMode) {
					if (selectedList.contains(loadimg)) {

						holder.scan_img.setImageDrawable(null);
						holder.scan_select.setVisibility(View.GONE);
						// The adapter keeps selected positions as decimal strings, so position 3
						// is passed as "3".
						imgAdapter.delNumber(position + "");
						selectedList.remove(loadimg);
					} else {

						holder.scan_img.setImageResource(R.drawable.border);
						holder.scan_select.setVisibility(View.VISIBLE);
						imgAdapter.addNumber(position + "");
						selectedList.add(loadimg);
					}
				} else {
					String path = imagePaths.get(position);
					// Outside select mode, anything not ending in mp4 is treated as a picture and
					// opened in the zoomable viewer.
					if (!getFileExtension(path).equals("mp4")) {
						// click to open touch image

						ArrayList<String> snapPicPaths = new ArrayList<String>();
						int picPosition = 0;
						// Collects only picture paths and finds the tapped one's index among them;
						// with [a.jpg, b.mp4, c.jpg] and position 2, the list is [a.jpg, c.jpg]
						// and picPosition is 1.
						for (int i = 0; i < imagePaths.size(); i++) {
							String imagePath = imagePaths.get(i);
							// add only snap picture path
							if (!getFileExtension(imagePath).equals("mp4")) {
								if (i == position) {
									picPosition = snapPicPaths.size();
								}
								snapPicPaths.add(imagePath);
								System.out.println(imagePath);
							}
						}

						// Only picture paths are passed, so videos never appear in the viewer's
						// list; the position is the tapped picture's place among them.
						Intent intent = new Intent(ctx,
								TouchImageActivity.class);
						intent.putExtra("position", picPosition);
						intent.putStringArrayListExtra("imagePaths", snapPicPaths);

						System.out.println(position
								+ "  position   ----   imagePaths  "
								+ snapPicPaths);
						startActivity(intent);

					} else {

						Helper.showLog("PictureScanAct",
								"***setOnItemClickListener  is mp4 File ***");
						// open mp4 file by default video player
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Uri uri = Uri.fromFile(new File(path));
						intent.setDataAndType(uri, "video/*");
						startActivity(intent);
					}
					// The slide transition follows either launch, picture viewer or video player.
					overridePendingTransition(R.anim.slide_in_right_to_left,
							R.anim.slide_out_right_to_left);
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press only starts select mode, marking the pressed cell as the first
				// selection and showing the delete button.
				LoadImage loadimg = imageList.get(position);
				holder = (ImageAdapter.ViewHolder) view.getTag();
				boolean isOk = false;
				if (!isSelectMode) {
					isSelectMode = true;
					deleteButton.setVisibility(View.VISIBLE);

					holder.scan_img.setImageResource(R.drawable.border);
					holder.scan_select.setVisibility(View.VISIBLE);
					imgAdapter.addNumber(position + "");
					selectedList.add(loadimg);
					isOk = true;
				}
				// Returns false when select mode is already on, so the long press is not consumed.
				return isOk;
			}
		});
		// Starts loading only after the adapter is attached, because each loaded entry is added to
		// it at once.
		new AsyncLoadedImage().execute();
	}

	/**
	 * Returns the lowercase text after the last dot, or null when there is no dot, the dot is the
	 * first character, or it is the last. "IMG.JPG" gives "jpg"; ".nomedia" and "clip." give null.
	 */
	public String getFileExtension(String filename) {
		int index = filename.lastIndexOf('.');
		return index > 0 && index < filename.length() - 1 ? filename.substring(
				index + 1).toLowerCase() : null;
	}

	public void initTitleView() {
		super.initTitleView();
		setTitle(getResources().getString(R.string.album));

		TextView btnLeft = getBtnLeft();
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left title button leaves select mode if it is on, and otherwise closes the
				// screen.
				if (isSelectMode) {
					onClearItemStatus();
				} else {
					finish();
				}
			}
		});

		TextView btnRight = getBtnRight();
		btnRight.setBackgroundResource(R.drawable.title_bar_edit_btn_selector);
		// The right title button starts delete-all through the activity's onClick.
		btnRight.setText(text(R.string.empty));
		btnRight.setOnClickListener(this);
	}

	private void initData() {

		try {
			fourPath = getIntent().getStringExtra("threePath");
			String[] imageNames = FileHelper.getPathImageNames(fourPath);

			System.out.println(Arrays.toString(imageNames));
			// After sorting, names are added from last to first, so imagePaths runs in descending
			// name order.
			Arrays.sort(imageNames);
			System.out.println(Arrays.toString(imageNames));

			String imgPath = null;
			for (int i = imageNames.length - 1; i > -1; i--) {
				imgPath = fourPath + File.separator + imageNames[i];
				imagePaths.add(imgPath);
				Helper.showLog("PictureScanAct", "imgPaths : " + imgPath);
			}

		} catch (Exception e) {
			// Any failure while listing shows the "no snapshot" dialog, whose OK closes the
			// screen.
			showDialog(1);
		}
	}

	private void delPictures() {

		// An empty selection deletes nothing and only shows a toast.
		if (!selectedList.isEmpty()) {
			for (LoadImage loadimg : selectedList) {

				// A null bitmap marks an mp4 entry, which is removed through FileHelper.delFolder;
				// pictures are removed with File.delete.
				if (loadimg.getBitmap() == null) {
					Helper.showLog("PictureScanAct", " delPictrue mp4 folder 001");
					FileHelper.delFolder(loadimg.getFileName());
					Helper.showLog("PictureScanAct", " delPictrue mp4 folder 002");
				} else {
					Helper.showLog("PictureScanAct", " delPictrue snapPicture folder 003");
					File file = new File(loadimg.getFileName());
					file.delete();
				}
				// The loop iterates selectedList while removing from imageList and imagePaths,
				// other lists, so the iteration is not disturbed and grid positions still index both.
				imageList.remove(loadimg);
				imagePaths.remove(loadimg.getFileName());
			}
			// The adapter is told which entries went before selectedList is cleared, since it
			// receives that same list.
			imgAdapter.deletePhoto(selectedList);
			selectedList.clear();
			// The delete button stays visible after a partial delete, so more entries can be
			// chosen.
			if (isDeleteAll == 1) {
				deleteButton.setVisibility(View.GONE);
			}
		} else {
			Toast.makeText(this, text(R.string.not_deletd_obj),
					Toast.LENGTH_SHORT).show();
		}

	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Handles the left title button the same way as its own listener set in initTitleView.
		case R.id.title_btn_left:
			if (isSelectMode) {
				onClearItemStatus();
				break;
			}
			finish();
			break;

		case R.id.title_btn_right:
			deleteAllDialog();
			break;

		case R.id.pic_delete:
			delPictures();

			break;
		}
	}

	/**
	 * Confirmation for deleting every listed file. On OK, all entries are selected and delPictures
	 * runs. Cancel does nothing.
	 */
	private void deleteAllDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(text(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setMessage(text(R.string.delete_dialog));
		builder.setPositiveButton(text(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						for (LoadImage loadImage : imageList) {
							selectedList.add(loadImage);
						}
						isDeleteAll = 1;
						delPictures();

					}
				});
		builder.setNegativeButton(text(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Leaves select mode: hides the delete button, empties the selection and clears the adapter.
	 */
	private void onClearItemStatus() {
		isSelectMode = false;
		gridView.setPadding(0, 0, 0, 0);
		deleteButton.setVisibility(View.GONE);
		selectedList.clear();
		imgAdapter.clear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isCatch = true;
		// Back in select mode only ends selection and keeps the screen open; other keys go to the
		// base class.
		if (isSelectMode && keyCode == KeyEvent.KEYCODE_BACK) {
			onClearItemStatus();
			isCatch = false;
		} else {
			isCatch = super.onKeyDown(keyCode, event);
		}
		return isCatch;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds and shows a non-cancelable prompt whose only button finishes the activity, so the
		// user cannot stay on an empty folder.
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

	/**
	 * One grid entry: the file's full path and its 100x100 thumbnail, or null for a video.
	 */
	public class LoadImage {
		private String fileName;
		private Bitmap bitmap;

		public LoadImage() {
		}

		public LoadImage(String fileName, Bitmap bitmap) {
			super();
			this.fileName = fileName;
			this.bitmap = bitmap;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Identity is the file path, so lookups and removals in the lists match entries by path
		 * regardless of bitmap.
		 */
		public int hashCode() {
			return getFileName().hashCode();
		}

		public boolean equals(Object o) {
			LoadImage loadImg = (LoadImage) o;
			return getFileName().equals(loadImg.getFileName());
		}
	}

	@SuppressLint("NewApi")
	class AsyncLoadedImage extends AsyncTask<Object, LoadImage, Boolean> {

		protected Boolean doInBackground(Object... params) {
			// listFiles returns null when the path is not a readable directory; then nothing is
			// published and result stays false.
			File fileDir = new File(fourPath);
			File[] files = fileDir.listFiles();
			boolean result = false;
			if (files != null) {
				Bitmap bitmap;
				for (File file : files) {
					String fileName = file.getName();
					String fileExtension = getFileExtension(fileName);

					bitmap = null;
					// only snap picture and mp4 picture file will added
					if (("jpg".equals(fileExtension) && file.canRead())
							|| ("mp4".equals(fileExtension) && file.canRead())) {

						// Only pictures get a thumbnail. mp4 entries keep a null bitmap, which
						// delPictures relies on to tell the two kinds apart.
						if (fileExtension.equals("jpg")) {
							// get bitmap from snap picture file 
							Helper.showLog("PictureScanAct",
									"fileFormat.equals(jpg) 000");
							// Default options decode the picture at full size before it is cut
							// down to a thumbnail.
							BitmapFactory.Options options = new BitmapFactory.Options();
							bitmap = BitmapFactory.decodeFile(file.getPath(),
									options);
							// Scales and center-crops the decoded picture to 100x100 pixels for
							// the grid.
							bitmap = ThumbnailUtils.extractThumbnail(bitmap,
									100, 100);
						}

						LoadImage loadImage = new LoadImage(file.getPath(),
								bitmap);
						Helper.showLog("PictureScanAct",
								"loadImage.getFileName() 001: "
										+ loadImage.getFileName());
						// Hands the entry to onProgressUpdate on the UI thread, so the grid fills
						// while the scan goes on.
						publishProgress(loadImage);// update UI thread
						// Set once any file qualifies; it stays false for a missing or empty
						// folder.
						result = true;

					}
				}
			}
			return result;
		}

		/**
		 * Runs on the UI thread, so the adapter and the lists are only changed there.
		 */
		public void onProgressUpdate(LoadImage... value) {
			// All three updates happen together per entry, so the lists and the adapter keep the
			// same order.
			for (LoadImage loadImage : value) {
				imageList.add(loadImage);
				imagePaths.add(loadImage.getFileName());
				imgAdapter.addPhoto(loadImage);
			}
		}

		protected void onPostExecute(Boolean result) {
			// Shows the "no snapshot" dialog when no jpg or mp4 file was found.
			if (!result) {
				showDialog(1);
			}
		}
	}
}
