/*
 * Runs the login screen: it checks the typed account and password, sends them to a login URL, and
 * on success saves SIP account settings and a local user record before starting
 * LinphoneLauncherActivity. A login reply can carry server parameters. When it does on the first
 * attempt, they are saved to RennemexPreference, the field first becomes 1, and the same request
 * is sent again so the second reply goes straight to the save path. Remembered accounts come from
 * a UserService database and appear in a drop-down PopupWindow backed by LoginAdapter, whose rows
 * either fill the fields or open a delete dialog. DelUserInfoAsyncTask performs the deletion and
 * then updates the shared list and preferences on the main thread.
 */
package com.rennemex.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.async.CloudHttpClient;
import com.rennemex.dbhelp.AlarmService;
import com.rennemex.dbhelp.UserService;
import com.rennemex.model.NetData;
import com.rennemex.model.ServParam;
import com.rennemex.model.UrlManager;
import com.rennemex.model.UserInfo;
import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.RennemexPreference;
import com.rennemex.utils.Helper;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.Mytool;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.MyViewHelp;
import com.brivaro.http_utils.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.LinphoneLauncherActivity;

public class LoginActivity extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener {
	private final String TAG = "LoginActivity";
	private Button btnLogin; 
	private EditText username;// 输入账号的文本
	private EditText password;// 输入密码的文本
	private UserPreference userPres;
	private RennemexPreference rennemexPres;
	private Context ctx;
	private TextView forgetPs;// 找回密码
	private ImageButton popupWindow;// 登录下拉框
	/**
	 * Read from the text fields in login() and reused later by loginHttp and its response
	 * callback.
	 */
	public String userName = null;
	private String passWord = null;
	private ArrayList<UserInfo> userInfos;
	/**
	 * Stays 0 until one reply has supplied server parameters, then becomes 1 so the repeated
	 * request takes the save path instead of looping.
	 */
	private int first;
	private ProgressDialog pd_delete;
	/**
	 * Recomputed on every loginHttp call. It goes into the login URL and is also stored as the SIP
	 * password by saveCreatedAccount.
	 */
	private String md5_pwd;
	private UserService service;
	private LoginAdapter adapter;
	private RelativeLayout linear1;// 登录界面的下拉框
	private ListView listView;
	/**
	 * Index picked in the delete dialog. Choice 0 also removes the account's local directory in
	 * DelUserInfoAsyncTask.
	 */
	private int deleteId = 0;
	/**
	 * Non-null only while the drop-down is showing. closePop resets it to null so the next button
	 * press builds a new window.
	 */
	private PopupWindow pop;
	private ImageView rightImage1;// 清除账号图标
	private ImageView rightImage2;// 清除密码图标
	private LinearLayout hideKeyboard;// 空间焦点
	private LinearLayout linear_remembers;// 记住密码下的linearLayout
	private ImageView mcheckbox; // 记住密码的图片
	private SharedPreferences mPref;
	public SharedPreferences.Editor editor;
	private AlertDialog.Builder builder;
	/**
	 * On the password field, Enter hides the keyboard and returns true, which marks the key as
	 * consumed. Any other key returns false and is handled normally.
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				Mytool.hideKeyboard(LoginActivity.this);
				handled=true;
				break;
			}
			return handled;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login1);
		ctx = this;
		// Reset here so the server-parameter round runs at most once per activity instance.
		first = 0;
		init(); // 初始化控件的状态
	}

	@Override
	protected void onResume() {
		super.onResume();
		service = new UserService(ctx);
		// Reloaded each time the screen resumes so the drop-down reflects the database. The
		// adapter reads this field directly, so it sees the new list.
		userInfos = getUserInfos();
	}

	/**
	 * Opens the database, queries, and closes it again. The service field is left pointing at this
	 * instance, and later calls such as saveuserInfo and the delete task use it.
	 */
	private ArrayList<UserInfo> getUserInfos() {
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		service = new UserService(ctx);
		service.open();
		users = service.queryUsers();
		service.closeDB();
		return users;

	}

