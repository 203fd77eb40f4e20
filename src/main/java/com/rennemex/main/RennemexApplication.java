/*
 * Process-wide application object that becomes the default handler for uncaught exceptions and
 * holds shared state. That state is a map from camera serial to nickname, an update status per
 * camera, and server addresses set by callers. On a crash it starts a thread that shows a toast,
 * stops LinphoneService if it is ready, waits three seconds and kills the process.
 */
package com.rennemex.main;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.rennemex.one.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;

import org.linphone.LinphoneService;

public class RennemexApplication extends Application implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ExampleApplication";
	/**系统默认的UncaughtException处理类 **/
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	//存储用户摄像头名称
	public HashMap<String,String> camNames;
	//存储摄像头软件升级状态
	public HashMap<String,UPDATE_STATUS> cameraUpdateStatus;
	//云平台地址
	public String httpsWebUrl;
	//sip地址
	public String sipUrl;
	//stun服务器地址
	public String stunServiceUrl;

	@Override
	public void onCreate() {
		super.onCreate();
		camNames = new HashMap<String,String>();
		cameraUpdateStatus = new HashMap<String, UPDATE_STATUS>();
		
		
		// Saves the previous default handler before replacing it, so it can still be delegated to.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		
	}
	
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, so only that case reaches the
		// previous handler. A null throwable with no previous handler falls to the else branch.
		if (!handleException(ex) && mDefaultHandler != null) {

			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				if (LinphoneService.isReady()) {
					stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
				}
				// The 3000 ms pause gives the toast thread time to display before the process is
				// killed.
				Thread.sleep(3000);
			} catch (Exception e) {
				Log.e(TAG, "error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
	
	/**
	 * 自定义错误处理,在新线程中提示程序异常终止.
	 * 
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		// A Toast needs a thread with a Looper, so this thread prepares one and then loops. loop
		// blocks that thread until the process is killed.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(RennemexApplication.this, getString(R.string.abnormal_program_termination), Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		return true;
	}
	
	/**
	 * Like addCamNames and putCamName, this overwrites any nickname already stored for the same
	 * serial.
	 */
	public void updateCamName(String camSn,String camNickName){
		System.out.println("camSn: " + camSn +" | camNickName: "+camNickName);
		camNames.put(camSn, camNickName);
		
	}
	
	public String getCamNickName(String camSn){
		return camNames.get(camSn);
		
	}
	
	public void delCamName(String camSn){
		
		System.out.println(camNames.size() + " del 001 ");
		System.out.println("camSn: " + camSn);
		// Removing a serial that is not in the map leaves the map unchanged.
		camNames.remove(camSn);

		System.out.println(camNames.size() + " del 002 ");
		
	}
	
	public void addCamNames(String subSn,String subNickName){
		camNames.put(subSn, subNickName);
		System.out.println("addCamera 1: " + camNames.size());
	}
	public void putCamName(String camSn,String camNickName){
		camNames.put(camSn, camNickName);
	}
	
	/**
	 * Returns the shared map itself, so changes made by the caller change this state.
	 */
	public HashMap<String,String> getCamNames() {
		return camNames;
	}

	/**
	 * Replaces the whole map; passing null makes later put, get and remove calls throw.
	 */
	public void setCamNames(HashMap<String,String> camNames) {
		this.camNames = camNames;
	}

	public String getHttpsWebUrl() {
		return httpsWebUrl;
	}

	public void setHttpsWebUrl(String httpsWebUrl) {
		// Takes a bare host and stores it wrapped with the https scheme, port 8443 and path
		// /brivaro/. The getter returns the full string.
		this.httpsWebUrl = "https://"+httpsWebUrl+":8443/brivaro/";
	}

	public String getSipUrl() {
		return sipUrl;
	}

	public void setSipUrl(String sipUrl) {
		this.sipUrl = sipUrl;
	}

	public String getStunServiceUrl() {
		return stunServiceUrl;
	}

	public void setStunServiceUrl(String stunServiceUrl) {
		this.stunServiceUrl = stunServiceUrl;
	}

	/**
	 * Static and not called from onCreate, so callers must run it before using
	 * ImageLoader.getInstance(). It sets a lower thread priority, keeps one cached size per image
	 * in memory, uses MD5 disk file names and processes tasks last-in-first-out.
	 */
	public static void initImageLoader (Context context) {

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
	    .denyCacheImageMultipleSizesInMemory()
	    .discCacheFileNameGenerator(new Md5FileNameGenerator())
	    .tasksProcessingOrder(QueueProcessingType.LIFO)
	    .enableLogging()
	    .build();
		ImageLoader.getInstance().init(config);
		
		
	}
	
	/**
	 * Values stored in cameraUpdateStatus for each camera.
	 */
	public enum UPDATE_STATUS{NOT_NEED_UPDATE,NEED_UPDATE,IS_UPDATING}

}
