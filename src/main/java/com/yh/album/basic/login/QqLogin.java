/*
 * Handles QQ sign-in and QQ/Qzone sharing through one Tencent instance made in the constructor.
 * loginByQq starts QQ's login with loginListener, and the hosting activity must pass its
 * onActivityResult through so Tencent can deliver QQ's answer to that same listener. On success
 * the listener builds an account of type "2", records the last login way and user, and hands the
 * account to AccountLoginTask, whose LoginCallback posts 1 or -1 to handler. Errors post -1 and
 * cancels post -2 directly. Sharing builds a Bundle with buildQqParams or buildQzoneParams and
 * passes it to shareToQq or shareToQzone.
 */
package com.yh.album.basic.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.tangdou.datasdk.model.Account;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.utils.DateUtils;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.basic.utils.ToastUtil;
import com.yh.album.task.TaskExecutor;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * QQ sign-in and sharing over the QQ SDK. Sign-in: QQ's answer (openid, access_token,
 * expires_in) arrives as an activity result, then AccountLoginTask signs the account in to the
 * server.
 */
public class QqLogin extends LoginPlatform {

    private static final String QQ_APP_ID = "album_qq_app_id";

    private Activity activity;
    private Context appContext;
    private Tencent tencent;

    /**
     * Receives QQ's login answer, both from the login call and from onActivityResult.
     */
    private IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            JSONObject obj = (JSONObject) response;
            String accessToken = obj.optString("access_token");
            String openId = obj.optString("openid");
            // optString gives "" for a missing key, so a missing token or openid also fails here
            // with -1 and no server call.
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
                handler.sendEmptyMessage(-1);
                return;
            }
            Date date = new Date();
            // expires_in is in seconds, and optLong gives 0 when it is absent, which makes the
            // expiry now; 7776000 s becomes now + 7,776,000,000 ms, 90 days ahead.
            date.setTime(System.currentTimeMillis() + obj.optLong("expires_in") * 1000);

            account = new Account();
            account.token = accessToken;
            account.type = "2";
            account.expireTime = DateUtils.formatDate(date);
            account.openid = openId;
            // Saved before the server sign-in, so they are kept even when that sign-in fails.
            PrefsUtils.setLastLoginWay(activity, "2");
            PrefsUtils.setLastLoginUserId(activity, openId);
            TaskExecutor.executeAsync(new AccountLoginTask(appContext, new LoginCallback(activity)),
                    new Account[]{account, null});
        }

        @Override
        public void onError(UiError error) {
            handler.sendEmptyMessage(-1);
        }

        @Override
        public void onCancel() {
            handler.sendEmptyMessage(-2);
        }
    };

    private IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError error) {
        }

        @Override
        public void onCancel() {
        }
    };

    public QqLogin(Activity activity, Handler handler, String utmType) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.handler = handler;
        this.loginType = "2";
        tencent = Tencent.createInstance(QQ_APP_ID, appContext);
    }

    public static boolean isQqInstalled(Context context) {
        return Tencent.createInstance(QQ_APP_ID, context.getApplicationContext()).isQQInstalled(context);
    }

    @Override
    public void loginByQq(boolean isRetry) {
        // When QQ is missing, only a toast asking to install it is shown and nothing is posted to
        // handler.
        if (!tencent.isQQInstalled(appContext)) {
            ToastUtil.getInstance().showToastSafe(GlobalApplication.getAppContext(), "本机未安装QQ，请先下载安装QQ");
        } else {
            tencent.login(activity, "all", loginListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, loginListener never gets QQ's answer.
        Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
    }

    public Bundle buildQqParams(String title, String imageUrl, String url, String desc) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
        return params;
    }

    public void shareToQq(Bundle params) {
        tencent.shareToQQ(activity, params, shareListener);
    }

    public Bundle buildQzoneParams(String title, String imageUrl, String url, String desc) {
        Bundle params = new Bundle();
        // Qzone takes image-and-text shares with a list of image URLs; here the list holds the one
        // imageUrl.
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, desc);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);
        ArrayList<String> images = new ArrayList<String>();
        images.add(imageUrl);
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
        return params;
    }

    public void shareToQzone(Bundle params) {
        tencent.shareToQzone(activity, params, shareListener);
    }
}