	/**
	 * 保存用户信息
	 * 
	 * @param userName
	 * @param passWord
	 */
	private void saveuserInfo(String userName, String passWord, String email,
			String token) {
		System.out.println("userName: " + userName + " email: " + email);
		// Looks up any existing record for the name before deciding between update and insert.
		UserInfo userInfo = service.selUserinfo(userName);
		boolean checkStatus = userPres.getBoolean("checkStatus");
		userPres.putString("userName", userName);
		userPres.putString("passWord", passWord);
		userPres.putString("email", email);
		userPres.putString("token", token);
		// the camera list asks each camera for a picture once after a login
		userPres.putBoolean("isLogin", true);
		// With remember-password on, the record keeps the plain password, and new rows get isCheck
		// "0". With it off, the stored password is blanked and new rows get "1". The adapter's row
		// click turns "0" back into a checked box and "1" into an unchecked one.
		if (checkStatus) {

			if (userInfo != null) {
				userInfo.setUserpassword(passWord);
				service.update(userInfo);
			} else {
				UserInfo newUserInfo = new UserInfo(null, userName, passWord, "0",
						email, token);
				service.insert(newUserInfo);
			}
		} else {
			if (userInfo != null) {
				userInfo.setUserpassword("");
				boolean bo = service.update(userInfo);
				System.out.println(" login update User bo:" + bo);
			} else {
				UserInfo newUserInfo = new UserInfo(null, userName, "", "1",
						email, token);
				service.insert(newUserInfo);
			}
		}
		service.closeDB();
	}

	// 退出操作
	@SuppressLint("NewApi")
    private void exitYkzn(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packname = context.getPackageName();
		manager.killBackgroundProcesses(packname);
		System.exit(0);
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		hideKeyboard = (LinearLayout) findViewById(R.id.hideKeyboard);
		linear1 = (RelativeLayout) findViewById(R.id.linear1);
		username = (EditText) findViewById(R.id.edit_username);
		password = (EditText) findViewById(R.id.edit_password);
		btnLogin = (Button) findViewById(R.id.btn_login);
		forgetPs = (TextView) findViewById(R.id.findpasw);
		popupWindow = (ImageButton) findViewById(R.id.popupwindow);
		linear_remembers = (LinearLayout) findViewById(R.id.linear_remembers);
		mcheckbox = (ImageView) findViewById(R.id.checkBox_remembers);
		btnLogin.setOnClickListener(this);
		hideKeyboard.setOnClickListener(this);
		forgetPs.setOnClickListener(this);
		popupWindow.setOnClickListener(this);
		linear_remembers.setOnClickListener(this);
		mcheckbox.setOnClickListener(this);
		username.setOnFocusChangeListener(this);
		password.setOnFocusChangeListener(this);
		password.setOnKeyListener(keyListener);// 回车键收起软键盘
		rightImage1 = (ImageView) findViewById(R.id.rightImage1);
		rightImage2 = (ImageView) findViewById(R.id.rightImage2);
		userPres = new UserPreference(ctx);
		rennemexPres = new RennemexPreference(ctx);
		// The checkbox image follows the stored checkStatus flag.
		boolean checkStatus = userPres.getBoolean("checkStatus");
		if (checkStatus) {
			mcheckbox
					.setBackgroundResource(R.drawable.landing_interface_check_box_sl);
		} else {
			mcheckbox
					.setBackgroundResource(R.drawable.landing_interface_check_box);
		}
		// Intent extras take priority when both are non-empty. If either is empty, initUserInfo
		// fills the fields instead. If an extra is missing, getStringExtra returns null, equals
		// throws, and the catch falls back to the same path.
		try {
			Intent intent = getIntent();
			String givenName = intent.getStringExtra("username");
			String givenPassword = intent.getStringExtra("password");
			if (givenName.equals("") || givenPassword.equals("")) {
				initUserInfo(checkStatus);
			} else {
				username.setText(givenName);
				password.setText(givenPassword);
			}
		} catch (Exception e) {
			initUserInfo(checkStatus);
		}
	}

	/**
	 * The account name is always restored from userPres. The password is restored only when
	 * checkStatus is true and the trimmed stored value is not empty.
	 */
	private void initUserInfo(boolean checkStatus) {
		String tempName = userPres.getString("userName", "").trim();
		username.setText(tempName);
		if (checkStatus) {
			String tempps = userPres.getString("passWord", "").trim();
			if (tempps != "" || !tempps.equals("")) {
				password.setText(tempps + "");
			}

		}
	}

