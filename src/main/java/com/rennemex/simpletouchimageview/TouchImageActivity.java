/*
 * Shows the images whose file paths arrive in the intent in a ViewPager, one ImageView per page,
 * decoded from its file. The label shows "current/total", is updated on each page change, and is
 * set once at start for the opening page.
 */
package com.rennemex.simpletouchimageview;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.one.R;

import java.util.ArrayList;

/**
 * Full-screen viewer of the pictures in the "imagePaths" extra, opened at "position"; a swipe
 * pages to the others.
 */
public class TouchImageActivity extends Activity {

	private ArrayList<String> imagePaths;
	private TextView tvPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
		imagePaths = getIntent().getStringArrayListExtra("imagePaths");
		tvPage = (TextView) findViewById(R.id.tv_page);
		ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imagePaths.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(TouchImageActivity.this);
				// The file is decoded at full size when the page is made; an unreadable file gives
				// a null bitmap and an empty page.
				iv.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position)));
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// The requested position is capped at the last index; for example, with 3 paths and
		// position 5 it becomes 2, and with no paths it becomes 0.
		int position = Math.min(getIntent().getIntExtra("position", 0), Math.max(imagePaths.size() - 1, 0));
		pager.setCurrentItem(position);
		// With position 0 the pager is already on that page and reports no page change, so the
		// label is set here directly.
		showPage(position);
	}

	private void showPage(int position) {
		// Page numbers are shown from 1, so index 2 of 3 reads "3/3".
		tvPage.setText((position + 1) + "/" + imagePaths.size());
	}
}
