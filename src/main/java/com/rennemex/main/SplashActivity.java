/*
 * Splash screen that opens LoginActivity_Blue after a two-second delay. Meanwhile a background
 * thread resolves the default SIP host name from the resources and saves its IP address in
 * RennemexPreference under "default_SipIp". The lookup and the delayed start do not wait for each
 * other, so the login screen can open before the address is stored. A version check builds an
 * update URL from the package's version name and parses the reply into a VersionUpdate.
 */
package com.rennemex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.model.UrlManager;
import com.rennemex.model.VersionUpdate;
import com.rennemex.one.R;
import com.rennemex.utils.RennemexPreference;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SplashActivity extends Activity{
	private Context ctx = this;
	/**
	 * dispatchMessage is overridden, so every message sent here is cast to VersionUpdate and
	 * getUpdate is called on it. Any message must carry one in obj.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			VersionUpdate verUpdate = (VersionUpdate)msg.obj;
			verUpdate.getUpdate();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// The lookup runs on its own thread because InetAddress.getByName may block on DNS, and
		// Android does not allow network access on the main thread.
		new Thread(runnable).start();
		
		startLoginActivity();

	}
	// Resolves the default SIP domain and stores its IP address
	Runnable runnable = new Runnable() {  
        @Override  
        public void run() {  
        	try {
        		String sipDomain =getString(R.string.default_sipip);
				InetAddress addr = InetAddress.getByName(sipDomain);
				String ip = addr.getHostAddress();
				Helper.showLog("md5", " [ho] SplashActivity ip 1:"+ip);
				if(ip!=null)
				{
					// Written only when the lookup succeeds; on UnknownHostException nothing is
					// stored.
					new RennemexPreference(ctx).putString("default_SipIp",ip);
					Helper.showLog("md5", " [ho] SplashActivity ip 2:"+ip);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
        }  
    };  
    
	
	private String getVersionName() throws Exception{  
    	//获取packagemanager的实例  
    	PackageManager packageManager = getPackageManager();  
    	// Flag 0 asks for the basic package info, which is enough to read versionName.
    	PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);  
    	String version = packInfo.versionName;  
    	return version;  
    }  
  
    private void versionUpdate() {
    	String version = null;
		try {
			version = getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// version stays null if reading the package info threw or versionName is unset; "1.0.0" is
		// used then, so the URL always carries a version.
		if(version == null){
			version = "1.0.0";
		}
		System.out.println("version: "+version);
		String url = UrlManager.getVersionUpdateUrl(version,ctx);
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				VersionUpdate verUpdate = JsonParse.getVersionUpdateData(content);
				Message msg = new Message();
				msg.obj = verUpdate;
				sendMessage(msg);
				
			}
			
		});
		
		
		
	}
	
    


	
    /**
	 * 根据延时进行加载.
	 * 
	 */
	private void startLoginActivity() {
		
		
		// The Handler is created on the main thread, so the Runnable runs there once the 2000 ms
		// have passed.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run()
			{
				// a splash finished or recreated meanwhile (e.g. rotated) leaves the login to its new instance
				if (isFinishing() || isChangingConfigurations()) {
					return;
				}
				Intent intent = new Intent(SplashActivity.this,LoginActivity_Blue.class);
				startActivity(intent);
				finish();
			}
		}, 2000);
	}
	private void alertDialog(Context context){
		AlertDialog.Builder builder= new AlertDialog.Builder(context);  
	    builder.setTitle("更新");  
	    builder.setIcon(R.drawable.pop_up_icon_ask);
	    builder.setMessage("发现新版本V1.0.0/n新版本很好用哦~");  
	    builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener(){  
	        public void onClick(DialogInterface dialog, int whichButton){  
	            System.out.println(" OK "); 
	        }  
	    });  
	    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {
	         System.out.println(" Cancel ");
	        }  
	    });  
	    builder.show();

	}
	// Back is ignored while the splash screen is shown
	@Override
	public void onBackPressed() {
		
	}
}