	/**
	 * Checks run in this order: network, non-empty name, name pattern, non-empty password. Only
	 * when all pass does it show the progress dialog and call loginHttp.
	 */
	private void login() {
		boolean bo = NetConnectionUtils.isNetworkConnected(ctx);
		if (!bo) {
			Helper.showToast(ctx, getString(R.string.internet_error));
		} else {
			userName = username.getText().toString();
			passWord = password.getText().toString();
			if (userName.equals("")) {
				Helper.showToast(ctx, getString(R.string.input_account_number));
			} else {
				// 账号匹配
				Pattern pat = Pattern
						.compile("^[a-zA-Z][a-zA-Z0-9_]{2,15}$");
				// The name must start with a letter and be followed by 2 to 15 letters, digits or
				// underscores, for 3 to 16 characters in total. For example "ab1" passes, while
				// "ab" (too short) and "1abc" (leading digit) fail.
				Matcher mat = pat.matcher(userName);
				boolean userMatches = mat.matches();
				if (!userMatches) {
					Helper.showToast(ctx,
							getString(R.string.username_format_error));
				} else {
					if (passWord.equals("")) {
						Helper.showToast(ctx,
								getString(R.string.input_password));
					} else {
						MyViewHelp.startProgressDialog(ctx,
								getString(R.string.onlogining));
						loginHttp();
					}
				}
			}
		}
	}

