/*
 * Wraps the WeChat open SDK to share web pages and mini programs, launch mini programs and sign
 * in. One static IWXAPI, created by initWxApi on demand or at construction, is used by the static
 * entry points. Sign-in runs as a chain: loginByWeixin sends an auth request, and onActivityResult
 * passes the returned code to handleAuthCode, which starts a thread that trades it for an access
 * token. accessTokenHandler builds an Account and starts a second thread for the profile,
 * userInfoHandler adds name, avatar and union id, and finishLogin hands the account to
 * AccountLoginTask. The two handlers bring each network result back to the thread that built the
 * helper.
 */
package com.yh.album.basic.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tangdou.datasdk.model.Account;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yh.album.R;
import com.yh.album.app.DeviceInfo;
import com.yh.album.app.GlobalApplication;
import com.yh.album.task.TaskExecutor;
import com.yh.album.basic.dialog.LoadingDialog;
import com.yh.album.basic.rpc.AccountApi;
import com.yh.album.basic.rpc.RpcException;
import com.yh.album.basic.utils.BitmapUtils;
import com.yh.album.basic.utils.DateUtils;
import com.yh.album.basic.utils.LogUtils;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.basic.utils.ToastUtil;
import com.yh.album.basic.utils.UrlParamBuilder;

import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class WeixinHelper extends LoginPlatform {
    private Activity activity;
    private Context appContext;
    public static boolean isInitialized = false;

    /**
     * Shared by every instance and static method; each constructor call replaces it through
     * initWxApi.
     */
    public static IWXAPI wxApi = null;

    private static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();//外部存储路径
    /**
     * Written by handleAuthCode just before the token thread starts; that thread reads it.
     */
    public String authCode;
    // WeChat's OAuth API; the setting album.weixin.api points it elsewhere (the backend stand-in in tests)
    private String weixinApiHost = System.getProperty("album.weixin.api", "https://api.weixin.qq.com");
    private String accessTokenUrl = weixinApiHost + "/sns/oauth2/access_token?";

    // 小程序类型，值 0：正式版；1：开发版；2：体验版
    public static int miniProgramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;

    /**
     * Runs off the main thread, since it makes a blocking request with the app id, secret and auth
     * code. The result or a failure is always passed on to accessTokenHandler.
     */
    Runnable accessTokenRunnable = new Runnable() {

        public void run() {
            try {
                UrlParamBuilder builder = new UrlParamBuilder();
                builder.append("appid", activity.getResources().getString(R.string.WEIXIN_APP_ID));
                builder.append("secret", activity.getResources().getString(R.string.WEIXIN_APP_SECRET));
                builder.append("grant_type", "authorization_code");
                builder.append("code", authCode);
                String result = AccountApi.getInstance(activity).sendRequestParams(accessTokenUrl,
                        builder, "GET", 15000, 30000);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("weixin", result);
                msg.setData(data);
                // Posting to the handler moves parsing, dialog and callback work off this worker
                // thread.
                accessTokenHandler.sendMessage(msg);
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                // An empty message carries no "weixin" entry, so the handler sees a null result
                // and reports a failed sign-in.
                accessTokenHandler.sendEmptyMessage(0);
            } catch (RpcException e) {
                e.printStackTrace();
                accessTokenHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the helper, which
     * is where handleMessage runs.
     */
    Handler accessTokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String result = (String) data.get("weixin");
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String accessToken = obj.optString("access_token");
                    String expiresIn = obj.optString("expires_in");
                    String openId = obj.optString("openid");

                    if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId)) {
                        Date date = new Date();
                        // expires_in is in seconds, e.g. "7200" sets the expiry to now plus
                        // 7,200,000 ms, formatted by DateUtils.
                        date.setTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);

                        // account is inherited state; userInfoRunnable and finishLogin read this
                        // object later.
                        account = new Account();
                        account.token = accessToken;
                        account.type = "1";
                        account.expireTime = DateUtils.formatDate(date);
                        account.openid = openId;
                        // Records WeChat, marked as "1", as the last login way, with the openid as
                        // the last user id.
                        PrefsUtils.setLastLoginWay(activity, "1");
                        PrefsUtils.setLastLoginUserId(activity, openId);

                        // The return skips the failure callback below; the sign-in now goes on
                        // through the profile request.
                        new Thread(userInfoRunnable).start();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // no access token: the sign-in ends as failed
            new LoginCallback(activity).onLoginResult(null);
        }
    };

    private String userInfoUrl = weixinApiHost + "/sns/userinfo?";
    /**
     * Needs account to hold the token and openid set by accessTokenHandler before this thread
     * starts.
     */
    Runnable userInfoRunnable = new Runnable() {

        public void run() {
            try {
                UrlParamBuilder builder = new UrlParamBuilder();
                builder.append("access_token", account.token);
                builder.append("openid", account.openid);
                String result = AccountApi.getInstance(activity).sendRequestParams(userInfoUrl,
                        builder, "GET", 15000, 30000);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("weixin_userinfo", result);
                msg.setData(data);
                userInfoHandler.sendMessage(msg);
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                // A network failure here still finishes the sign-in, with an account that has a
                // token but no profile fields.
                finishLogin();
            } catch (RpcException e) {
                e.printStackTrace();
                finishLogin();
            }
        }
    };

    /**
     * Fills the profile fields into the existing account. A JSON error still finishes the sign-in
     * with the fields left as they were.
     */
    Handler userInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String result = (String) data.get("weixin_userinfo");
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String nickname = obj.optString("nickname");
                    String headimgurl = obj.optString("headimgurl");
                    String unionid = obj.optString("unionid");

                    account.name = nickname;
                    account.avatar = headimgurl;
                    account.unionid = unionid;
                    finishLogin();
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishLogin();
                }
            }
        }
    };

    /**
     * The given handler goes into the inherited field, and the static API is created or replaced
     * here, so instance methods can use wxApi without a null check.
     */
    public WeixinHelper (Activity activity, Handler handler) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.handler = handler;
        initWxApi(appContext);
    }

    /**
     * The API is registered under the app id right after creation. Any failure is printed and
     * leaves wxApi as it was.
     */
    public static void initWxApi (Context context) {
        try {
            String wxAppId = context.getString(R.string.WEIXIN_APP_ID);
            wxApi = WXAPIFactory.createWXAPI(context, wxAppId, true);
            wxApi.registerApp(wxAppId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the shared API on first use so this can be called before any helper exists.
     */
    public static boolean isWxInstalled (Context context) {
        if (wxApi == null) {
            initWxApi(context);
        }
        return wxApi.isWXAppInstalled();
    }

    /**
     * 发送微信登录SDK请求
     */
    public static void sendWxLoginRequest () {
        // Needs wxApi to be set, for example by building a WeixinHelper, since there is no null
        // check here.
        SendAuth.Req req = new SendAuth.Req();
        // 应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
        req.scope = "snsapi_userinfo";
        // 用于保持请求和回调的状态，授权请求后原样带回给第三方
        req.state = "wechat_sdk_chuanbang";
        //向微信发送请求
        wxApi.sendReq(req);
    }

    /**
     * sceneType 1 sends to a one-to-one chat and any other value to the timeline. When WeChat is
     * missing, a toast is shown and nothing is sent. Every exception is caught and printed.
     */
    public static void shareWebpageToWx (Context context, String url, String title, String description, Bitmap image,
                                         int sceneType) {
        try {
            if (wxApi == null) {
                initWxApi(context);
            }
            if (!wxApi.isWXAppInstalled()) {
                ToastUtil.getInstance().showToastSafe(GlobalApplication.getAppContext(), "本机未安装微信，请安装微信后分享");
            } else {
                WXWebpageObject webpage = new WXWebpageObject(url);
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                if (!TextUtils.isEmpty(description)) {
                    msg.description = description;
                }
                msg.thumbData = BitmapUtils.compressThumb(image, 150, false);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds tags the request so each send carries its own
                // transaction value.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                if (sceneType == 1) {
                    req.scene = SendMessageToWX.Req.WXSceneSession;// 对话
                } else {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;// 朋友圈
                }
                wxApi.sendReq(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a mini program card to a chat, with url kept as the web page fallback. Unlike
     * shareWebpageToWx, exceptions are not caught here.
     */
    public static void shareMiniProgramToWx (Context context, String url, String title, String description, Bitmap image,
                                             String shareId, String userName, String path) {
        if (wxApi == null) {
            initWxApi(context);
        }
        if (!wxApi.isWXAppInstalled()) {
            ToastUtil.getInstance().showToastSafe(GlobalApplication.getAppContext(), "本机未安装微信，请安装微信后分享");
        } else {
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = url; // 兼容低版本的网页链接
            miniProgramObj.userName = userName;
            // 路径以“=”结尾时补上分享id
            if (path.endsWith("=")) {
                // e.g. a path "pages/v?id=" with shareId "42" becomes "pages/v?id=42".
                miniProgramObj.path = path + shareId;
            } else {
                miniProgramObj.path = path;
            }
            // Release builds always send the release type, and debuggable builds send the static
            // miniProgramType, which starts as the preview type.
            if (!DeviceInfo.isDebuggable) {
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
            } else {
                // 小程序类型，值 0：正式版；1：开发版；2：体验版
                LogUtils.logInfo("", "openWXMiniProgram: " + miniProgramType);
                miniProgramObj.miniprogramType = miniProgramType;// 小程序类型
            }

            WXMediaMessage msg = new WXMediaMessage();
            msg.description = description;
            msg.title = title;
            msg.mediaObject = miniProgramObj;
            msg.thumbData = BitmapUtils.compressThumb(image, 150, false);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;// 对话
            wxApi.sendReq(req);
        }
    }

    @Override
    public void loginByWeixin (boolean isRetry) {
        if (!wxApi.isWXAppInstalled()) {
            ToastUtil.getInstance().showToastSafe(GlobalApplication.getAppContext(), "本机未安装微信，请先下载安装微信");
        } else {
            sendWxLoginRequest();
        }
    }

    /**
     * Runs on whichever thread calls it, including the profile worker thread on network failure.
     * The task receives the account and a null second entry.
     */
    private void finishLogin () {
        loginType = "1";
        TaskExecutor.executeAsync(new AccountLoginTask(appContext, new LoginCallback(activity)),
                new Account[]{account, null});
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (data != null) {
            try {
                String weixinlogin = data.getStringExtra("weixinlogin");
                if (!TextUtils.isEmpty(weixinlogin)) {
                    handleAuthCode(weixinlogin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses one loading dialog across attempts, showing it again if hidden. A failure to show is
     * printed and the exchange still starts.
     */
    private void handleAuthCode (String code) {
        if (!TextUtils.isEmpty(code)) {
            try {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.create(activity);
                    loadingDialog.setMessage(activity.getResources().getString(R.string.loading));
                    loadingDialog.show();
                } else {
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.authCode = code;
            new Thread(accessTokenRunnable).start();
        }
    }

    /**
     * Uses its own API instance, unregistered and with no install check. Release builds force the
     * release type, as shareMiniProgramToWx does, and exceptions are printed.
     */
    public static void openWxMiniProgram (Activity activity, String userName, String path) {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(activity, activity.getString(R.string.WEIXIN_APP_ID));
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName; // 填小程序原始id
            req.path = path;  //拉起小程序页面的可带参路径
            if (!DeviceInfo.isDebuggable) {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            } else {
                // 小程序类型，值 0：正式版；1：开发版；2：体验版
                LogUtils.logInfo("", "openWXMiniProgram: " + miniProgramType);
                req.miniprogramType = miniProgramType;
            }
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the WeChat launcher activity by explicit component. The new-task flag lets a
     * non-activity context start it. Nothing here catches a missing app.
     */
    public static void launchWeixin (Context context) {
        Intent intent = new Intent();
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        context.startActivity(intent);
    }
}
