package com.yh.album.basic.login;

import android.content.Intent;
import android.os.Handler;

import com.tangdou.datasdk.model.Account;
import com.yh.album.basic.dialog.LoadingDialog;

/**
 * Base of the third-party sign-ins; the result goes to handler.
 */
public abstract class LoginPlatform {

    protected Handler handler;
    protected Account account;
    protected String loginType;
    protected LoadingDialog loadingDialog;

    public void login(boolean isRetry) {
        throw new UnsupportedOperationException();
    }

    public void loginByWeixin(boolean isRetry) {
        throw new UnsupportedOperationException();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        throw new UnsupportedOperationException();
    }
}
