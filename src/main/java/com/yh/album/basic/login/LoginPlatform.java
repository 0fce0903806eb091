package com.yh.album.basic.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.tangdou.datasdk.model.Account;
import com.yh.album.basic.dialog.LoadingDialog;
import com.yh.album.basic.utils.AccountUtils;

/**
 * Base of the third-party sign-ins (loginType "1" WeChat, "2" QQ); the result goes to handler:
 * 1 signed in, -1 failed, -2 cancelled.
 */
public abstract class LoginPlatform {

    protected Handler handler;
    protected Account account;
    protected String loginType;
    protected LoadingDialog loadingDialog;

    public void login(boolean isRetry) {
        // Any loginType other than "2" signs in with WeChat, null included.
        if ("2".equals(loginType)) {
            loginByQq(isRetry);
        } else {
            loginByWeixin(isRetry);
        }
    }

    /**
     * Does nothing here; a subclass overrides the platform it supports.
     */
    public void loginByWeixin(boolean isRetry) {
    }

    public void loginByQq(boolean isRetry) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Completes a sign-in on the screen that started it: closes the loading dialog, saves the
     * account the server signed in and posts the result to handler.
     */
    public class LoginCallback {

        private Activity activity;

        public LoginCallback(Activity activity) {
            this.activity = activity;
        }

        public void onLoginResult(Account result) {
            // The dialog is dismissed only while its activity is not finishing, since a finishing
            // screen may already have lost its window.
            if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // A null result means the server sign-in failed, and nothing is saved then.
            if (result != null) {
                AccountUtils.saveAccount(result);
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(-1);
            }
        }
    }
}
