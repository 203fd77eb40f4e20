/*
 * Shows a QR code for the text passed in the "qrstr" intent extra. The code is drawn into a square
 * image view as wide as the screen. On every resume the activity asks the server for the camera
 * list and stores how many cameras it holds. The scan-success button then opens LoadingIpCamera
 * with that count when the isAddCamera preference is set, and CustomTabActivity otherwise. Tapping
 * the hint layout or btn_dimenCode hides the hint.
 */
package com.rennemex.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.main.BaseActivity;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.model.CameraInfo;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.UserPreference;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 生成二维码的类
 */
public class QRencoderShowActivity extends BaseActivity {
	private ImageView imgshow;
	private boolean isAddCamera ; 
	private static final  int QR_WIDTH = 360, QR_HEIGHT = 360;//二维码图片大小
	private LinearLayout linear_dimen;
	private ImageView iv_network_settings;
	/**
	 * Filled in by getCameraData on every resume. It stays 0 until a request succeeds and is
	 * passed on to LoadingIpCamera.
	 */
	private int cameraCount =0 ;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.dimensional_code_main);
		Bundle bundle = getIntent().getExtras();
		// qrstr may be null or empty, and createImage then leaves the image view without a bitmap.
		String qrstr = bundle.getString("qrstr");  //接收传来的信息
		// The preference is read once, in onCreate, so later changes only take effect after the
		// activity is created again.
		isAddCamera = new UserPreference(ctx).getBoolean("isAddCamera");
		Log.d("test", String.valueOf(getClass()) + "qrstr="+ qrstr);
		initTitleView();

		

		(findViewById(R.id.btn_dimenCode)).setOnClickListener(this);

		linear_dimen = (LinearLayout)findViewById(R.id.linear_dimen);// 显示二维码提示信息
		linear_dimen.setOnClickListener(this);
		imgshow = (ImageView) findViewById(R.id.iv_qr_image);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// The screen width is used for both sides, so the view is square and shows the 360x360
		// bitmap at screen size.
		imgshow.getLayoutParams().width = screenWidth;
		imgshow.getLayoutParams().height = screenWidth;
		imgshow.setPadding(8, 10, 8, 10);
		createImage(qrstr);
		Log.e("wzj", " qrstr = "+qrstr);
		(findViewById(R.id.btn_scan_success)).setOnClickListener(this);

	}

	/**
	 * 生成图片
	 */
        private void createImage(String qrstr){
		try{
			QRCodeWriter writer= new QRCodeWriter();
			// The length is taken before the null check, so a null text counts as length 0 in the
			// level choice below.
			int qrCodeLength = qrstr == null ? 0 : qrstr.length() ;
			Log.i("test", "生成的文本："+qrstr);
			// An empty or null text returns before any encoding, and the previous image in the
			// view stays as it is.
			if (qrstr == null || "".equals(qrstr) || qrstr.length() < 1) {
				return;
			}
			BitMatrix matrix=writer.encode(qrstr, BarcodeFormat.QR_CODE,QR_WIDTH, QR_HEIGHT);
			System.out.println("w:"+matrix.getWidth()+"h:"+matrix.getHeight());
			Hashtable hints= new Hashtable();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// MARGIN 1 keeps the quiet zone around the symbol to one module wide.
			hints.put(EncodeHintType.MARGIN, 1);
			ErrorCorrectionLevel level = null;
			// The correction level depends on text length: up to 26 chars gives M, 27-32 gives L,
			// 33-42 gives M, and over 42 gives L. For example, 30 chars give L and 40 chars give
			// M. Every length falls into one branch, so level is never null here.
			if(qrCodeLength<= 26){
				level = ErrorCorrectionLevel.M;
			}else if(qrCodeLength<= 32){
				level = ErrorCorrectionLevel.L;
			}else if(qrCodeLength<=42){
				level = ErrorCorrectionLevel.M;
			}else if(42<qrCodeLength){
				level = ErrorCorrectionLevel.L;
			}
			Helper.showLog("QRencoderShowActivity"," [ho] createImage object: "+level.toString()+" | qrCodeLength: "+qrCodeLength);
			hints.put(EncodeHintType.ERROR_CORRECTION, level);
			// This encode, with the charset, margin and correction hints, produces the matrix that
			// is drawn, scaled to QR_WIDTH by QR_HEIGHT.
			BitMatrix bitMatrix=new QRCodeWriter().encode(qrstr, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT,hints);
			// The buffer is row-major. Module (x=5, y=2) lands at index 2*360+5 = 725.
			int[] pixels=new int[QR_WIDTH*QR_HEIGHT];
			for(int y=0;y<QR_HEIGHT;y++){
				for(int x=0; x< QR_WIDTH;x++){
					if(bitMatrix.get(x, y)){
						// Set modules become opaque black and clear ones opaque white, so the
						// bitmap has no transparent pixels.
						pixels[y*QR_WIDTH+x]=0xff000000;
					}else{
						pixels[y*QR_WIDTH+x]=0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
			// The stride equals QR_WIDTH because the rows are packed with no gap between them.
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			imgshow.setImageBitmap(bitmap);
		}catch (WriterException e){
			// An encoding failure is only printed, and the view keeps whatever it showed before.
			e.printStackTrace();
		}
	}


	@Override
	public void initTitleView() {
		super.initTitleView();
		setTitle(getString(R.string.network_setting));
		getBtnLeft().setOnClickListener(this);
		hideBtnRight();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera count is fetched again on each resume, so it is refreshed after the user
		// comes back from another screen.
		getCameraData();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()){
		case R.id.btn_scan_success:
			System.out.println(" QRshow isAddCamera :"+isAddCamera);

			if(isAddCamera){//搜索添加摄像头
					Intent intent = new Intent(ctx, LoadingIpCamera.class);
					// cameraCount is still 0 if the request has not succeeded yet.
					intent.putExtra("cameraCount", cameraCount);
					startActivity(intent);
			}else{
				Intent intent= new Intent(ctx ,CustomTabActivity.class);
				startActivity(intent);
			}
			
			break;
		// Both ids fall through to the same case and hide the hint layout.
		case R.id.linear_dimen:
		case R.id.btn_dimenCode:
			System.out.println(" btn_dimenCode linear_dimen.setVisibility(View.GONE) ");
			linear_dimen.setVisibility(View.GONE);
			break;

		}
		
	}
	/**
	 * 获取摄像头数量信息
	 * */
	private void getCameraData() {
		String url = UrlManager.getCameraUrl(ctx);
		// The request is asynchronous, so cameraCount changes later, inside the callback. Only
		// onSuccess is overridden, so a failed request leaves the count unchanged.
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					Helper.showLog("md5", content + "   @@@@@@@  ");
					ArrayList<CameraInfo> data = JsonParse.getCameraDevice(content);
					// If parsing throws, the catch only logs the error and the previous count is
					// kept.
					cameraCount = data.size();
					Helper.showLog("DimensionalCode"," cameraCount : "+cameraCount);
				} catch (Exception e) {
					Helper.showLog("DimensionalCode", text(R.string.all_exception));
				}

			};

		});
	}
}//class end
