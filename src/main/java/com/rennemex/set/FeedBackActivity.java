/*
 * Collects user feedback and sends it to the server. The right title button triggers onClick,
 * which checks connectivity, trims the text, and rejects it if empty or 100 characters or longer.
 * It then shows a ProgressDialog and calls sendFeedBack. sendFeedBack builds a URL carrying the
 * message through UrlManager and issues a GET through CloudHttpClient. Every callback path cancels
 * the dialog and shows a toast; only a success code clears the input.
 */
package com.rennemex.set;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.main.BaseActivity;
import com.rennemex.model.NetData;
import com.rennemex.model.UrlManager;
import com.rennemex.one.R;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.NetConnectionUtils;
import com.brivaro.http_utils.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 用户意见界面
 */
public class FeedBackActivity extends BaseActivity implements
		View.OnClickListener {

	private final String TAG = "FeedBackActivity";

	private EditText feedbackContent;

	/**
	 * Rebuilt on every send from the current message.
	 */
	private String url;

	@SuppressWarnings("unused")
	private Handler mhandler;

	private Button btnSent;

	/**
	 * A new dialog is created for each send; the callbacks of that request cancel it.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseSetContentView(R.layout.a_feedback);

		feedbackContent = (EditText) findViewById(R.id.ed_feed_back_content);
	}

	@Override
	public void initTitleView() {
		super.initTitleView();
		setTitle(text(R.string.feedback_title));
		TextView btnRight=getBtnRight();
		btnRight.setText(text(R.string.btn_send));
		btnRight.setOnClickListener(this);
		getBtnLeft().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		boolean bo;
		switch (v.getId()) 
		{
		case R.id.title_btn_right:
			// Logs the raw, untrimmed text before any check runs.
			Helper.showLog(TAG," [ho] FeedBack temp:0 "+feedbackContent.getText().toString());
			bo = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo) 
			{
				Helper.showToast(ctx, text(R.string.internet_error));
				return;
			}
			// Trimming means input of only spaces counts as empty. For example, "  abc  " becomes
			// "abc", length 3, and passes both checks.
			String temp = feedbackContent.getText().toString().trim();
			if (temp.equals("")) 
			{
				Helper.showToast(ctx, text(R.string.content_not_empty));
				return;
			}
			else if(temp.length()>=100)
			{
				Helper.showToast(ctx, text(R.string.conntent_length_error));
				return;
			}
			Helper.showLog(TAG," [ho] FeedBack temp:1 "+temp);
			// The dialog is shown before the request starts, so it is up by the time any callback
			// runs.
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.sending));
			pd.show();
			
			sendFeedBack(temp);
			break;

		default:
			break;
		}
	}

	
	private void sendFeedBack(String msg) {
		url = UrlManager.getSentFeedBackUrl(msg, ctx);

		Helper.showLog("md5", "url " + url);
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(String content) 
			{
				super.onSuccess(content);
				NetData data;
				try {
					data = JsonParse.getNetData(content);
					// Cancelled before the code is checked, so it closes for both outcomes. If
					// getNetData throws first, the catch cancels it instead.
					pd.cancel();
					if (data.getCodeid().equals(Const.NETDATA_SUCCESS)) {
						// The box is cleared only on success, so after a failure the text stays
						// for another try.
						feedbackContent.setText("");
						Helper.showToast(ctx,getString(R.string.sent_feedback_sucess));
					} else {
						Helper.showToast(ctx,getString(R.string.sent_feedback_failed));
					}
				} catch (Exception e) {
					if (pd != null) {
						pd.cancel();
					}
					Helper.showToast(ctx, getString(R.string.all_exception));
				}

			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				if (pd != null) {
					pd.cancel();
				}
				Helper.showToast(ctx, getString(R.string.all_exception));
			}
		});
	}
}
