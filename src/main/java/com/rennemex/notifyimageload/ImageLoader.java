/*
 * Loads thumbnails for adapter cells, keyed by URL. It checks two memory caches first; on a miss
 * it starts an AsyncTask that decodes the file at picPath or, when that fails, downloads the URL
 * with CloudHttpClient, writes it to picPath and decodes it. A finished thumbnail goes into the
 * first-level cache, and a message to mPurgeHandler calls notifyDataSetChanged so the adapter
 * rebinds and finds it there. The first level is an access-ordered LinkedHashMap of at most 10
 * entries whose evictions move into a soft-referenced second level. taskMap marks URLs with a load
 * under way so repeated binds do not start duplicate tasks.
 */
package com.rennemex.notifyimageload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.rennemex.alarm.AlarmAdapter;
import com.rennemex.async.CloudHttpClient;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.UserPreference;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class ImageLoader extends Activity {
	private static final String TAG = "ImageLoader";
	/**
	 * A URL is added when its task starts and removed after a local decode or in the download's
	 * onFinish.
	 */
	private ConcurrentHashMap<String, Object> taskMap = new ConcurrentHashMap<String, Object>();

	private int picWidth;
	private int picHeight;

	/**
	 * Milliseconds, so 10 * 1000 is a 10-second delay used when reposting mClearCache.
	 */
	private static final long DELAY_BEFORE_PURGE = 10 * 1000;
	private static final int MAX_CAPACITY = 10;

	/**
	 * The third constructor argument, true, makes order follow access, so the eldest entry is the
	 * least recently used; 5 only sizes the table, the cap is MAX_CAPACITY. All access is
	 * synchronized on this map because LinkedHashMap is not thread-safe.
	 */
	private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(
			5, 0.75f, true) {

		private static final long serialVersionUID = 1L;

		// Entries pushed out of the first level cache move to the soft-referenced second level
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			boolean remove;
			// Checked after each put: when an 11th entry arrives, the least recently used one is
			// copied to the second level and dropped here, keeping at most 10.
			if (size() > MAX_CAPACITY) {
				mSecondLevelCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				remove = true;
			} else {
				remove = false;
			}

			return remove;
		}
	};

	/**
	 * Soft references let the garbage collector reclaim these bitmaps under memory pressure; a
	 * cleared reference is detected and removed on lookup.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			5);

	private Runnable mClearCache = new Runnable() {
		@Override
		public void run() {
			clear();
		}
	};

	/**
	 * Parameters, in the order both loadImage methods pass them: url, adapter, local file path,
	 * then width and height as decimal strings.
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		String url;
		BaseAdapter adapter;

		@Override
		protected Bitmap doInBackground(Object... params) {
			url = (String) params[0];
			adapter = (BaseAdapter) params[1];

			String picPath = (String) params[2];

			int picWidth = Integer.parseInt((String) params[3]);
			int picHeight = Integer.parseInt((String) params[4]);
			Helper.showLog(TAG, " [ho] ImageLoadTask doInBackground picWidth: "
					+ picWidth);


			Bitmap bm = BitmapFactory.decodeFile(picPath);
			if (bm != null) {
				Helper.showLog(TAG, " ImageLoadTask local Image 001!= null): "
						+ bm.toString());
				// extractThumbnail scales and center-crops to exactly picWidth by picHeight.
				bm = ThumbnailUtils.extractThumbnail(bm, picWidth, picHeight);
				addImage2Cache(url, bm);
				taskMap.remove(url);

				// The refresh goes through mPurgeHandler because doInBackground runs on a worker
				// thread, while notifyDataSetChanged belongs on the handler's thread.
				Message message = new Message();
				message.what = 0;

				message.obj = adapter;
				mPurgeHandler.sendMessage(message);
			} else {

				// Not stored locally yet: download it, save it to picPath, then refresh the adapter
				CloudHttpClient.get(url, null, new BinaryHttpResponseHandler() {

					@Override
					public void onSuccess(byte[] binaryData) {
						boolean written = FileHelper.writeFile(picPath, binaryData);
						Helper.showLog(TAG,
								" loadImageFromInternet FileHelper.writeFile bo: 003" + written);
						// When the write fails the adapter is not notified; the cell keeps its
						// placeholder until a later bind retries, after onFinish has cleared
						// taskMap.
						if (written) {

							Bitmap bitmap = BitmapFactory.decodeFile(picPath);
							bitmap = ThumbnailUtils.extractThumbnail(bitmap, picWidth, picHeight);
							addImage2Cache(url, bitmap);

							Message message = new Message();
							message.what = 0;
							message.obj = adapter;
							mPurgeHandler.sendMessage(message);
						}

					}

					@Override
					public void onFinish() {
						taskMap.remove(url);
					}

				});
				Helper.showLog(TAG, " doInBackground bm005: " + bm);
				bm = null;
			}

			// onPostExecute is not overridden, so this value is unused; results reach the UI only
			// through the cache and the handler message.
			return bm;
		}

	}

	private Handler mPurgeHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {

			// what 0 carries the adapter to refresh in obj; a null obj is ignored.
			switch (msg.what) {
			case 0: { 
				BaseAdapter adapter = (BaseAdapter) msg.obj;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			}

			default:
				break;
			}

		};
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void resetPurgeTimer() {
		// Removing before posting keeps only one pending mClearCache and moves it to 10 seconds
		// after the latest loadImage call.
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	private void clear() {
		// The first level is locked; the second is a ConcurrentHashMap and needs no lock.
		synchronized (mFirstLevelCache) {
			mFirstLevelCache.clear();
		}
		mSecondLevelCache.clear();
	}

	/**
	 * The second level is consulted only on a first-level miss; a second-level hit is not copied
	 * back into the first level.
	 */
	public Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap;
		bitmap = getFromFirstLevelCache(url);
		if (bitmap == null) {
			bitmap = getFromSecondLevelCache(url);
		}
		return bitmap;
	}

	private Bitmap getFromSecondLevelCache(String url) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> softReference = mSecondLevelCache.get(url);
		if (softReference != null) {
			bitmap = softReference.get();
			if (bitmap == null) {
				mSecondLevelCache.remove(url);
			}
		}
		return bitmap;
	}

	private Bitmap getFromFirstLevelCache(String url) {
		Bitmap bitmap = null;
		synchronized (mFirstLevelCache) {
			bitmap = mFirstLevelCache.get(url);
			if (bitmap != null) {
				// Remove-and-put moves the entry to the most recent end, making it the last to be
				// evicted.
				mFirstLevelCache.remove(url);
				mFirstLevelCache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Variant for AlarmAdapter rows; it reads the cell size from preferences on each call and
	 * stores it in the fields.
	 */
	public void loadImage(AlarmAdapter adapter, AlarmAdapter.ViewHolder holder,
			String url, String picPath, Context ctx) {

		resetPurgeTimer();

		UserPreference userPres = new UserPreference(ctx);
		picWidth = userPres.getInt("picWidth");
		picHeight = userPres.getInt("picHeight");
		Helper.showLog(TAG,
				" loadImage picWidth: "
						+ picWidth);

		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap != null) {
			Helper.showLog(TAG, " getBitmapFromCache is not null ");
			// Cropping again fits the cached bitmap to the current picWidth and picHeight.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, picWidth,
					picHeight);

			holder.mImageView.setImageBitmap(bitmap);
			


		} else {
			// The placeholder stays until the task's refresh triggers another bind that finds the
			// bitmap in the cache.
			holder.mImageView.setImageResource(R.drawable.default_image);

			// taskMap keeps a second task from starting for a URL whose load is still under way.
			if (taskMap.get(url) != null) {
				Helper.showLog(TAG, "is loading the pic: " + url);
			} else {

				ImageLoadTask loadTask = new ImageLoadTask();
				taskMap.put(url, loadTask);
				Helper.showLog(TAG, " begin to load pic: " + url);
				loadTask.execute(url, adapter, picPath, picWidth + "", picHeight
						+ "");
			}

		}
	}

	/**
	 * Grid variant: the caller supplies the size, and picName is set as the caption only on a
	 * cache hit.
	 */
	public void loadImage(MyAdapter adapter,MyAdapter.ViewHolder holder, String url, String picPath,String picName, int picWidth,int picHeight, Context ctx) {
		resetPurgeTimer();

		this.picWidth = picWidth;
		this.picHeight = picHeight;
		Helper.showLog(TAG, " loadImage picWidth: "
				+ picWidth);

		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap != null) {
			Helper.showLog(TAG, " getBitmapFromCache is not null ");
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, picWidth,
					picHeight);

			holder.mImageView.setImageBitmap(bitmap);
			holder.mTextView.setText(picName);

		} else {
			holder.mImageView.setImageResource(R.drawable.default_image);

			if (taskMap.get(url) != null) {
				Helper.showLog(TAG, "is loading the pic: " + url);
			} else {

				ImageLoadTask loadTask = new ImageLoadTask();
				taskMap.put(url, loadTask);
				Helper.showLog(TAG, " begin to load pic: " + url);
				loadTask.execute(url, adapter, picPath, picWidth + "",
						picHeight + "");
			}

		}
	}

	/**
	 * A null URL or bitmap is ignored, so a failed decode never puts null into the cache.
	 */
	public void addImage2Cache(String url, Bitmap bitmap) {
		if (bitmap != null && url != null) {
			synchronized (mFirstLevelCache) {
				mFirstLevelCache.put(url, bitmap);
			}
		}
	}

	/**
	 * Only logs; downloading happens inside ImageLoadTask.
	 */
	public void loadImageFromInternet(String url, String picPath) {
		Helper.showLog(TAG, " loadImageFromInternet start 002");
	}
}
