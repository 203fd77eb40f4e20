/*
 * Contact screen with three text rows filled from a string resource and Sysconfig constants. Each
 * click first checks connectivity. The social and website rows then launch ACTION_VIEW on a URL
 * from Sysconfig, and the hotline row launches ACTION_DIAL on a tel: URI.
 */
package com.rennemex.set;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.main.BaseActivity;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.Helper;
import com.rennemex.utils.NetConnectionUtils;

/**
 * 关注我们Activity
 */
public class AttentionUsActivity extends BaseActivity {

	private TextView sina;
	private TextView brivaro_website;
	private TextView service_tel;

	/**
	 * Scratch holder for the latest connectivity result; each click branch overwrites it and reads
	 * it right away.
	 */
	private boolean bo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.a_attention_us);
		findView();
	}

	private void findView() {
		sina = (TextView) findViewById(R.id.sinaweibo);
		brivaro_website = (TextView) findViewById(R.id.brivaro_official_website);
		service_tel = (TextView) findViewById(R.id.service_hotline);
		sina.setText(getString(R.string.brivaro));
		// The website row shows the same constant it later opens, so the text and the link always
		// match.
		brivaro_website.setText(Sysconfig.BRIVARO_OFFICIAL_WEBSITE);
		service_tel.setText(Sysconfig.SERVICE_HOTLINE);
		sina.setOnClickListener(this);
		brivaro_website.setOnClickListener(this);
		service_tel.setOnClickListener(this);
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.sinaweibo:
			// Offline clicks on any of the three rows show a toast and return before building an
			// intent.
			bo = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo) {
				Helper.showToast(ctx, getString(R.string.internet_error));
				return;
			}
			// ACTION_VIEW with a URL as data lets the system choose an app that handles that URL.
			Intent weiboIntent = new Intent(Intent.ACTION_VIEW);
			weiboIntent.setData(Uri.parse(Sysconfig.SINA_WEI_BO));
			startActivity(weiboIntent);
			break;
		case R.id.brivaro_official_website:
			bo = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo) {
				Helper.showToast(ctx, getString(R.string.internet_error));
				return;
			}
			Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
			websiteIntent.setData(Uri.parse(Sysconfig.BRIVARO_OFFICIAL_WEBSITE));
			startActivity(websiteIntent);
			break;
		case R.id.service_hotline:
			// The hotline row also requires a network connection, like the two link rows.
			bo = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo) {
				Helper.showToast(ctx, getString(R.string.internet_error));
				return;
			}
			try {
				// With the tel: scheme, ACTION_DIAL opens the dialer with the number filled in but
				// does not place the call. Any exception from starting it shows the call-failed
				// toast instead.
				Uri hotlineUri = Uri.parse("tel:" + Sysconfig.SERVICE_HOTLINE);
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, hotlineUri);
				startActivity(dialIntent);
			} catch (Exception e) {
				Helper.showToast(ctx, getString(R.string.setting_call_failed));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		setTitle(text(R.string.attentionus_title));
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}

}
