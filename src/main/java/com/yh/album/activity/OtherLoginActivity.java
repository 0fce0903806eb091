/*
 * Presents a screen with two sign-in routes and a close button, and turns each route's outcome
 * into broadcasts for the rest of the app. Tapping a route creates a LoginPlatform (WeixinHelper
 * or QqLogin) that is given this activity and its handler, then starts login. Results come back
 * through onActivityResult, either directly or through LoginResultReceiver, which forwards a
 * broadcast into that same method. The handler receives outcome codes, relays them to
 * GlobalApplication.LoginHandler, shows a toast, and on success notifies other screens and closes.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.yh.album.R;
import com.yh.album.app.BaseActivity;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.login.LoginPlatform;
import com.yh.album.basic.login.QqLogin;
import com.yh.album.basic.login.WeixinHelper;
import com.yh.album.basic.utils.ToastUtil;

public class OtherLoginActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout qqLoginLayout; // qq登陆
	private LinearLayout weixinLoginLayout; // 微信登陆

	private ImageView closeButton; // 取消
	private LoginResultReceiver loginResultReceiver;
	private Context appContext;
	private LoginPlatform loginPlatform;

	/**
	 * Receives login outcome codes. Both -1 and -2 show the same failure toast, 1 counts as
	 * success, and any other code is only relayed. Every code is first forwarded unchanged to
	 * GlobalApplication.LoginHandler when one is set, so that listener sees cancels and errors as
	 * well as success.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (GlobalApplication.LoginHandler != null) {
				GlobalApplication.LoginHandler.sendEmptyMessage(msg.what);
			}
			switch (msg.what) {
			case -1:
				Log.v("", "error");
				Toast.makeText(OtherLoginActivity.this, R.string.login_failed2, Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Log.v("", "cancel");
				Toast.makeText(OtherLoginActivity.this, R.string.login_failed2, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Log.v("", "finish");
				ToastUtil.getInstance().showToast("登录成功", Toast.LENGTH_SHORT);
				// On success, three broadcasts go out in this order: a login-state change, a home
				// reload, and a login event tagged login_type "2". Receivers registered for these
				// action strings depend on them staying as they are.
				Intent intent2 = new Intent("com.yh.album.logoutorlogin");
				sendBroadcast(intent2);
				// 首页重新加载数据
				Intent refreshHome = new Intent("com.yh.album.refreshhome");
				sendBroadcast(refreshHome);

				Intent intent = new Intent("com.yh.album.login");
				intent.putExtra("login_type", "2");
				sendBroadcast(intent);

				// LoginActivity.mLogActivity is a static reference that may be null, so it is
				// checked before sendResult is called. Only after that does this screen close
				// itself.
				if (null != LoginActivity.mLogActivity) {
					LoginActivity.mLogActivity.sendResult();
				}
				OtherLoginActivity.this.finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops an outside tap from closing the window, so the screen is left only through the
		// close button, back, or a finished login.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.other_login);
		appContext = getApplicationContext();
		initView();
		// The receiver registered here is unregistered in onDestroy. The two calls must stay
		// paired, because unregisterReceiver throws for a receiver that was never registered.
		registerLoginReceiver();
	}

	public void initView() {

		qqLoginLayout = findViewById(R.id.layout_login_qq);
		weixinLoginLayout = findViewById(R.id.layout_login_weixin);
		closeButton = findViewById(R.id.ivclose);

		qqLoginLayout.setOnClickListener(this);
		weixinLoginLayout.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Drops pending login messages so that none is handled after the activity is gone.
			handler.removeCallbacksAndMessages(null);
		}
		unregisterLoginReceiver();
		closeLogin();
	}

	@Override
	public void onBackPressed() {
		closeLogin();
		super.onBackPressed();
	}

	private void closeLogin() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivclose:
			OtherLoginActivity.this.finish();
			break;
		case R.id.layout_login_weixin:
			// Each tap replaces the previous platform object, so only the most recently chosen
			// route receives later onActivityResult calls.
			loginPlatform = new WeixinHelper(this, handler);
			loginPlatform.login(true);
			break;
		case R.id.layout_login_qq:
			loginPlatform = new QqLogin(this, handler, "");
			loginPlatform.login(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (loginPlatform != null) {
			loginPlatform.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void registerLoginReceiver() {
		loginResultReceiver = new LoginResultReceiver();
		// A broadcast with this action is turned into an onActivityResult call by
		// LoginResultReceiver.
		IntentFilter filter = new IntentFilter("com.yh.album.action.ACTION_LOGIN_WX_SUCCEED");
		registerReceiver(loginResultReceiver, filter);
	}

	private void unregisterLoginReceiver() {
		unregisterReceiver(loginResultReceiver);
	}

	class LoginResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Passes the broadcast intent as result data with request and result codes of 0, so
			// the platform sees this path as code 0 for both.
			onActivityResult(0, 0, intent);
		}
	}
}
