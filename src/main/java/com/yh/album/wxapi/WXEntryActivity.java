/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass each intent to IWXAPI.handleIntent,
 * which calls onReq for messages from WeChat and onResp for login, share or mini-program results.
 * A successful login is rebroadcast inside the app as an auth code, while share outcomes are
 * reported through BasicRpc under the static GlobalApplication.share_id, cleared two seconds after
 * a successful report. Extension messages open a deep-link URI or bring the app's task forward,
 * falling back to the main tab, and then the activity finishes.
 */
package com.yh.album.wxapi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yh.album.R;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.rpc.ApiConfig;
import com.yh.album.basic.rpc.BasicRpc;
import com.yh.album.basic.rpc.ResultCallback;
import com.yh.album.basic.rpc.ResultCallbackAdapter;
import com.yh.album.basic.utils.ActivityNavigator;
import com.yh.album.basic.utils.AnalyticsUtils;
import com.yh.album.basic.utils.LogUtils;
import com.yh.album.basic.utils.MapCleaner;
import com.yh.album.basic.utils.PrefsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Created in onCreate with the app id from resources; every later SDK call here relies on it
	 * being set.
	 */
	private IWXAPI api;
	// 通过appid secret code 获取Access_token
	private String accessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?";
	/**
	 * 授权作用域
	 */
	private final String scope = "snsapi_userinfo";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this,
				getResources().getString(R.string.WEIXIN_APP_ID), false);
		api.handleIntent(getIntent(), this);
	}

	public void sendAuth() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = scope;
		req.state = "wechat_sdk_sample";
		api.sendReq(req);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns the new one, then dispatches it like
		// onCreate, since a reused instance receives later callbacks here.
		setIntent(intent);
		api.handleIntent(intent, this);

	}

	@Override
	public void onReq(BaseReq req) {

		switch (req.getType()) {
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:// 微信传来的信息
		    // The casts assume the message carries a WXAppExtendObject; its extInfo string goes to
		    // handleExtMsg as a non-game message.
		    handleExtMsg(((WXAppExtendObject) ((ShowMessageFromWX.Req) req).message.mediaObject).extInfo, false);
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// 0：分享成功,-1：错误,-2：用户取消,-4：认证失败,-5：不支持
			Log.i("", "BaseResp.ErrCode.ERR_OK");
			// 如果是登录信息，广播登录code
			if (resp instanceof SendAuth.Resp) {
				// A successful login only broadcasts the code; break skips the share reports
				// below.
				sendLoginBroadcast(((SendAuth.Resp) resp).code);
				break;
			}
			// Both reports read share_id right away, before either success handler can clear it.
			reportShareCallback("share", ApiConfig.wxChatType);// 分享成功
			// 只有在分享成功时才上报vid
			reportShareSuccess();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:// 分享取消
			reportShareCallback("share_fail", ApiConfig.wxChatType);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:// 分享认证失败
			reportShareCallback("share_fail", ApiConfig.wxChatType);
			break;
		// Any other non-OK code, for any response type including login, is reported as a failed
		// share.
		default:
			reportShareCallback("share_fail", ApiConfig.wxChatType);
			break;
		}
		// Runs after the switch for every error code, so a mini-program result is both reported as
		// a share and handled with fromGame true, which always ends by opening a link or the app.
		if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
		    String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
		    handleExtMsg(extMsg, true);
		    LogUtils.logDebug("onResp", extMsg);
        }
		finish();
	}

	// 将应用切回前台，找不到时跳转至app的主页
	public void openApplicationFromBackground() {
		try {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Scans up to 100 running tasks; a task topped by this activity itself is skipped, so
			// the task showing one of the app's other screens is moved to the front.
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
			for (ActivityManager.RunningTaskInfo info : tasks) {
				if (info.topActivity.getPackageName().equals(getPackageName()) && !info.topActivity.getClassName().equals(WXEntryActivity.class.getName())) {
					activityManager.moveTaskToFront(info.id, 0);
					return;
				}
			}
		} catch(SecurityException e) {
			e.printStackTrace();
		}
		ActivityNavigator.startMainTab(this, 0);
	}

	/**
	 * 登陆微信发送来的名称code
	 */
	private void sendLoginBroadcast(String code) {
		Intent intent = new Intent();
		intent.putExtra("weixinlogin", code);
		intent.setAction("com.yh.album.action.ACTION_LOGIN_WX_SUCCEED");
		// Setting the package limits delivery to receivers in this app; the code travels in the
		// weixinlogin extra.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsUtils.onPageEndAndPause(this, this.getClass().getName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtils.onPageStartAndResume(this, this.getClass().getName());
	}

	/**
	 * 上报分享成功后的vid
	 */
	private void reportShareSuccess() {
		if (!TextUtils.isEmpty(GlobalApplication.share_id)) {
			String sharedVids = PrefsUtils.getShareVid(getApplicationContext());
			// Only ids not already found in the stored share-vid string are reported, so repeated
			// shares of one id count once; addShareVid records the id after success.
			if (TextUtils.isEmpty(sharedVids) || TextUtils.isEmpty(GlobalApplication.share_id) || (!sharedVids.contains(GlobalApplication.share_id))) {
				BasicRpc.getInstance().execute(null,
						BasicRpc.getBasicService().shareSuccessSum(GlobalApplication.share_id),
						new ResultCallbackAdapter<Object>() {
							@Override
							public void onSuccess(Object result, ResultCallback.PageInfo info) throws Exception {
								PrefsUtils.addShareVid(WXEntryActivity.this.getApplicationContext(), GlobalApplication.share_id);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										GlobalApplication.share_id = "";
									}
								}, 2000);
							}

							@Override
							public void onFailure(String msg, int status) throws Exception {
							}
						});
			}
		}
	}

	/**
	 * 上报分享结果
	 * 
	 * @param type
	 *            分享结果
	 * @param medium
	 *            微信类型
	 */
	private void reportShareCallback(String type, String medium) {
		// Any value other than share is replaced, so ac is only ever share or share_fail.
		if (!"share".equals(type)) {
			type = "share_fail";
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ac", type);// 分享类型
		map.put("vid", GlobalApplication.share_id);// 视频id
		map.put("utm_campaign", "client_share");
		map.put("utm_source", "exampleapp_android");
		map.put("utm_medium", medium);// 分享到微信
		map.put("utm_type", ApiConfig.defaultType);
		MapCleaner.removeEmptyValues(map);
		BasicRpc.getInstance().execute(null,
				BasicRpc.getBasicService().shareCallback(map),
				new ResultCallbackAdapter<Object>() {
					@Override
					public void onSuccess(Object result, ResultCallback.PageInfo info) throws Exception {
						// If this clear ran at once, reportShareSuccess's handler, which reads
						// share_id for addShareVid, could record an empty id.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								GlobalApplication.share_id = "";
							}
						}, 2000);
					}

					@Override
					public void onFailure(String msg, int status) throws Exception {
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void handleExtMsg(String extMsg, boolean fromGame) {
	    // A non-game call with an empty message does nothing and leaves the activity open; a game
	    // call always reaches finish.
	    if (!TextUtils.isEmpty(extMsg) || fromGame) {
            // Intent.setData()和Intent.setType()会相互取消设置的值
            if (!TextUtils.isEmpty(extMsg)) {
                if (extMsg.contains("exampleapp")) {
                    try {
                        // replace drops every \b in the string, not only the leading one.
                        if (extMsg.startsWith("\b")) {
                            // 扩展内容可能带有非法字符 \b 前缀
                            extMsg = extMsg.replace("\b", "");
                        }
                        // The intent has data but no action, so the system resolves it by URI
                        // alone; if parsing or starting throws, the app is brought forward
                        // instead.
                        Uri uri = Uri.parse(extMsg);
                        Intent goToAction = new Intent();
                        goToAction.setData(uri);
                        startActivity(goToAction);
                    } catch (Exception e) {
                        e.printStackTrace();
                        openApplicationFromBackground();
                    }
                } else {
                    openApplicationFromBackground();
                }

            } else {
                openApplicationFromBackground();
            }
            finish();
        }
    }
}
