/*
 * Screen with two buttons that both lead to InputWlanActivity. The only difference between them is
 * the isAddCamera flag each one writes to UserPreference first.
 */
package com.rennemex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.rennemex.main.BaseActivity;
import com.rennemex.one.R;
import com.rennemex.utils.UserPreference;

public class CameraOptions extends BaseActivity {

	private UserPreference userPres;
	private RadioGroup rg_cameraOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.camera_options);
		userPres = new UserPreference(ctx);
		findView();
	}

	private void findView() {
		Button btn_addCamera = (Button) findViewById(R.id.btn_addCamera);
		Button btn_modifyCamera = (Button) findViewById(R.id.btn_modifyCamera);
		btn_addCamera.setOnClickListener(new MyOnClickListener());
		btn_modifyCamera.setOnClickListener(new MyOnClickListener());
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		setTitle(text(R.string.camera_options));
		getBtnLeft().setOnClickListener(this);
	}

	private class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The flag starts false, so a click from any view other than the two buttons is
			// treated as modify.
			boolean isAddCamera = false;
			
			if(v.getId()==R.id.btn_addCamera)
				isAddCamera=true;
			else if(v.getId()==R.id.btn_modifyCamera)
				isAddCamera=false;
				
			
			// The choice reaches later screens only through this stored preference, not through
			// the intent, and it overwrites any earlier value.
			userPres.putBoolean("isAddCamera", isAddCamera);
			
			Intent intent = new Intent(ctx, InputWlanActivity.class);

			startActivity(intent);
		}

	}

}
