/*
 * Gates actions behind login. checkLogin runs the callback at once when an account is stored.
 * Otherwise it keeps the callback in the static pendingCallback and starts this Activity, whose
 * onCreate launches LoginActivity for a result. onActivityResult finishes, runs the pending
 * callback only for RESULT_OK on its own request code, then clears it. Only one callback can be
 * pending, so a second checkLogin before the first completes replaces it.
 */
package com.yh.album.basic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.yh.album.activity.LoginActivity;

public class LoginUtil extends Activity {

	public static final int LOGIN_EVENT_PAY_COURSE = 0x1001;
	public static final int LOGIN_EVENT_SEE_COURSE = 0x1002;
	public static final int LOGIN_EVENT_COLLECT_VIDEO = 0x1003;

	private int requestCode = 1;
	
	public interface LoginCallback {
		public void onLoggedIn();
	}

	private static LoginCallback pendingCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // start login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    public static void checkLogin(Context context, LoginCallback callback) {
        checkLogin(context, 4096, callback);
    }
	/**
	 * The id picks the prompt toast: 4096 is what the two-argument overload passes, the
	 * LOGIN_EVENT ids have their own texts, and any other id gets the generic prompt.
	 */
	public static void checkLogin(Context context, int loginActionId,LoginCallback callback) {
		if (AccountUtils.isLoggedIn()) {
			callback.onLoggedIn();
		} else {
			switch (loginActionId) {
			case 4096:
				ToastUtil.getInstance().showToastSafe(context,"请先登录，才可以关注TA哦");
				break;
			case LOGIN_EVENT_PAY_COURSE:
				ToastUtil.getInstance().showToastSafe(context,"请先登录，才可以购买哦");
				break;
			case LOGIN_EVENT_SEE_COURSE:
				ToastUtil.getInstance().showToastSafe(context,"请先登录，才可以查看哦");
				break;
			case LOGIN_EVENT_COLLECT_VIDEO:
				ToastUtil.getInstance().showToastSafe(context,"请先登录，才可以收藏视频哦");
				break;
			default:
				ToastUtil.getInstance().showToastSafe(context,"请先登录");
				break;
			}
			pendingCallback = callback;
			context.startActivity(new Intent(context, LoginUtil.class));
		}
	}

	/**
	 * Shows no toast; loggedInCallback runs only when already logged in, while callback runs only
	 * after a successful login.
	 */
	public static void checkLogin(Context context, LoginCallback loggedInCallback, LoginCallback callback) {
		if (AccountUtils.isLoggedIn()) {
			loggedInCallback.onLoggedIn();
		} else {
			pendingCallback = callback;
			context.startActivity(new Intent(context, LoginUtil.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			if (pendingCallback != null) {
				pendingCallback.onLoggedIn();
			}
		}
		// Cleared whatever the result, so a cancelled login drops the callback.
		pendingCallback = null;
	}

}
