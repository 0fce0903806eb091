/*
 * Signs a user in with phone number and password, and serves as the screen other login screens
 * report back to. onCreate fills the form from saved preferences, may open the third-party or
 * phone login screen based on the stored last login way, and reads an optional deep link.
 * Submitting validates the fields, then LoginTask calls AccountApi off the UI thread. On success
 * it saves the account, phone and zone, broadcasts the login and calls sendResult. The static
 * mLogActivity lets LoginThirdPartyActivity call sendResult after its own success, and
 * closeActivity clears it.
 */
package com.yh.album.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tangdou.datasdk.model.Account;
import com.yh.album.R;
import com.yh.album.app.BaseActivity;
import com.yh.album.basic.rpc.AccountApi;
import com.yh.album.basic.utils.ActivityNavigator;
import com.yh.album.basic.utils.AccountUtils;
import com.yh.album.basic.utils.AndroidUtils;
import com.yh.album.basic.utils.AnalyticsUtils;
import com.yh.album.basic.utils.LogUtils;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.basic.utils.ToastUtil;
import com.yh.album.basic.utils.UrlUtils;
import com.yh.album.task.TaskExecutor;

/**
 * 
 * @ClassName: LoginActivity
 * @Description: Activity for user sign-in
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Phone number handed in by the launching intent; when present it replaces the last-login-way
	 * redirect.
	 */
	private String phone;
	private String source;
	private EditText phoneEdit, passwordEdit;
	private TextView forgetPasswordText, submitButton, registerButton,
			otherLoginButton;
	private ImageView clearIcon;
	/**
	 * Static handle to the live instance, set in onCreate and cleared in closeActivity;
	 * LoginThirdPartyActivity uses it to call sendResult after a third-party login succeeds, so it
	 * is null once this screen has closed.
	 */
	public static LoginActivity mLogActivity;
	/**
	 * Trimmed credentials, copied here only by a successful validateInput; requestLogin reads
	 * these fields rather than its params, so validation must run before the task starts.
	 */
	private String phoneNumber;
	private String password;
	private LinearLayout countryLayout;
	private TextView countryText;
	/**
	 * Dialing code sent with the login and saved with countryName as "code#name" in the zone
	 * preference; it stays "86" unless initView reads a stored zone.
	 */
	private String countryCode = "86";
	private String countryName;
	/**
	 * Mobile number saved by the last successful login and loaded in initView; onCreate passes it
	 * to the phone login screen, which is why initView must run first.
	 */
	private String savedPhone;
	private String tag = "LoginActivity";
	private LoginWxSucceedReceiver loginReceiver;
	private TextView headerFinishText;
	private TextView headerTextButton;
	private ImageView headerBackIcon;
	private ImageView headerFinishIcon;
	private TextView titleText;
	/**
	 * Set by parseScheme only for an ACTION_VIEW deep link carrying a url parameter; it gates
	 * sendWebUrlBroadcast.
	 */
	private boolean hasWebUrl = false;
	private String webUrl = "";
	private String webParams="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		initHeader();
		initView();
		LoginActivity.mLogActivity = this;
		registerLoginReceiver();
		phone = getIntent().getStringExtra("phone");
		source = getIntent().getStringExtra("source");// 什么渠道
		// An explicit phone wins: it overwrites the saved phone that initView already put in the
		// field, and no redirect is made.
		if (!TextUtils.isEmpty(phone)) {
			phoneEdit.setText(phone);
		} else {
			// 判断上次登录方式
			String lastLoginWay = PrefsUtils.getLastLoginWay(this);
			if (!TextUtils.isEmpty(lastLoginWay)) {
				// "3" is the value LoginTask stores after a phone login; "1" and "2" are the login
				// types LoginThirdPartyActivity treats as Weixin and QQ. Any other value stays on
				// this screen.
				switch (lastLoginWay) {
				case "1":
				case "2":
					ActivityNavigator.startThirdPartyLogin(this, lastLoginWay);
					break;
				case "3":
					ActivityNavigator.startPhoneLogin(this, savedPhone);
					break;
				default:
					break;
				}
			}
		}
		// Read after any redirect has started, so the deep-link target is kept on this instance
		// for sendResult to broadcast later.
		parseScheme();
	}

	private void initHeader() {
		headerTextButton = findViewById(R.id.ll_album_back);
		headerBackIcon = findViewById(R.id.iv_header_back);
		titleText = findViewById(R.id.title);
		headerFinishText = findViewById(R.id.tv_header_finish);
		headerFinishIcon = findViewById(R.id.iv_header_finish);

		// The back slot shows a blank text button instead of the icon; tapping it closes through
		// closeActivity, so mLogActivity is cleared.
		headerTextButton.setText("");
		headerTextButton.setVisibility(View.VISIBLE);
		headerBackIcon.setVisibility(View.GONE);
		titleText.setText("登录");
		titleText.setVisibility(View.VISIBLE);
		headerTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
	}

	public void initView() {
		countryText = findViewById(R.id.tv_login_country);
		countryLayout = findViewById(R.id.ll_login_country);
		phoneEdit = findViewById(R.id.edtphone);
		passwordEdit = findViewById(R.id.edtpsd);
		forgetPasswordText = findViewById(R.id.tvforget);
		submitButton = findViewById(R.id.tvSubmit);
		registerButton = findViewById(R.id.tvRegist);
		otherLoginButton = findViewById(R.id.tvotherlogin);
		clearIcon = findViewById(R.id.iv_login_clear);

		forgetPasswordText.setOnClickListener(LoginActivity.this);
		submitButton.setOnClickListener(LoginActivity.this);
		otherLoginButton.setOnClickListener(LoginActivity.this);
		registerButton.setOnClickListener(LoginActivity.this);
		clearIcon.setOnClickListener(LoginActivity.this);
		countryLayout.setOnClickListener(LoginActivity.this);

		savedPhone = PrefsUtils.getMobileNo(getApplicationContext());

		try {
			String zoneStr = PrefsUtils.getZone(getApplicationContext());
			if (!TextUtils.isEmpty(zoneStr)) {
				// The zone is stored as "code#name", so "86#X" gives code "86" and name "X". A
				// value with no '#' sets countryCode from split[0] and then throws on split[1];
				// the catch leaves countryName null and the label unchanged.
				String[] split = zoneStr.split("#");
				countryCode = split[0];
				countryName = split[1];
				countryText.setText(countryCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(savedPhone)) {
			phoneEdit.setText(savedPhone);
		}

		// Shows the clear icon only when the field starts non-empty; the watcher below keeps it in
		// step with later edits.
		if (phoneEdit.getText().toString().length() > 0) {
			clearIcon.setVisibility(View.VISIBLE);
		} else {
			clearIcon.setVisibility(View.GONE);
		}

		phoneEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable editable) {
				if (editable.toString().length() > 0) {
					clearIcon.setVisibility(View.VISIBLE);
				} else {
					clearIcon.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_login_clear:
			phoneEdit.setText("");
			phoneEdit.requestFocus();
			break;

		// Submit login
		case R.id.tvSubmit:
			// validateInput shows its own toast on failure; the credentials reach the task through
			// fields, not through the task argument.
			if (validateInput()) {
				TaskExecutor.executeAsync(new LoginTask(), "");
			}
			break;
		case R.id.tvRegist:
			// Only records the analytics event here.
			AnalyticsUtils.recordEvent(this, "EVENT_START_REGISTER");
			break;
		case R.id.tvotherlogin:
			ActivityNavigator.startOtherLogin(this);
			break;

		default:
			break;
		}
	}

	/**
	 * Validate phone number and password
	 * 
	 * @return boolean
	 */
	private boolean validateInput() {
		// Checks run in order and stop at the first failure: phone format first, then a non-blank
		// password. Both values are trimmed, so a password of only spaces counts as empty. The
		// fields are updated only when both checks pass.
		boolean valid = true;
		String phoneStr = phoneEdit.getText().toString().trim();
		String passwordStr = passwordEdit.getText().toString().trim();

		if (!UrlUtils.isValidPhone(phoneStr)) {
			valid = false;
			ToastUtil.getInstance().showToastSafe(LoginActivity.this,
					"请输入正确的手机号码");
			phoneEdit.requestFocus();
			return valid;
		} else if (TextUtils.isEmpty(passwordStr)) {
			valid = false;
			ToastUtil.getInstance().showToastSafe(LoginActivity.this, "请输入密码");
			return valid;
		}

		phoneNumber = phoneStr;
		password = passwordStr;

		return valid;
	}

	/**
	 * Shared exit after any successful login: it broadcasts a remembered deep-link URL if one was
	 * set, returns RESULT_OK to the caller, and closes, which also clears mLogActivity.
	 */
	public void sendResult() {
		sendWebUrlBroadcast();
		setResult(RESULT_OK, new Intent());
		closeActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only request code 233 with RESULT_OK completes the login; other codes and canceled
		// results are ignored.
		if (requestCode == 233) {
			if (resultCode != RESULT_OK) {
				return;
			}
			sendResult();
		}

	}

	/**
	 * Runs the network login off the UI thread. The outcome travels from doInBackground to
	 * onPostExecute through the returned Account and the exception field, and AsyncTask makes both
	 * visible on the UI thread.
	 */
	class LoginTask extends AsyncTask<String, Void, Account> {

		Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Account doInBackground(String... params) {
			return requestLogin(params);
		}

		@Override
		protected void onPostExecute(Account user) {
			handleLoginResult(user);
		}

		@SuppressLint("NewApi")
		@Override
		protected void onCancelled(Account result) {
			handleLoginCancelled(result);
		}

		@SuppressLint("NewApi")
		protected void handleLoginCancelled(Account result) {
			super.onCancelled(result);
		}

		protected void handleLoginResult(Account account) {
			super.onPostExecute(account);

			// There are three outcomes. An exception shows a toast built by
			// getErrorMessageWithCode. A non-null account completes the login. A null account with
			// no exception does nothing.
			if (exception == null) {
				if (account != null) {
					// save login way
					PrefsUtils.setLastLoginWay(LoginActivity.this, "3");
					PrefsUtils.setLastLoginUserId(LoginActivity.this,
							account.id);

					ToastUtil.getInstance().showToastSafe(LoginActivity.this,
							"登录成功");
					AccountUtils.saveAccount(account);
					PrefsUtils.setMobileNo(getApplicationContext(),
							account.mobile);
					// Stored as "code#name" so initView can split it back on the next visit.
					PrefsUtils.setZone(getApplicationContext(), countryCode
							+ "#" + countryName);

					// Three broadcasts announce the change; this screen tags its login with
					// login_type "1". Hiding the keyboard comes before sendResult closes the
					// screen.
					Intent intent = new Intent("com.yh.album.logoutorlogin");
					sendBroadcast(intent);
					Intent intent1 = new Intent("com.yh.album.refreshhome");
					sendBroadcast(intent1);
					Intent intent2 = new Intent("com.yh.album.login");
					intent2.putExtra("login_type", "1");
					sendBroadcast(intent2);
					AndroidUtils.hideKeyboard(LoginActivity.this);
					sendResult();
				}
			} else {
				ToastUtil.getInstance().showToastSafe(
						LoginActivity.this,
						AndroidUtils.getErrorMessageWithCode(
								LoginActivity.this, exception,
								R.string.home_select_failed));
			}
		}

		/**
		 * Catches every exception so it can be reported on the UI thread instead of ending the
		 * worker; account stays null in that case.
		 */
		protected Account requestLogin(String... params) {
			Account account = null;
			try {
				account = AccountApi.getInstance(LoginActivity.this)
						.fetchAccount("3", "login",
								"", phoneNumber, password, "", countryCode, "");
			} catch (Exception e) {
				e.printStackTrace();
				exception = e;
			}
			return account;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerLoginReceiver in onCreate so the receiver does not outlive the
		// activity.
		unregisterLoginReceiver();
		closeActivity();
	}

	/**
	 * back callback
	 */
	@Override
	public void onBackPressed() {
		closeActivity();
		super.onBackPressed();
	}

	private void closeActivity() {
		// Clearing the static handle keeps LoginThirdPartyActivity from calling sendResult on a
		// closed screen.
		if (this.mLogActivity != null) {
			this.mLogActivity = null;
		}
		finish();
	}

	private void registerLoginReceiver() {
		loginReceiver = new LoginWxSucceedReceiver();
		// Listens for the Weixin-success action, the same action LoginThirdPartyActivity registers
		// for.
		IntentFilter intentFilter = new IntentFilter(
				"com.yh.album.action.ACTION_LOGIN_WX_SUCCEED");
		registerReceiver(loginReceiver, intentFilter);
	}

	private void unregisterLoginReceiver() {
		unregisterReceiver(loginReceiver);
	}

	class LoginWxSucceedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			onActivityResult(0, 0, intent);
		}

	}

	private void parseScheme() {
		Intent i = getIntent();
		String scheme = i.getScheme();
		String yhscheme = getResources().getString(R.string.yhscheme);
		// A deep link counts only when its scheme equals the yhscheme string resource and it has a
		// non-empty url query parameter; params may be null.
		if (!TextUtils.isEmpty(scheme) && scheme.equals(yhscheme)) {
			Uri uri = i.getData();
			if (uri != null) {
				// 解析uri参数
				String url = uri.getQueryParameter("url");
				String params = uri.getQueryParameter("params");
				LogUtils.logDebug(tag, "pareScheme: url--" + url + "--params--" + params);
				if (!TextUtils.isEmpty(url)) {					
					webUrl = url;
					webParams = params;
					// webUrl is stored for any matching intent, but only an ACTION_VIEW launch
					// arms the broadcast.
					if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
						hasWebUrl = true;
					}
				}
			}
		}
	}
	/**
	 * 发送H5地址广播
	 */
	private void sendWebUrlBroadcast() {
		// Sends the deep-link target as the EXTRA_WEBVIEW_URL and EXTRA_WEBVIEW_PARAMS extras,
		// once, from sendResult.
		if (hasWebUrl) {
			Intent intent = new Intent("com.yh.album.login.h5");
			intent.putExtra("EXTRA_WEBVIEW_URL", webUrl);
			intent.putExtra("EXTRA_WEBVIEW_PARAMS", webParams);
			sendBroadcast(intent);
		}
	}
	
}
