/*
 * Runs a QQ or Weixin login chosen by the EXTRA_LOGIN_TYPE extra ("2" for QQ, "1" for Weixin) and
 * turns its result into app-wide events. The login button builds the matching LoginPlatform with
 * handler as its callback. The platform reports back through handler messages, and activity
 * results or the Weixin-success broadcast are passed to the platform's onActivityResult. On a
 * success message the screen broadcasts the login, asks the open LoginActivity to finish through
 * its static mLogActivity, and closes itself.
 */
package com.yh.album.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.album.R;
import com.yh.album.app.BaseActivity;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.login.LoginPlatform;
import com.yh.album.basic.login.QqLogin;
import com.yh.album.basic.login.WeixinHelper;
import com.yh.album.basic.utils.ToastUtil;

/**
 * 
 * @ClassName: LoginThirdPartyActivity
 * @Description: login page for QQ and Weixin accounts
 * 
 */
public class LoginThirdPartyActivity extends BaseActivity {

	private static final String TAG = LoginThirdPartyActivity.class
			.getSimpleName();
	private String loginType;
	private LoginPlatform mLoginPlatform;
	private LoginThirdPartyReceiver loginReceiver;
	private ImageView thirdIcon, closeIcon;
	private TextView loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_login_thirdparty);
		// 获得登录类型
		loginType = (String) getIntent().getExtras().get("EXTRA_LOGIN_TYPE");

		initView();
		initListeners();

		registerLoginReceiver();
	}

	public void initView() {
		thirdIcon = findViewById(R.id.iv_third_icon);
		loginButton = findViewById(R.id.btn_third_login);
		
		// Any other value leaves the layout's default icon.
		if ("2".equals(loginType)) {
			thirdIcon.setImageResource(R.drawable.ic_login_qq);
		} else if ("1".equals(loginType)) {
			thirdIcon.setImageResource(R.drawable.ic_login_weixin);
		}
	}

	private void initListeners() {
		closeIcon = findViewById(R.id.tvClose);
		closeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new platform is built on each tap and replaces the previous one, so
				// onActivityResult always goes to the latest attempt.
				switch (loginType) {
				case "2":
					mLoginPlatform = new QqLogin(LoginThirdPartyActivity.this,
							handler, "");
					mLoginPlatform.login(true);
					break;
				case "1":
					// 初始化微信登录
					mLoginPlatform = new WeixinHelper(
							LoginThirdPartyActivity.this, handler);
					mLoginPlatform.login(true);
					break;

				default:
					break;
				}
			}
		});
	}

	// 第三方登录回调处理
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 将登录结果（完成、取消、错误）转发给全局登录Handler
			if (GlobalApplication.LoginHandler != null) {
				GlobalApplication.LoginHandler.sendEmptyMessage(msg.what);
			}

			switch (msg.what) {
			// -1 is an error, 1 is a completed login and -2 is a cancel; error and cancel only
			// show a toast and keep this screen open.
			case -1:
				Log.v("", "error");
				Toast.makeText(LoginThirdPartyActivity.this,
						R.string.login_failed2, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Log.v("", "finish");
				ToastUtil.getInstance().showToast("登录成功", Toast.LENGTH_SHORT);
				Intent intent = new Intent("com.yh.album.logoutorlogin");
				sendBroadcast(intent);
				Intent intent1 = new Intent("com.yh.album.refreshhome");
				sendBroadcast(intent1);
				Intent intent2 = new Intent("com.yh.album.login");
				intent2.putExtra("login_type", "2");
				sendBroadcast(intent2);
				// Closes the main login screen too, with RESULT_OK and any pending deep-link
				// broadcast; the handle is null when that screen is no longer open.
				if (LoginActivity.mLogActivity != null) {
					LoginActivity.mLogActivity.sendResult();
				}
				finish();

				break;
			case -2:
				Log.v("", "cancel");
				Toast.makeText(LoginThirdPartyActivity.this,
						R.string.login_failed2, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results that arrive before any login attempt are dropped.
		if (mLoginPlatform != null) {
			mLoginPlatform.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void registerLoginReceiver() {
		loginReceiver = new LoginThirdPartyReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"com.yh.album.action.ACTION_LOGIN_WX_SUCCEED");
		registerReceiver(loginReceiver, intentFilter);
	}

	private void unregisterLoginReceiver() {
		unregisterReceiver(loginReceiver);
	}

	class LoginThirdPartyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Feeds the Weixin-success broadcast to the platform through onActivityResult with
			// zero codes.
			onActivityResult(0, 0, intent);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued platform callbacks so none run against a destroyed activity; this pairs
		// with the receiver being unregistered next.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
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
		finish();
	}

}
