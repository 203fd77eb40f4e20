/*
 * Drives a login screen. It checks the typed account name and password, sends a login request, and
 * saves credentials and SIP account settings before starting LinphoneLauncherActivity. On a
 * successful reply that carries server parameters and comes before any have been stored, it stores
 * those parameters and sends the request once more. A thread started in onCreate resolves the
 * default SIP host name and stores its address, which saveCreatedAccount uses as the fallback
 * domain. onResume loads saved accounts from a local database into a drop-down list; each row
 * either fills the fields or opens a delete dialog, and DelUserInfoAsyncTask then updates the
 * shared list, the preferences and the popup.
 */
package com.rennemex.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.rennemex.utils.Navbar;
import com.rennemex.utils.NetConnectionUtils;
import com.rennemex.utils.UserPreference;
import com.rennemex.view.MyProgressDialog;
import com.brivaro.http_utils.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.LinphoneLauncherActivity;

/**
 * The activity is the click listener for every tappable view wired in initUI, and onClick
 * dispatches on the view id.
 */
public class LoginActivity_Blue extends Activity implements OnClickListener {

	private ImageButton popupWindow;
	private LoginAdapter adapter;
	private PopupWindow pop;
	private EditText username, password;
	private LinearLayout linear_register, forgetPs, linear_remembers;
	private Button btnLogin;
	private ListView listView;
	public String userName = null, passWord = null;
	private String md5_pwd;
	private UserService service;
	private ArrayList<UserInfo> userInfos;
	/**
	 * Loading dialog; null means none is showing, so createLoadingDialog and closeDialog bracket
	 * each request and the repeated login request keeps the same dialog.
	 */
	private Dialog dialog;
	private final String TAG = "LoginActivity";
	private RelativeLayout hideKeyboard;
	private Context ctx;
	private UserPreference userPres;
	private RennemexPreference rennemexPres;
	/**
	 * 0 until the server parameters of a login reply have been stored, then 1; it is reset only in
	 * onCreate, so each new activity instance stores them again.
	 */
	private int first;
	private ImageView mcheckbox;
	private SharedPreferences mPref;
	public SharedPreferences.Editor editor;
	/**
	 * Read once in initUI to pick the checkbox image; later toggles read and write the preference
	 * directly.
	 */
	private boolean checkStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main_blue);
		ctx = this;
		first = 0;
		setNavBar();
		// The DNS lookup in runnable does network I/O, so it runs on its own thread instead of the
		// main thread.
		new Thread(runnable).start();
		// initUI must run here because onResume, which follows, uses userPres and the text fields
		// that initUI creates.
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the last account name and, if remembering is on, its password every time the
		// screen comes back.
		initUserInfo(userPres.getBoolean("checkStatus"));
		service = new UserService(ctx);
		// LoginAdapter reads this field on every call, so replacing the list here takes effect at
		// the next notifyDataSetChanged or popup.
		userInfos = getUserInfos();
	}

	private void setNavBar() {
		Navbar title_bar = (Navbar) findViewById(R.id.navbar);
		title_bar.setTitle(getString(R.string.login));

		TextView rightBtn = title_bar.getRightBtn();
		rightBtn.setVisibility(View.VISIBLE);

		TextView leftBtn = title_bar.getLeftBtn();
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitYkzn(ctx);
			}
		});
	}

	@SuppressLint("NewApi")
	private void exitYkzn(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packname = context.getPackageName();
		manager.killBackgroundProcesses(packname);
		System.exit(0);
	}

	private void initUI() {

		// Default shared preferences hold the SIP account keys that writePreference stores after
		// login.
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		hideKeyboard = (RelativeLayout) findViewById(R.id.hideKeyboard);
		hideKeyboard.setOnClickListener(this);

		username = (EditText) findViewById(R.id.ed_userName);
		password = (EditText) findViewById(R.id.ed_passWord);
		password.setOnKeyListener(keyListener);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		popupWindow = (ImageButton) findViewById(R.id.popupwindow);
		popupWindow.setOnClickListener(this);
		linear_register = (LinearLayout) findViewById(R.id.linear_register);
		linear_register.setOnClickListener(this);
		forgetPs = (LinearLayout) findViewById(R.id.linear_forget_password);
		forgetPs.setOnClickListener(this);

		linear_remembers = (LinearLayout) findViewById(R.id.linear_remembers);
		linear_remembers.setOnClickListener(this);
		mcheckbox = (ImageView) findViewById(R.id.checkBox_remembers);

		userPres = new UserPreference(ctx);
		rennemexPres = new RennemexPreference(ctx);

		checkStatus = userPres.getBoolean("checkStatus");
		if (checkStatus) {
			mcheckbox.setBackgroundResource(R.drawable.landing_interface_check_box_sl);
		} else {
			mcheckbox.setBackgroundResource(R.drawable.landing_interface_check_box);
		}
	}

	/**
	 * 初始化用户信息
	 */
	private void initUserInfo(boolean checkStatus) {
		// The account name is always filled. The password is filled only when remembering is on
		// and a non-empty one is stored; if the stored one is empty, the field keeps its current
		// text.
		String tempName = userPres.getString("userName", "");
		username.setText(tempName);
		if (checkStatus) {
			String tempps = userPres.getString("passWord", "");
			if (tempps != null && !tempps.equals("")) {
				password.setText(tempps);
			}
		} else {
			password.setText("");
		}

	}

	/**
	 * 首先校验输入信息是否合法,进行登录
	 */
	private void login() {
		// The checks run in order (network, empty name, name format, empty password), and the
		// first failure shows one toast and stops.
		boolean bo = NetConnectionUtils.isNetworkConnected(ctx);
		if (!bo) {
			Helper.showToast(ctx, getString(R.string.internet_error));
		} else {
			userName = username.getText().toString();
			passWord = password.getText().toString();
			if (userName.equals("")) {
				Helper.showToast(ctx, getString(R.string.input_account_number));
			} else {
				// The name must start with a letter, followed by 2 to 15 letters, digits or
				// underscores, so 3 to 16 characters in all; "ab1" passes, while "ab" and "1abc"
				// fail.
				Pattern pat = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{2,15}$");
				Matcher mat = pat.matcher(userName);
				boolean userMatches = mat.matches();

				if (!userMatches) {
					Helper.showToast(ctx, getString(R.string.username_format_error));
				} else {
					if (passWord.equals("")) {
						Helper.showToast(ctx, getString(R.string.input_password));
					} else {
						loginHttp();
					}
				}
			}
		}
	}

	OnKeyListener keyListener = new OnKeyListener() {
		// Enter on the password field only hides the keyboard and consumes the key; it does not
		// submit the login.
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				Mytool.hideKeyboard(LoginActivity_Blue.this);
				handled = true;
			}
			return handled;
		}

	};

	private Dialog createLoadingDialog() {
		// A dialog is created and shown only when none exists, so the second loginHttp call made
		// from onSuccess does not stack a second dialog.
		if (dialog == null) {
			dialog = MyProgressDialog.createLoadingDialog(ctx);
			dialog.show();
		}
		return dialog;
	}

	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void loginHttp() {
		// The request carries the MD5 digest of the typed password, while the plain text stays in
		// passWord for saveuserInfo.
		md5_pwd = Mytool.getMD5(passWord);
		String url = UrlManager.getLoginUrl(userName, md5_pwd, ctx);
		createLoadingDialog();
		CloudHttpClient.get(url, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				NetData data = JsonParse.getNetData(content);
				String net_code = data.getCodeid();
				if (net_code.equals(Const.NETDATA_SUCCESS)) {
					String servParamStr = data.getServParam();
					// With first at 0, a non-empty parameter string is stored and loginHttp runs
					// again; on that second success first is 1, so control goes to the else branch
					// and finishes login. An empty parameter string finishes login at once.
					if (!servParamStr.equals("") && first == 0) {
						ServParam servParam = JsonParse.getServParam(servParamStr);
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

						first = 1;
						loginHttp();

					} else {
						// The SIP settings get the digest, while the user preferences and database
						// get the typed password.
						saveCreatedAccount(userName, md5_pwd);
						saveuserInfo(userName, passWord, data.getuEmail(), data.getToken());
						closeDialog();
						Intent intent = new Intent(ctx, LinphoneLauncherActivity.class);
						startActivity(intent);
						// Finishing here means Back from the launched activity does not return to
						// the login screen.
						finish();
					}
				} else {
					// Known error codes map to their own messages, and E_TOOMANY_LOGIN uses a
					// modal dialog instead of a toast. Any other code, like a transport failure,
					// is reported as a timeout.
					if (net_code.equals("E_NOTEXIST_USERNAME")) {
						closeDialog();
						Helper.showToast(ctx, getString(R.string.log_user_not_exits));
					} else if (net_code.equals("E_MISS_USERPWD")) {
						closeDialog();
						Helper.showToast(ctx, getString(R.string.log_login_password_isempty));
					} else if (net_code.equals("E_WRONG_USERPWD")) {
						closeDialog();
						Helper.showToast(ctx, getString(R.string.log_passwd_error));
					} else if (net_code.equals("E_UNKNOWN_ERROR")) {
						closeDialog();
						Helper.showToast(ctx, getString(R.string.all_exception));
					} else if (net_code.equals("E_TOOMANY_LOGIN")) {
						closeDialog();
						new AlertDialog.Builder(ctx).setMessage(getString(R.string.log_too_many_times))
								.setPositiveButton(getString(R.string.ok), null).show();
					} else {
						closeDialog();
						Helper.showToast(ctx, getString(R.string.login_timeout));
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Any transport failure closes the loading dialog; first is left as it was, so a
				// retry repeats the parameter step only if it had not finished.
				super.onFailure(error, content);
				closeDialog();
				Helper.showToast(ctx, getString(R.string.login_timeout));
			}
		});
	}

	/**
	 * The domain is the SipIp from the login reply, falling back to default_SipIp stored by
	 * runnable. A resource flag then picks UDP on SipPort or TLS on SipSSLPort, each port falling
	 * back to a default resource, and the proxy is written as domain:port.
	 */
	public void saveCreatedAccount(String username, String password) {

		// 保存用户验证信息
		String sipIpStr = rennemexPres.getString("default_SipIp");
		String sipIp = rennemexPres.getString("SipIp", sipIpStr);
		writePreference(R.string.pref_username_key, username);
		writePreference(R.string.pref_passwd_key, password);// password
		writePreference(R.string.pref_domain_key, sipIp);

		if (getResources().getBoolean(R.bool.disable_all_security_features_for_markets)) {
			String sipPort = rennemexPres.getString("SipPort", getString(R.string.default_sipport));
			writePreference(R.string.pref_proxy_key, sipIp + ":" + sipPort);
			writePreference(R.string.pref_transport_key, getString(R.string.pref_transport_udp_key));
		} else {
			String sipSSLPort = rennemexPres.getString("SipSSLPort", getString(R.string.default_sipsslport));
			writePreference(R.string.pref_proxy_key, sipIp + ":" + sipSSLPort);
			writePreference(R.string.pref_transport_key, getString(R.string.pref_transport_tls_key));
		}

		writePreference(R.string.pref_expire_key, "604800");// 一周sip重新注册
		writePreference(R.string.pref_enable_outbound_proxy_key, false);

		// 设置NAT穿透
		String stunIpStr = rennemexPres.getString("StunIp", getString(R.string.default_stunip));
		writePreference(R.string.pref_stun_server_key, stunIpStr);
		writePreference(R.string.pref_ice_enable_key, true);
	}

	private void writePreference(int key, String value) {
		// Each call commits on its own, so saveCreatedAccount writes one synchronous commit per
		// key.
		mPref.edit().putString(getString(key), value).commit();
	}

	private void writePreference(int key, boolean value) {
		mPref.edit().putBoolean(getString(key), value).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hideKeyboard:
			Mytool.hideKeyboard(this);
			closePop();
			break;
		case R.id.linear_remembers:
			closePop();
			rememberPwd();
			break;
		case R.id.btn_login:
			closePop();
			login();
			break;
		case R.id.popupwindow:
			// pop being null means the list is hidden, so each tap on the button toggles it. The
			// adapter and ListView are built once and reused, and the popup width follows the
			// account field.
			if (pop == null) {
				if (adapter == null) {
					adapter = new LoginAdapter();
					listView = new ListView(ctx);
					listView.setDividerHeight(-4);
					listView.setAdapter(adapter);
					pop = new PopupWindow(listView, username.getWidth(), LayoutParams.WRAP_CONTENT);
					pop.showAsDropDown(username, 0, 0);
				} else {
					// The list is refreshed before the popup is shown again, because userInfos may
					// have been reloaded or shortened since it was last shown.
					adapter.notifyDataSetChanged();
					pop = new PopupWindow(listView, username.getWidth(), LayoutParams.WRAP_CONTENT);
					pop.showAsDropDown(username, 0, 0);
				}
			} else {
				closePop();
			}

			break;
		case R.id.linear_register:// 注册
			closePop();
			// The register and forgot-password pages open only when a network is present; their
			// addresses come from Sysconfig.
			boolean bo1 = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo1) {
				Helper.showToast(ctx, getString(R.string.internet_error));
			} else {
				String register = Sysconfig.getRegisterHtml(ctx);
				String titleName = getString(R.string.register);
				Mytool.openActionView(register, ctx, titleName);
			}
			break;
		case R.id.linear_forget_password: // 忘记密码
			closePop();
			boolean bo2 = NetConnectionUtils.isNetworkConnected(ctx);
			if (!bo2) {
				Helper.showToast(ctx, getString(R.string.internet_error));
			} else {
				String findPwd = Sysconfig.getFindPwdHtml(ctx);
				String forgetPassWord = getString(R.string.forget_passWord);
				Mytool.openActionView(findPwd, ctx, forgetPassWord);
			}
			break;
		default:
			break;
		}
	}

	private void closePop() {
		if (pop != null) {
			pop.dismiss();
			pop = null;
		}
	}

	/**
	 * 记住密码
	 */
	private void rememberPwd() {
		// The flag toggled here decides, at the next login, whether saveuserInfo stores the
		// password, and on resume whether initUserInfo fills it.
		boolean checkStatus = userPres.getBoolean("checkStatus");
		if (checkStatus) {
			userPres.putBoolean("checkStatus", false);
			mcheckbox.setBackgroundResource(R.drawable.landing_interface_check_box);
		} else {
			userPres.putBoolean("checkStatus", true);
			mcheckbox.setBackgroundResource(R.drawable.landing_interface_check_box_sl);
		}
	}

	/**
	 * 从本地数据库中获取用户信息
	 */
	private ArrayList<UserInfo> getUserInfos() {
		ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
		// This also replaces the service field, which saveuserInfo and the delete task use later;
		// the database is opened and closed around the single query.
		service = new UserService(ctx);
		service.open();
		userInfos = service.queryUsers();
		service.closeDB();
		return userInfos;
	}

	/**
	 * 保存用户名 密码 email
	 * 
	 * @param userName
	 * @param passWord
	 * @param email
	 */
	private void saveuserInfo(String userName, String passWord, String email, String token) {
		System.out.println("userName: " + userName + " email: " + email);
		// Looking up the account by name decides between update and insert. An existing row only
		// has its password changed, while a new row gets isCheck "0" when remembering is on and
		// "1" when it is off; those are the values the list rows map back to the checkbox.
		UserInfo userInfo = service.selUserinfo(userName);
		boolean checkStatus = userPres.getBoolean("checkStatus");

		// 保存到共享参数
		userPres.putString("userName", userName);
		// The typed password is stored in preferences whatever checkStatus is, and initUserInfo
		// then reads it only when remembering is on.
		userPres.putString("passWord", passWord);
		userPres.putString("email", email);
		userPres.putString("token", token);
		// the camera list asks each camera for a picture once after a login
		userPres.putBoolean("isLogin", true);
		if (checkStatus) {
			if (userInfo != null) {
				userInfo.setUserpassword(passWord);
				service.update(userInfo);
			} else {
				UserInfo info = new UserInfo(null, userName, passWord, "0", email, token);
				service.insert(info);
			}
		} else {

			if (userInfo != null) {
				userInfo.setUserpassword("");
				boolean bo = service.update(userInfo);
				System.out.println(" login update User bo:" + bo);
			} else {
				UserInfo info = new UserInfo(null, userName, "", "1", email, token);
				service.insert(info);
			}
		}
		service.closeDB();
	}

	/**
	 * popwindow中删除按钮DialogDelete
	 */
	private void delUserInfoDialog(final int position) {
		// each dialog starts at option 0, which it shows checked
		deleteId = 0;
		builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.prompt));
		builder.setIcon(R.drawable.pop_up_icon_ask);
		// Choice 0 also deletes the account's local files, and any other choice deletes only its
		// database data; the listener records the index in deleteId.
		builder.setSingleChoiceItems(R.array.user_delte_item, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Helper.showLog(TAG, " delteAlarmDialog deleteId: " + deleteId);
				deleteId = which;
			}
		});

		builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The choice dialog closes first; a progress dialog then stays up until
				// onPostExecute dismisses it.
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

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// The resolved address is stored as default_SipIp only when the lookup succeeds;
				// an UnknownHostException leaves any earlier value in place.
				String sipDomain = getString(R.string.default_sipip);

				InetAddress addr = InetAddress.getByName(sipDomain);
				String ip = addr.getHostAddress();
				Helper.showLog("md5", " [ho] SplashActivity ip 1:" + ip);
				if (ip != null) {
					RennemexPreference rennemexPres = new RennemexPreference(LoginActivity_Blue.this);
					rennemexPres.putString("default_SipIp", ip);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Backed directly by the activity's userInfos field, which onResume fills before any tap can
	 * open the popup.
	 */
	class LoginAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public LoginAdapter() {
			mInflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return userInfos.size();
		}

		public Object getItem(int position) {
			return userInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are recycled through the Holder tag, and both listeners are set again on each
		 * bind so they capture the current position and account.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.popup, null);
				holder = new Holder();
				holder.view = (TextView) convertView.findViewById(R.id.tv_popupUserName);
				holder.button = (ImageView) convertView.findViewById(R.id.tv_popupDelete);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (holder != null) {
				final UserInfo info = userInfos.get(position);
				holder.view.setText(info.getUserAccount());
				holder.view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						username.setText(info.getUserAccount());
						password.setText(info.getUserpassword());
						// Restores the remember flag that saveuserInfo stored with the row: "0"
						// turns it on and "1" turns it off; any other value leaves it unchanged.
						if (info.getIsCheck().equals("0")) {
							userPres.putBoolean("checkStatus", true);
							mcheckbox.setBackgroundResource(R.drawable.landing_interface_check_box_sl);
						} else if (info.getIsCheck().equals("1")) {
							userPres.putBoolean("checkStatus", false);
							mcheckbox.setBackgroundResource(R.drawable.landing_interface_check_box);
						}
						closePop();
					}
				});
				holder.button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						delUserInfoDialog(position);
					}
				});
			}
			return convertView;
		}
	}

	class Holder {
		TextView view;
		ImageView button;

		void setId(int position) {
			view.setId(position);
			button.setId(position);
		}
	}

	/**
	 * Kept between delUserInfoDialog and DelUserInfoAsyncTask: deleteId holds the chosen option,
	 * and userInfo holds the account being removed.
	 */
	private AlertDialog.Builder builder;
	private ProgressDialog pd_delete;
	private int deleteId = 0;
	UserInfo userInfo = null;

	/**
	 * 删除userInfo和db数据，以及user对应的本机数据
	 * 
	 */
	class DelUserInfoAsyncTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			Helper.showLog(TAG, " DelUserInfoAsyncTask doInBackground");
			// The position is the one captured when the row's delete button was bound.
			int position = (Integer) params[0];
			userInfo = userInfos.get(position);
			if (deleteId == 0) {
				// The local directory is the file root plus "ecam", a separator and the account
				// name, as built by getUserLocalPath.
				String userLocalDir = getUserLocalPath(ctx, userInfo.getUserAccount());
				FileHelper.deleteDirectory(userLocalDir);
			}
			service.open();
			// Removes the account's database row by id, then every alarm stored under its account
			// name.
			service.delete("" + userInfo.getId());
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
				// When the deleted account is the one saved as the last login, its preference keys
				// and both fields are cleared, so initUserInfo will not bring it back.
				if (userInfo.getUserAccount().equals(userPres.getString("userName"))) {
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
				closePop();
				pd_delete.dismiss();
				Helper.showToast(ctx, getString(R.string.delete_success));
			} else {
				Helper.showToast(ctx, getString(R.string.delete_error));
			}
		}
	}

	private String getUserLocalPath(Context ctx, String userName) {
		String userLocalPath = FileHelper.getRootFilePath();
		// The account name becomes the last path element, so each account has its own directory.
		return userLocalPath + "ecam" + File.separator + userName;
	}

	@Override
	public void onBackPressed() {
		exitYkzn(ctx);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
