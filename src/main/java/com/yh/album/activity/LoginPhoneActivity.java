/*
 * Runs a phone-and-password login on a screen that does not close on a touch outside its window.
 * It prefills the phone from the EXTRA_PHONE_NUM extra and the dialing code from the stored zone,
 * and validates input when the login button is tapped. LoginPhoneTask then calls AccountApi off
 * the UI thread. On success it saves the account, phone and zone, broadcasts the login with
 * login_type "2", returns RESULT_OK and finishes; a failure shows a toast and keeps the screen
 * open.
 */
package com.yh.album.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.yh.album.basic.utils.AccountUtils;
import com.yh.album.basic.utils.AndroidUtils;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.basic.utils.ToastUtil;
import com.yh.album.basic.utils.UrlUtils;
import com.yh.album.task.TaskExecutor;

/**
 * 
 * @ClassName: LoginPhoneActivity
 * @Description: login page with phone number and password
 * 
 */
public class LoginPhoneActivity extends BaseActivity{
	private EditText phoneEdit, passwordEdit;
	private TextView forgetPasswordText, loginButton;
	private static final String TAG = LoginPhoneActivity.class.getSimpleName();
	private ImageView closeIcon,clearIcon;
	/**
	 * Phone passed by the launcher; it may be null, which leaves the field empty.
	 */
	private String phoneNum;
	/**
	 * Trimmed credentials set only when validateInput passes; LoginPhoneTask reads them from here,
	 * not from its arguments.
	 */
	private String phoneNumber;
	private String password;
	private LinearLayout countryLayout;
	private TextView countryText;
	/**
	 * Default dialing code, replaced by the stored zone's code when one is saved; it is sent with
	 * the login and stored with countryName as "code#name".
	 */
	private String countryCode = "86";
	private String countryName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_login_phone);
		// Requires the launching intent to carry extras; getExtras() returns null otherwise and
		// this line throws.
		phoneNum = (String) getIntent().getExtras().get("EXTRA_PHONE_NUM");
		initView();
		initListeners();
	}

	public void initView() {
		countryText = findViewById(R.id.tv_login_country);
		countryLayout = findViewById(R.id.ll_login_country);
		closeIcon=findViewById(R.id.tvClose);
		phoneEdit = findViewById(R.id.et_phone_num);
		passwordEdit = findViewById(R.id.et_phone_password);
		loginButton=findViewById(R.id.btn_phone_login);
		forgetPasswordText=findViewById(R.id.tv_forget_password);
		clearIcon=findViewById(R.id.iv_login_clear);
		

		// TextView treats null text as empty, so a missing extra just leaves the clear icon
		// hidden.
		phoneEdit.setText(phoneNum);
		if (phoneEdit.getText().toString().length() > 0) {
			clearIcon.setVisibility(View.VISIBLE);
		} else {
			clearIcon.setVisibility(View.GONE);
		}
		
		try {
			String zoneStr = PrefsUtils.getZone(getApplicationContext());
			if (!TextUtils.isEmpty(zoneStr)) {
				// Uses the same "code#name" parsing as LoginActivity: for "86#X" the code is "86".
				// A value without '#' throws on split[1] after countryCode is already set, leaving
				// countryName null and the label unchanged.
				String[] split = zoneStr.split("#");
				countryCode = split[0];
				countryName = split[1];
				countryText.setText(countryCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	private void initListeners() {
		countryLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts the task only after validation has filled phoneNumber and password.
				if(validateInput()){
					TaskExecutor.executeAsync(new LoginPhoneTask(), "");
				}
			}
		});
		
		forgetPasswordText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		clearIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				phoneEdit.setText("");
				phoneEdit.requestFocus();
			}
		});

		// Keeps the clear icon visible exactly while the field has text.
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
		
		closeIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	/**
	 * Validate phone number and password
	 * 
	 * @return boolean
	 */
	private boolean validateInput() {
		// Stops at the first failure, checking the phone before the password; trimming makes a
		// blank password count as empty.
		boolean valid = true;
		String phoneStr = phoneEdit.getText().toString().trim();
		String passwordStr = passwordEdit.getText().toString().trim();

		if (!UrlUtils.isValidPhone(phoneStr)) {
			valid = false;
			ToastUtil.getInstance().showToastSafe(activity,
					"请输入正确的手机号码");
			return valid;
		} else if (TextUtils.isEmpty(passwordStr)) {
			valid = false;
			ToastUtil.getInstance().showToastSafe(activity, "请输入密码");
			return valid;
		}

		phoneNumber = phoneStr;
		password = passwordStr;
		
		return valid;
	}

	/**
	 * Follows the same flow as LoginActivity's task: the worker thread sets exception or returns
	 * the Account, and onPostExecute reads both on the UI thread.
	 */
	class LoginPhoneTask extends AsyncTask<String, Void, Account> {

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

			// An exception shows an error toast, and a non-null account completes the login. A
			// null account without an exception leaves the screen as it is.
			if (exception == null) {
				if (account != null) {
					ToastUtil.getInstance().showToastSafe(activity,
							getString(R.string.login_success));
					// Unlike LoginActivity, this path records no last login way or user id; it
					// saves the account, phone and zone.
					AccountUtils.saveAccount(account);
					PrefsUtils.setMobileNo(getApplicationContext(),
							account.mobile);
					PrefsUtils.setZone(getApplicationContext(), countryCode
							+ "#" + countryName);

					Intent intent = new Intent("com.yh.album.logoutorlogin");
					sendBroadcast(intent);
					Intent intent1 = new Intent("com.yh.album.refreshhome");
					sendBroadcast(intent1);
					// login_type "2" tags this screen's phone login for receivers of the login
					// broadcast.
					Intent intent2 = new Intent("com.yh.album.login");
					intent2.putExtra("login_type", "2");
					sendBroadcast(intent2);
					Intent intent3=new Intent();
					// RESULT_OK goes to the caller that started this screen for a result, and the
					// screen then finishes.
					setResult(RESULT_OK, intent3);
					AndroidUtils.hideKeyboard(activity);
					finish();
				}
			} else {
				ToastUtil.getInstance()
						.showToastSafe(
								activity,
								AndroidUtils.getErrorMessageWithCode(activity,
										exception, R.string.home_select_failed));
			}
		}

		protected Account requestLogin(String... params) {
			Account account = null;
			// Any failure is kept in exception for onPostExecute, and account stays null.
			try {
				account = AccountApi
						.getInstance(activity)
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
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