	/**
	 * Builds the URL from the name and the hashed password through UrlManager. The result arrives
	 * asynchronously in the handler callbacks below.
	 */
	private void loginHttp() {
		md5_pwd = Mytool.getMD5(passWord);
		Helper.showLog(TAG, " loginHttp");
		String url = UrlManager.getLoginUrl(userName, md5_pwd, ctx);
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				System.out.println(" onSuccess ");
				NetData data = JsonParse.getNetData(content);
				Helper.showLog(TAG, " data.toString(): " + data.toString());
				String net_code = data.getCodeid();
				if (net_code.equals(Const.NETDATA_SUCCESS)) {
					System.out.println(data); 
					String servParamStr = data.getServParam();
					// Finishes the login when the reply has no server parameters, or when this is
					// the repeated request (first != 0).
					if (servParamStr.equals("") || first != 0) {
						// Order matters: SIP settings and the user record are written before the
						// progress dialog closes and the next activity starts.
						saveCreatedAccount(userName, md5_pwd);
						String email = data.getuEmail();
						saveuserInfo(userName, passWord, email,
								data.getToken());
						MyViewHelp.stopProgressDialog();
						Intent intent = new Intent(ctx, LinphoneLauncherActivity.class);
						startActivity(intent);
					} else {
						// 首次登录先保存服务器参数，再重新登录
						ServParam servParam = JsonParse
								.getServParam(servParamStr);
						String webIp = servParam.getWebIp();
						String sipIp = servParam.getSipIp();
						String stunIp = servParam.getStunIp();
						String sipPort = servParam.getSipPort();
						String sipSSLPort = servParam.getSipSSLPort();
						String webHttpsPort = servParam.getWebHttpsPort();
						webIp = "https://" + webIp + ":" + webHttpsPort + "/brivaro/";
						rennemexPres.putString("httpsWebIp", webIp);
						rennemexPres.putString("SipIp", sipIp);
						rennemexPres.putString("StunIp", stunIp);
						rennemexPres.putString("SipPort", sipPort);
						rennemexPres.putString("SipSSLPort", sipSSLPort);
						rennemexPres.putString("WebHttpsPort", webHttpsPort);
						// Setting first before the recursive call makes the second reply take the
						// save branch even if it carries parameters again. The progress dialog
						// stays up across both requests.
						first = 1;
						loginHttp();
					}
				} else if (net_code.equals("E_NOTEXIST_USERNAME")) {
					MyViewHelp.stopProgressDialog();
					Helper.showToast(ctx,
							getString(R.string.log_user_not_exits));
				} else if (net_code.equals("E_MISS_USERPWD")) {
					MyViewHelp.stopProgressDialog();
					Helper.showToast(ctx,
							getString(R.string.log_login_password_isempty));
				} else if (net_code.equals("E_WRONG_USERPWD")) {
					MyViewHelp.stopProgressDialog();
					Helper.showToast(ctx,
							getString(R.string.log_passwd_error));
				} else if (net_code.equals("E_UNKNOWN_ERROR")) {
					MyViewHelp.stopProgressDialog();
					Helper.showToast(ctx, getString(R.string.all_exception));
				} else if (net_code.equals("E_TOOMANY_LOGIN")) {
					MyViewHelp.stopProgressDialog();
					new AlertDialog.Builder(ctx)
							.setMessage(
									getString(R.string.log_too_many_times))
							.setPositiveButton(getString(R.string.ok), null)
							.show();
				} else {
					MyViewHelp.stopProgressDialog();
					Helper.showToast(ctx, getString(R.string.login_timeout));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				System.out.println(" onFailure content ");
				MyViewHelp.stopProgressDialog();
				Helper.showToast(ctx, getString(R.string.login_timeout));
			}

		});

	}

	/**
	 * Writes the SIP account into the default SharedPreferences under keys taken from string
	 * resources. As called from loginHttp, the password argument is the hashed value. The domain
	 * is the server-supplied SipIp, or the stored default_SipIp when none was saved.
	 */
	public void saveCreatedAccount(String username, String password) {
		String sipIpStr = rennemexPres.getString("default_SipIp");
		String sipIp = rennemexPres.getString("SipIp", sipIpStr);
		writePreference(R.string.pref_username_key, username);
		writePreference(R.string.pref_passwd_key, password);
		writePreference(R.string.pref_domain_key, sipIp);
		Helper.showLog(TAG, " saveCreatedAccount");
		if (getResources().getBoolean(R.bool.disable_all_security_features_for_markets)) {
			// Force UDP when dealing with markets
			String sipPort = rennemexPres.getString("SipPort", getString(R.string.default_sipport));
			writePreference(R.string.pref_proxy_key, sipIp + ":"+ sipPort);
			Helper.showLog(TAG, "[ho] saveCreatedAccount sipIp: " + sipIp + ":"+ sipPort);
			writePreference(R.string.pref_transport_key,getString(R.string.pref_transport_udp_key));
		} else {
			String sipSSLPort = rennemexPres.getString("SipSSLPort",getString(R.string.default_sipsslport));
			writePreference(R.string.pref_proxy_key, sipIp + ":"+ sipSSLPort);
			Helper.showLog(TAG, "[ho] saveCreatedAccount sipIp: " + sipIp + ":"+ sipSSLPort);
			writePreference(R.string.pref_transport_key,getString(R.string.pref_transport_tls_key));
		}
		writePreference(R.string.pref_expire_key, "604800");
		// Turns the outbound proxy off, sets the STUN server from StunIp (or its default
		// resource), and turns ICE on.
		writePreference(R.string.pref_enable_outbound_proxy_key, false);
		String stunIpStr = rennemexPres.getString("StunIp",getString(R.string.default_stunip));
		Helper.showLog(TAG, "[ho] saveCreatedAccountstunIpStr: " + stunIpStr);
		writePreference(R.string.pref_stun_server_key, stunIpStr);
		writePreference(R.string.pref_ice_enable_key, true);
	}

	/**
	 * Each call opens its own editor and commits synchronously, so every key is written before the
	 * next line runs.
	 */
	private void writePreference(int key, String value) {
		mPref.edit().putString(getString(key), value).commit();
	}

	private void writePreference(int key, boolean value) {
		mPref.edit().putBoolean(getString(key), value).commit();
	}

	/**
	 * 登录界面单击事件
	 */
	@Override
	public void onClick(View v) {
		// Register and find-password both check the network first and then open a page from
		// Sysconfig through Mytool.openActionView. The remember row and the checkbox image share
		// one toggle.
		switch (v.getId()) {
		// 注册
		case R.id.title_btn_right:
			boolean bo1 = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo1) {
				Helper.showToast(ctx, getString(R.string.internet_error));
			} else {
				String register = Sysconfig.getRegisterHtml(ctx);
				String titleName = getString(R.string.register);
				Mytool.openActionView(register, ctx, titleName);
			}
			break;
		case R.id.hideKeyboard:
			Mytool.hideKeyboard(this);
			break;
		case R.id.linear_remembers:
			rememberPwd();
			break;
		case R.id.checkBox_remembers:
			rememberPwd();
			break;
		// 找回密码
		case R.id.findpasw:
			boolean bo2 = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo2) {
				Helper.showToast(ctx, getString(R.string.internet_error));
			} else {
				String findPwd = Sysconfig.getFindPwdHtml(ctx);
				String forgetPassWord = getString(R.string.forget_passWord);
				Mytool.openActionView(findPwd, ctx, forgetPassWord);
			}
			break;
		case R.id.btn_login:
			login();
			break;
		// 账号下拉列表
		case R.id.popupwindow:
			// Toggles the drop-down. The adapter and ListView are created once and reused, while a
			// new PopupWindow sized to linear1's width is built on each open and shown 7 pixels
			// below it.
			if (pop == null) {
				if (adapter == null) {
					adapter = new LoginAdapter();
					listView = new ListView(ctx);
					listView.setDividerHeight(-4);
					listView.setAdapter(adapter);
					pop = new PopupWindow(listView, linear1.getWidth(),
							ViewGroup.LayoutParams.WRAP_CONTENT);
					pop.showAsDropDown(linear1, 0, 7);

				} else {
					adapter.notifyDataSetChanged();
					pop = new PopupWindow(listView, linear1.getWidth(),
							ViewGroup.LayoutParams.WRAP_CONTENT);
					pop.showAsDropDown(linear1, 0, 7);
				}
			} else {
				closePop();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Flips the stored checkStatus flag and swaps the checkbox image. saveuserInfo reads the flag
	 * on the next successful login.
	 */
	private void rememberPwd() {
		boolean checkStatus = userPres.getBoolean("checkStatus");
		if (checkStatus) {
			userPres.putBoolean("checkStatus", false);
			mcheckbox
					.setBackgroundResource(R.drawable.landing_interface_check_box);
		} else {
			userPres.putBoolean("checkStatus", true);
			mcheckbox
					.setBackgroundResource(R.drawable.landing_interface_check_box_sl);
		}
	}

	@Override
	public void onBackPressed() {
		exitYkzn(ctx);
	}

	/**
	 * Every method reads the outer userInfos field at call time, so the rows follow whatever list
	 * onResume or the delete task left there.
	 */
	class LoginAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public LoginAdapter() {
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return userInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return userInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Holder holder;
			// Reuses recycled row views through the Holder stored as the view's tag, so the views
			// are looked up only once per inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.popup, null);
				holder = new Holder();
				holder.view = (TextView) convertView
						.findViewById(R.id.tv_popupUserName);
				holder.button = (ImageView) convertView
						.findViewById(R.id.tv_popupDelete);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (holder != null) {
				final UserInfo info = userInfos.get(position);
				holder.view.setText(info.getUserAccount());
				// Fills both fields from the stored record; the password is empty when it was not
				// remembered. Then it sets checkStatus from isCheck: "0" means checked, "1" means
				// unchecked, and any other value leaves the flag as it is.
				holder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						username.setText(info.getUserAccount());
						password.setText(info.getUserpassword());
						if (info.getIsCheck().equals("0")) {
							userPres.putBoolean("checkStatus", true);
							mcheckbox
									.setBackgroundResource(R.drawable.landing_interface_check_box_sl);
						} else if (info.getIsCheck().equals("1")) {
							userPres.putBoolean("checkStatus", false);
							mcheckbox
									.setBackgroundResource(R.drawable.landing_interface_check_box);
						}
						closePop();
					}
				});
				// The position is captured when the row is bound and is passed on to the delete
				// dialog and task.
				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						delUserInfoDialog(position);
					}

				});
			}
			return convertView;
		}
	}

	/**
	 * Caches the name text and delete icon of one drop-down row.
	 */
	class Holder {

		TextView view;
		ImageView button;

		void setId(int position) {
			view.setId(position);
			button.setId(position);

		}
	}

	/**
	 * Does nothing when no pop-up is showing.
	 */
	private void closePop() {
		if (pop != null) {
			pop.dismiss();
			pop = null;
		}
	}

	/**
	 * Closes the database of the most recent UserService instance, if one was created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (service != null) {
			service.closeDB();
		}
	}

	/**
	 * A clear icon appears only when its field gains focus with text already in it, and it hides
	 * again when focus leaves. Focusing the account field also closes the drop-down. The account
	 * icon clears both fields, while the password icon clears only the password.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		// 账号
		case R.id.edit_username:
			if (hasFocus) {
				closePop();
				if (!username.getText().toString().equals("")) {
					rightImage1.setVisibility(ImageView.VISIBLE);
					rightImage1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							username.setText("");
							password.setText("");
							rightImage1.setVisibility(ImageView.INVISIBLE);
						}
					});
				}
			} else {
				rightImage1.setVisibility(ImageView.INVISIBLE);
			}
			break;
		// 密码
		case R.id.edit_password:
			if (hasFocus) {
				if (!password.getText().toString().equals("")) {
					rightImage2.setVisibility(ImageView.VISIBLE);
					rightImage2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							password.setText("");
							rightImage2.setVisibility(ImageView.INVISIBLE);
						}
					});
				}
			} else {
				rightImage2.setVisibility(ImageView.INVISIBLE);
			}
			break;
		}

	}
	
	/**
	 * Written in doInBackground and read in onPostExecute, so it carries the deleted record from
	 * the worker thread to the main thread.
	 */
	UserInfo userInfo = null;
	/**
	 * Offers the choices from R.array.user_delte_item. OK dismisses the dialog, shows a cancelable
	 * progress dialog, and starts the task with the row position. Cancel does nothing.
	 */
	private void delUserInfoDialog(final int position) {
		// each dialog starts at option 0, which it shows checked
		deleteId = 0;
		builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		builder.setSingleChoiceItems(R.array.user_delte_item, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logs the previous choice, before the new index replaces it.
						Helper.showLog(TAG, " delteAlarmDialog deleteId: "
								+ deleteId);
						deleteId = which;
					}
				});
		builder.setPositiveButton(ctx.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();

						pd_delete = new ProgressDialog(ctx);
						pd_delete.setIndeterminate(false);
						pd_delete.setMessage(getString(R.string.not_deleting_please_wait));
						pd_delete.setCancelable(true);
						pd_delete.show();
						DelUserInfoAsyncTask asyncTask = new DelUserInfoAsyncTask();
						asyncTask.execute(position);

					}
				});
		builder.setNegativeButton(ctx.getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Deletes one remembered account in the background and then updates the UI in onPostExecute.
	 */
	class DelUserInfoAsyncTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			Helper.showLog(TAG, " DelUserInfoAsyncTask doInBackground");
			int position = (Integer) params[0];
			// Reads the shared list on the worker thread. The list itself is changed later, in
			// onPostExecute.
			userInfo = userInfos.get(position);

			// 选项0：同时删除本地数据
			if (deleteId == 0) {
				String userLocalDir = getUserLocalPath(ctx,
						userInfo.getUserAccount());
				FileHelper.deleteDirectory(userLocalDir);
			}
			// Removes the user row by its id and every alarm stored under the account name,
			// opening and closing each database around its call.
			service.open();
			service.delete(userInfo.getId() + "");
			service.closeDB();
			AlarmService alarmService = new AlarmService(ctx);
			alarmService.open();
			alarmService.deleteByUserName(userInfo.getUserAccount());
			alarmService.closeDB();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// When the deleted account is the one last saved in userPres, its saved
				// credentials, flag, email and token are removed and both fields are cleared.
				if (userInfo.getUserAccount().equals(
						userPres.getString("userName"))) {
					SharedPreferences.Editor editor = userPres.getEditor();
					editor.remove("userName");
					editor.remove("passWord");
					editor.remove("checkStatus");
					editor.remove("email");
					editor.remove("token");
					editor.commit();
					username.setText("");
					password.setText("");
				}
				// the list the adapter reads changes here, on the main thread
				userInfos.remove(userInfo);
				adapter.notifyDataSetChanged();
				// Closes the drop-down so the next press rebuilds it from the shortened list.
				closePop();
				pd_delete.dismiss();
				Helper.showToast(ctx, getString(R.string.delete_success));
			} else {
				Helper.showToast(ctx, getString(R.string.delete_error));
			}

		}
	}

	/**
	 * Joins the root path, "ecam", a separator and the account name. For example, a root of
	 * "/data/files/" and account "user1" give "/data/files/ecam/user1".
	 */
	private String getUserLocalPath(Context ctx, String userName) {
		String userLocalPath = FileHelper.getRootFilePath();
		return userLocalPath + "ecam" + File.separator + userName;
	}
	
}
