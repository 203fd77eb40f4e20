/*
 * Runs a change-password screen. Each of three fields (old, new and confirm) is checked when it
 * loses focus and again when the change button is pressed. A request is sent only if the device is
 * online and all three checks pass. The request carries MD5 hashes of the stored old password and
 * the confirmed new one; on a success code the new password is saved to preferences and the screen
 * closes. The stored password loaded in onCreate and the check icon bounded there are shared by
 * the checks and the request.
 */
package com.rennemex.set;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.main.BaseActivity;
import com.rennemex.model.NetData;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.UserPreference;
import com.brivaro.http_utils.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class UpdatePsActivity extends BaseActivity implements View.OnFocusChangeListener{
	
	private final String TAG = "UpdatePsActivity";
	private Context ctx;
	private Button btnUpdate;
	private EditText oldPs,newPs,ensureps;
	private String url;
	private String ensureStr,passWord;
	private Drawable imgOk;
	private UserPreference userPres;
	
	public UpdatePsActivity() {
		super();
		// Set in the constructor, so the context is ready before onCreate and the response
		// callbacks use it.
		ctx = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.updata_ps);
		userPres = new UserPreference(ctx);
		// Read once here; checkOldPs compares typed input against this value, and updatePs hashes
		// this value rather than the field text.
		passWord = userPres.getString("passWord");
		oldPs = (EditText) findViewById(R.id.ed_input_oldps);
		oldPs.setOnFocusChangeListener(this);
		newPs = (EditText) findViewById(R.id.ed_input_new_ps);
		newPs.setOnFocusChangeListener(this);
		ensureps = (EditText) findViewById(R.id.ed_input_ensure_ps);
		ensureps.setOnFocusChangeListener(this);		
		btnUpdate = (Button) findViewById(R.id.btnchangeps);
		btnUpdate.setOnClickListener(this);
		LinearLayout screen = (LinearLayout) findViewById(R.id.screen);
		screen.setOnClickListener(this);
		imgOk = getResources().getDrawable(R.drawable.logon_list_right_icon);
		Helper.showLog(TAG, imgOk.getMinimumWidth()+" : imgOk.getMinimumWidth() | imgOk.getMinimumHeight() : "+ imgOk.getMinimumHeight());
		// setCompoundDrawables draws a drawable only if its bounds are set, so the check icon
		// needs its intrinsic size applied here.
		imgOk.setBounds(0, 0, imgOk.getMinimumWidth(), imgOk.getMinimumHeight());
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		setTitle(getString(R.string.update_name));
		this.getBtnLeft().setOnClickListener(this);
		this.hideBtnRight();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.screen:
			Mytool.hideKeyboard(this);
			break;
		case R.id.btnchangeps:
			boolean isConnected = NetConnectionUtils.isNetworkConnected(ctx);
			// When offline, the method returns before any field is checked, so no errors or icons
			// change.
			if (!isConnected) {
				NetConnectionUtils.setNetworkMethod(ctx);
				return;
			}
			
			// run every check so each field shows its own error
			boolean oldPsOk = checkOldPs();
			boolean newPsOk = checkNewPs();
			boolean confirmPsOk = checkConfirmPs();
			
			if (oldPsOk && newPsOk && confirmPsOk ) {
				ensureStr = ensureps.getText().toString();
				updatePs();
			}
			break;
		default:
			break;
		}
	}

	private void updatePs(){
		String md5_pwd = Mytool.getMD5(ensureStr);
		// The old hash comes from the stored password, which checkOldPs has just matched against
		// the trimmed old field.
		String old_pwd = Mytool.getMD5(passWord);
		url = UrlManager.getUpdateUrl(old_pwd, md5_pwd, ctx);
		Helper.showLog(TAG, " [ho] updatePs url 0 ");
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error) {
				Helper.showToast(ctx, getString(R.string.update_ps_failed));
			}

			@Override
			public void onSuccess(String content) {
				try {
					NetData ret = JsonParse.getNetData(content);
					// A code other than the success constant counts as failure and keeps the
					// stored password.
					if (ret.getCodeid().equals(Const.NETDATA_SUCCESS)) {
						// Saves the new plain value so later old-password checks compare against
						// it.
						userPres.putString("passWord", ensureStr);
						Helper.showToast(ctx, getString(R.string.update_ps_success));
						finish();
					}else{
						Helper.showLog(TAG, " [ho] updatePs else 1");
						Helper.showToast(ctx, getString(R.string.update_ps_failed));
					}
				} catch (Exception e) {
					Helper.showLog(TAG, " [ho] updatePs Exception 2");
					Helper.showToast(ctx, getString(R.string.update_ps_failed));
				}
			}
		});
	}
	
	// checks the entered old password against the stored one
	private boolean checkOldPs(){
		String tempPs = oldPs.getText().toString().trim();
		// Accepts 6 to 16 characters inclusive after trimming; for example, a 5- or 17-character
		// input gets the same length message.
		if(tempPs.length() >= 6 && tempPs.length() <= 16){
			if(!tempPs.equals(passWord)){
				oldPs.setError(getString(R.string.original_password_error));
				return false;
			}
			// A passing field shows the check icon at its right end.
			oldPs.setCompoundDrawables(null, null, imgOk, null);
			return true;
		}else{
			oldPs.setError(getString(R.string.register_notify_ps_length_short));
			return false;
		}
	}

	private boolean checkNewPs(){
		boolean temp = true;
		String tempPs = newPs.getText().toString().trim();
		// Only the length is checked here; matching against the confirm field is done in
		// checkConfirmPs.
		if(tempPs.length() >= 6 && tempPs.length() <= 16){
			newPs.setCompoundDrawables(null, null, imgOk, null);
			temp = true;
		}else{
			newPs.setError(getString(R.string.register_notify_ps_length_short));
			temp = false;
		}
		return temp;
	}
	
	private boolean checkConfirmPs(){
		String tempConfirm = ensureps.getText().toString().trim();
		String tempPs = newPs.getText().toString().trim();
		// Length is tested before equality, so "abc" shows the length message, while "abcdef"
		// against "abcdeg" shows the mismatch message.
		if(tempConfirm.length() >= 6 && tempConfirm.length() <= 16){
			if(!tempConfirm.equals(tempPs)){
				ensureps.setError(getString(R.string.different_ps));
				return false;
			}
			ensureps.setCompoundDrawables(null, null, imgOk, null);
			return true;
		}else{
			ensureps.setError(getString(R.string.register_notify_ps_length_short));
			return false;
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Each field is validated only when it loses focus, so its error appears as the user moves
		// to the next field.
		switch (v.getId()) {
		case R.id.ed_input_oldps:
			if (!hasFocus) {
				checkOldPs();
			}
			break;
		case R.id.ed_input_new_ps:
			if (!hasFocus) {
				checkNewPs();
			}
			break;
		case R.id.ed_input_ensure_ps:
			if (!hasFocus) {
				checkConfirmPs();
			}
			break;
		default:
			break;
		}
	}
}
