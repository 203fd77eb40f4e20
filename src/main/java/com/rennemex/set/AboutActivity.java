/*
 * Shows the about screen: a label with the app name and installed version, and three rows whose
 * clicks all go to onClick. The feature row opens FunctionIntroduction. The terms row checks
 * connectivity, then opens the page from Sysconfig through Mytool.openActionView. The update row
 * shows a toast. checkUpdate sends a GET through CloudHttpClient and posts message 1 or 2 to
 * mhandler, which turns it into a toast. mhandler is only assigned at the end of onCreate, so
 * checkUpdate relies on onCreate having run first.
 */
package com.rennemex.set;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.main.BaseActivity;
import com.rennemex.model.UpdateInfo;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.NetConnectionUtils;
import com.brivaro.http_utils.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 关于我们的界面
 */
public class AboutActivity extends BaseActivity{

	private static String TAG = "test";
	
	/**
	 * Built in onCreate; message what 1 shows the up-to-date toast and what 2 the check-failed
	 * toast.
	 */
	private Handler mhandler;
	
	private LinearLayout btnCheckUpdate;//检测版本更新
	
	private LinearLayout btnFunIntro;//功能介绍
	
	private LinearLayout btnServiceItem;//服务条目
	
	private TextView app_version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseSetContentView(R.layout.a_about);
		
		btnCheckUpdate = (LinearLayout)findViewById(R.id.btn_check_update);
		btnFunIntro = (LinearLayout)findViewById(R.id.btn_function_introduce);
		btnServiceItem = (LinearLayout)findViewById(R.id.btn_service_item);
		app_version=(TextView)findViewById(R.id.app_version);
		
		// The activity is the listener for all three rows, so each click reaches onClick, which
		// calls super.onClick before switching on the id.
		btnCheckUpdate.setOnClickListener(this);
		btnFunIntro.setOnClickListener(this);
		btnServiceItem.setOnClickListener(this);
		// If the package lookup throws, the exception is only printed and the version label keeps
		// its layout text.
		try {
			String version = getVersionName();
			app_version.setText(getString(R.string.app_name)+" "+version);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The no-argument Handler binds to the looper of the thread running onCreate, the main
		// thread. Messages sent from the HTTP callback are therefore handled there, where toasts
		// can be shown.
		mhandler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				switch (msg.what) 
				{
				case 1:
					Helper.showToast(ctx, getString(R.string.the_newest_version));
					break;
				case 2:
					Helper.showToast(ctx, getString(R.string.get_check_filed));
				default:
					break;
				}
			};
		};
		
	}

	/**
	 * Reads the versionName of this app's own package; flag 0 asks for no extra package data.
	 * getPackageInfo throws NameNotFoundException when the package is not found, which is why the
	 * method declares Exception.
	 */
	private String getVersionName() throws Exception
	{
		PackageManager packageManager = getPackageManager();  
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);  
		String version = packInfo.versionName; 
		return version;
	}
	@Override
	public void initTitleView() 
	{
		super.initTitleView();
		setTitle(text(R.string.about_title));
		// The left button's id matches none of the cases in onClick, so only super.onClick acts on
		// it.
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}

	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_function_introduce:
			intent = new Intent(ctx, FunctionIntroduction.class);
			startActivity(intent);
			break;
		case R.id.btn_service_item:
			// When offline, the terms row shows a toast and returns without opening anything.
			boolean bo1 = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo1) 
			{
				Helper.showToast(ctx, getString(R.string.internet_error));
				return;
			}
			String termsOfService = Sysconfig.getTermsofServiceHtml(ctx);
			String titleName = getString(R.string.service_item);
			Mytool.openActionView(termsOfService, ctx,titleName);
			break;
		case R.id.btn_check_update:
			// This row shows the up-to-date toast directly, without sending any request.
			Helper.showToast(ctx, getString(R.string.the_newest_version));
			break;

		default:
			break;
		}
		
	}

	public void checkUpdate()
	{
		String url = UrlManager.getCheckupdateUrl(ctx);
		
		// Only onSuccess is overridden, so a failed request posts no message to mhandler.
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					UpdateInfo info = JsonParse.getCheckData(content);
					// A success code posts 1 and any other code posts nothing. A parse error, or a
					// null code that makes equals throw, lands in the catch and posts 2.
					if (info.getCodeid().equals(Const.NETDATA_SUCCESS))
					{
						mhandler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mhandler.sendEmptyMessage(2);
				}
			}
		});
		
	}
	
}
