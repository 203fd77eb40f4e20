/*
 * Shows a grid of the pictures for the AlarmInfo passed in the starting intent under "alarmInfo".
 * onCreate sets the layout, builds the navbar, then setupViews reads the alarm and rewrites the
 * token in each picture URL with the stored session token. It then hands the URLs and the stored
 * picWidth/picHeight to MyAdapter, which fills each cell. A tap gathers the local paths of the
 * pictures already saved in the alarm's camera folder and opens TouchImageActivity at the tapped
 * one. The back button and the navbar's left button both finish with RESULT_OK and a "result"
 * extra.
 */
package com.rennemex.notifyimageload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.rennemex.model.AlarmInfo;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.simpletouchimageview.TouchImageActivity;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.Helper;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.Navbar;
import com.rennemex.utils.UserPreference;

import java.util.ArrayList;

/**
 * Grid of the pictures attached to one AlarmInfo. Tapping a cell whose picture is saved opens
 * TouchImageActivity at it, with the files already saved on the device.
 */
public class GridViewPerformaceActivity extends Activity {

	protected static final String TAG = "ListViewPerformaceActivity";
	ImageLoader mImageLoader = new ImageLoader();
	MyAdapter adapter;

	private GridView main_gv_list;

	private String[] loadPics;
	private AlarmInfo alarmInfo;
	private Context ctx;
	private UserPreference userPres;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initTitle and setupViews, since both look up views by id
		// in it.
		setContentView(R.layout.ac_image_grid);
		ctx = this;
		userPres = new UserPreference(ctx);

		initTitle();
		setupViews();
	}

	/**
	 * Both exit paths end here, so the caller gets RESULT_OK with a "result" extra whichever way
	 * the user leaves this screen.
	 */
	private void resultActivity() {
		Intent data = new Intent();
		data.putExtra("result", "result");
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	private void initTitle() {
		Navbar title_bar = (Navbar) findViewById(R.id.navbar);
		title_bar.setTitle(getString(R.string.album));
		TextView leftBtn = title_bar.getLeftBtn();
		leftBtn.setBackgroundResource(R.drawable.a_tittle_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resultActivity();
			}
		});
	}

	/**
	 * Expects the starting intent to carry a Serializable AlarmInfo under "alarmInfo"; the value
	 * is cast without a type check.
	 */
	private AlarmInfo initData() {
		Bundle bd = getIntent().getExtras();
		return (AlarmInfo) bd.getSerializable("alarmInfo");
	}

	private void setupViews() {
		main_gv_list = (GridView) findViewById(R.id.gridview);

		alarmInfo = initData();

		System.out.println(alarmInfo.toString());

		// loadPics is kept in a field because the click listener walks the same array by index, so
		// its order must match the adapter's cells.
		loadPics = loadImagesUrls(alarmInfo, ctx);

		// The cell size is read from preferences stored elsewhere; the value for a missing key is
		// whatever UserPreference.getInt returns.
		int picWidth = userPres.getInt("picWidth");
		int picHeight = userPres.getInt("picHeight");
		adapter = new MyAdapter(this, alarmInfo, loadPics, picWidth, picHeight);
		main_gv_list.setAdapter(adapter);


		main_gv_list.setOnItemClickListener(new MyOnItemClickListener());

		Mytool.hasMemoryToSpare(ctx);
	}

	/**
	 * Splits the alarm's comma-separated picture list into one URL per cell. Example:
	 * "a?token=old&x=1,b?token=old" with token "T" gives ["a?token=T&x=1", "b?token=T"]. An entry
	 * without "token=" is returned unchanged.
	 */
	public String[] loadImagesUrls(AlarmInfo alarmInfo, Context ctx) {
		String picIds = alarmInfo.getAlarmPicId();
		System.out.println(picIds);
		String arrPicIds[] = picIds.split(",");


		String token = userPres.getString("token");

		// Put the current session token into each picture URL
		for (int i = 0; i < arrPicIds.length; i++) {
			System.out.println(" [ho] 001: " + arrPicIds[i]);
			// The lookbehind matches only the value after "token=", up to the next "&" or the end
			// of the string, so the "token=" text stays in place; every such value in the URL is
			// replaced.
			arrPicIds[i] = arrPicIds[i].replaceAll("(?<=token=)([^&]*)", token);
		}

		return arrPicIds;
	}


	@Override
	public void onBackPressed() {
		resultActivity();
	}

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ArrayList<String> picPaths = new ArrayList<String>();
			int picPosition = -1;
			
			// Only pictures whose file already exists on disk are passed on, so picPaths can be
			// shorter than the grid; picPosition is the tapped picture's place among them.
			for (int i = 0; i < loadPics.length; i++) {
				String cameraSn = alarmInfo.getIpcamSn();
				String newNickName = alarmInfo.getIpcamNickName();
				// Rebuilds the alarm's camera folder path and appends the file name taken from the
				// URL, giving the same path MyAdapter hands to the loader for saving.
				String camPath = Sysconfig.camImageLoadPath(ctx, cameraSn,
						newNickName, alarmInfo.getAlarmTime());

				String picUrl = loadPics[i];
				String picName = Sysconfig.getCamImageName(picUrl);
				camPath += picName;

				if (FileHelper.fileIsExist(camPath)) {
					if (i == position) {
						// Example: in a grid of 4 where only pictures 0, 2 and 3 are saved,
						// tapping position 2 yields 3 paths and picPosition 1; tapping position 1
						// leaves picPosition at -1.
						picPosition = picPaths.size();
					}
					picPaths.add(camPath);
				}
			}
			
			// Nothing is opened when Mytool.hasMemoryToSpare returns false.
			if (Mytool.hasMemoryToSpare(ctx)) {
				// -1 means the tapped picture is not on disk yet, which includes a download still
				// in progress.
				if (picPosition < 0) {
					Helper.showToast(ctx,getString(R.string.picture_is_being_downloaded));
				} else {
					Intent intent = new Intent(ctx, TouchImageActivity.class);
					intent.putExtra("position", picPosition);

					intent.putStringArrayListExtra("imagePaths", picPaths);
					startActivity(intent);
				}
			}
			

		}
	}

}
