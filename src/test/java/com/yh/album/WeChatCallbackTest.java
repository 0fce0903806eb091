/*
 * Hands WXEntryActivity intents built by WeixinDelivery, shaped as WeChat would send them, and
 * checks what reaches the backend's report list and the app. A share result is reported with the
 * static share id and channel fields, and a success is counted once per vid. A cancelled share is
 * reported as share_fail, an auth code is rebroadcast as a login broadcast, and a link message
 * opens either its URI or MainActivity. The last test drives the share panel directly. Static
 * fields on ApiConfig and GlobalApplication carry the share context into the activity, so they are
 * set before each delivery.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.yh.album.activity.MainActivity;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.login.ShareToFriendUtil;
import com.yh.album.basic.rpc.ApiConfig;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.wxapi.WXEntryActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** A11 what WeChat sends back to WXEntryActivity, and A12 the share panel, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * Counts matches instead of returning the last one, so a repeated report for the same mod and
     * vid is visible; it locks the list itself, the same lock TestBackend.lastReport takes.
     */
    private static int reports(String mod, String vid) {
        int count = 0;
        synchronized (BackendServer.reports()) {
            for (Map<String, String> report : BackendServer.reports()) {
                if (mod.equals(report.get("mod")) && vid.equals(report.get("vid"))) {
                    count++;
                }
            }
        }
        return count;
    }

    private static WXEntryActivity deliver(Intent fromWeixin) {
        // setup() takes the activity through create, start and resume before returning it, so the
        // delivered intent has been seen by then.
        return Robolectric.buildActivity(WXEntryActivity.class, fromWeixin).setup().get();
    }

    @Before
    public void toasts() {
        // Without a primed toast the first toast of each test would be dropped, and the
        // share-panel test reads the latest toast text.
        TestBackend.primeToasts();
    }

    @Test
    public void shareSuccessIsReportedAndCountedOncePerVid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        ApiConfig.wxChatType = "wx_moment";
        ApiConfig.defaultType = "tpl";
        GlobalApplication.share_id = "v-share-1";
        deliver(WeixinDelivery.of(ok));
        // The vid showing up in the saved share list marks the first success as handled.
        TestBackend.idleUntil(() -> PrefsUtils.getShareVid(app).contains("v-share-1"));
        Map<String, String> callback = TestBackend.lastReport("shareCallback");
        assertEquals("share", callback.get("ac"));
        assertEquals("v-share-1", callback.get("vid"));
        assertEquals("wx_moment", callback.get("utm_medium"));
        assertEquals("tpl", callback.get("utm_type"));

        // Same vid a second time: the callback must be reported again, but the success sum must
        // not be.
        GlobalApplication.share_id = "v-share-1";
        deliver(WeixinDelivery.of(ok));
        TestBackend.idleUntil(() -> reports("shareCallback", "v-share-1") == 2);
        // Waiting for the second callback alone would not catch a late second shareSuccessSum
        // report, so the test sleeps half a second before counting.
        Thread.sleep(500);
        assertEquals(1, reports("shareSuccessSum", "v-share-1"));
    }

    @Test
    public void failedShareAndAuthCodeAreHandedOn() {
        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        GlobalApplication.share_id = "v-share-2";
        deliver(WeixinDelivery.of(cancelled));
        TestBackend.idleUntil(() -> reports("shareCallback", "v-share-2") == 1);
        assertEquals("share_fail", TestBackend.lastReport("shareCallback").get("ac"));
        // A failed share is reported but never counted as a success.
        assertEquals(0, reports("shareSuccessSum", "v-share-2"));

        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        auth.code = "wx-auth-code-9";
        deliver(WeixinDelivery.of(auth));
        Intent broadcast = null;
        // The last broadcast with the login action is kept; if none was sent, broadcast stays null
        // and the next line throws NullPointerException instead of failing an assertion.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.yh.album.action.ACTION_LOGIN_WX_SUCCEED".equals(sent.getAction())) {
                broadcast = sent;
            }
        }
        assertEquals("wx-auth-code-9", broadcast.getStringExtra("weixinlogin"));
    }

    @Test
    public void linkFromWeixinOpensItsUriOrTheApp() {
        Intent opened = shadowOf(deliver(WeixinDelivery.of(showMessage("exampleapp://open?page=home")))).getNextStartedActivity();
        assertEquals("exampleapp://open?page=home", opened.getDataString());

        opened = shadowOf(deliver(WeixinDelivery.of(showMessage("https://other.example/page")))).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getData());
    }

    private static ShowMessageFromWX.Req showMessage(String extInfo) {
        WXAppExtendObject object = new WXAppExtendObject();
        object.extInfo = extInfo;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(object);
        return req;
    }

    @Test
    public void weixinItemOfSharePanelReportsTheClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View panel = LayoutInflater.from(activity).inflate(R.layout.layout_share_panel, null);
        // "tpl" is passed through unchanged and comes back as the click report's type field.
        ShareToFriendUtil share = new ShareToFriendUtil(activity, panel, 0, "tpl");
        share.setShareInfo("a template", "https://share.example/v?id=7", "title", "v-click-1", null);

        panel.findViewById(R.id.tvShareWeixin).performClick();
        // With no WeChat app installed on the Robolectric host, the click shows this exact toast
        // text and is still reported.
        assertEquals("本机未安装微信，请安装微信后分享", ShadowToast.getTextOfLatestToast());
        // The click report arrives asynchronously, so the looper is pumped until exactly one
        // shareClick for this vid is recorded.
        TestBackend.idleUntil(() -> reports("shareClick", "v-click-1") == 1);
        Map<String, String> click = TestBackend.lastReport("shareClick");
        assertEquals("client_share", click.get("utm_campaign"));
        assertEquals("photobox_android", click.get("utm_source"));
        assertEquals("wx_chat", click.get("utm_medium"));
        assertEquals("tpl", click.get("type"));
        // an extra line of share info needs no view of its own
        share.setShareInfo("a template", "https://share.example/v?id=7", "title", "v-click-1", "extra");
    }
}
