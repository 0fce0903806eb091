/*
 * Drives phone sign-in and third-party sign-in through their screens against the test backend. The
 * phone test follows LoginUtil.checkLogin to LoginActivity, submits a number and password, and
 * checks the saved account and the result passed back to the waiting caller. Further tests cover
 * local phone validation, a rejected password, forwarding by the last sign-in way, and a Weixin
 * auth response delivered through WXEntryActivity. The Weixin API base is read from the
 * album.weixin.api system property, which the class points at the backend and one test changes and
 * restores.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.tangdou.datasdk.model.Account;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yh.album.activity.LoginActivity;
import com.yh.album.activity.LoginPhoneActivity;
import com.yh.album.activity.LoginThirdPartyActivity;
import com.yh.album.basic.utils.AccountUtils;
import com.yh.album.basic.utils.LoginUtil;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** A9 phone sign-in and A10 WeChat / QQ sign-in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
        // The app reads this property for its Weixin API base, so token calls go to the backend's
        // API port.
        System.setProperty("album.weixin.api", "https://127.0.0.1:" + backend.BackendServer.API_PORT);
    }

    @Before
    public void toasts() {
        TestBackend.primeToasts();
    }

    @Test
    public void phoneSignInSavesAccountAndAnswersTheWaitingCaller() {
        // A plain Activity serves as the caller that needs a signed-in user.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] loggedIn = {false};
        LoginUtil.checkLogin(host, () -> loggedIn[0] = true);
        // With no account, checkLogin starts LoginUtil, which starts LoginActivity for a result.
        // The test builds each started screen in turn.
        LoginUtil util = Robolectric.buildActivity(LoginUtil.class, shadowOf(host).getNextStartedActivity()).setup().get();
        Intent toLogin = shadowOf(util).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        ((EditText) login.findViewById(R.id.edtphone)).setText("13800000000");
        ((EditText) login.findViewById(R.id.edtpsd)).setText("123456");
        login.findViewById(R.id.tvSubmit).performClick();
        // The screen finishes once the backend has accepted the sign-in.
        TestBackend.idleUntil(login::isFinishing);

        assertEquals("10001", AccountUtils.getAccountId());
        // Last sign-in way "3" marks phone sign-in. It is saved along with the account id and
        // number.
        assertEquals("3", PrefsUtils.getLastLoginWay(login));
        assertEquals("13800000000", PrefsUtils.getMobileNo(login));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Handing RESULT_OK back to LoginUtil is what runs the waiting caller's callback.
        shadowOf(util).receiveResult(toLogin, Activity.RESULT_OK, new Intent());
        assertTrue(loggedIn[0]);
    }

    @Test
    public void shortPhoneIsRefusedAndWrongPasswordSavesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // The seven-digit number is rejected locally with a toast, before any request.
        LoginPhoneActivity phone = Robolectric.buildActivity(LoginPhoneActivity.class,
                new Intent(app, LoginPhoneActivity.class).putExtra("EXTRA_PHONE_NUM", "1380000")).setup().get();
        ((EditText) phone.findViewById(R.id.et_phone_password)).setText("123456");
        phone.findViewById(R.id.btn_phone_login).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        ((EditText) phone.findViewById(R.id.et_phone_num)).setText("13800000000");
        ((EditText) phone.findViewById(R.id.et_phone_password)).setText("654321");
        // The sign-in runs inside the click, so its outcome is known once the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        phone.findViewById(R.id.btn_phone_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The backend refuses the wrong password: nothing is saved, and the screen stays open.
        assertFalse(AccountUtils.isLoggedIn());
        assertFalse(phone.isFinishing());
    }

    @Test
    public void signInScreenForwardsByTheLastSignInWay() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtils.setMobileNo(app, "13800000000");
        // The stored way decides the forward: "3" opens phone sign-in with the saved number, and
        // "1" opens third-party sign-in with that type.
        PrefsUtils.setLastLoginWay(app, "3");
        Intent next = shadowOf(Robolectric.buildActivity(LoginActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(LoginPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000000", next.getStringExtra("EXTRA_PHONE_NUM"));

        PrefsUtils.setLastLoginWay(app, "1");
        next = shadowOf(Robolectric.buildActivity(LoginActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(LoginThirdPartyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("EXTRA_LOGIN_TYPE"));
    }

    @Test
    public void weixinAuthCodeSignsTheAccountIn() {
        Application app = RuntimeEnvironment.getApplication();
        LoginThirdPartyActivity third = Robolectric.buildActivity(LoginThirdPartyActivity.class,
                new Intent(app, LoginThirdPartyActivity.class).putExtra("EXTRA_LOGIN_TYPE", "1")).setup().get();
        third.findViewById(R.id.btn_third_login).performClick();
        // Robolectric has no Weixin app installed, so the click shows the not-installed toast. The
        // auth response is then delivered directly.
        assertEquals("本机未安装微信，请先下载安装微信", ShadowToast.getTextOfLatestToast());

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-auth-code-1";
        resp.state = "wechat_sdk_chuanbang";
        // WXEntryActivity receives the SendAuth.Resp and passes it on. The waiting third-party
        // screen exchanges the code through the backend and finishes.
        Robolectric.buildActivity(WXEntryActivity.class, WeixinDelivery.of(resp)).setup();
        TestBackend.idleUntil(third::isFinishing);

        Account account = AccountUtils.getAccount();
        // The account fields come from the backend's answer for this auth code, and the sign-in
        // way is saved as "1".
        assertEquals("1", account.type);
        assertEquals("o-weixin-0001", account.openid);
        assertEquals("WeChat User", account.name);
        assertEquals("u-weixin-0001", account.unionid);
        assertEquals("1", PrefsUtils.getLastLoginWay(app));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weixinSignInEndsAsFailedWhenNoTokenComes() {
        Application app = RuntimeEnvironment.getApplication();
        String failed = app.getString(R.string.login_failed2);
        String api = System.getProperty("album.weixin.api");
        // an auth code WeChat refuses, then no answer at all from WeChat's API
        try {
            // Two runs: first the backend refuses the unknown code, then port 1 gives no answer at
            // all. Each must end with the login_failed2 toast, the progress dialog closed and no
            // account saved.
            for (String host : new String[]{api, "https://127.0.0.1:1"}) {
                System.setProperty("album.weixin.api", host);
                ActivityController<LoginThirdPartyActivity> third = Robolectric.buildActivity(LoginThirdPartyActivity.class,
                        new Intent(app, LoginThirdPartyActivity.class).putExtra("EXTRA_LOGIN_TYPE", "1")).setup();
                third.get().findViewById(R.id.btn_third_login).performClick();
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = 0;
                resp.code = "wx-auth-code-unknown";
                Robolectric.buildActivity(WXEntryActivity.class, WeixinDelivery.of(resp)).setup();
                TestBackend.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertFalse(AccountUtils.isLoggedIn());
                // Destroyed before the next run so that only one third-party screen is waiting for
                // the response.
                third.destroy();
            }
        } finally {
            // Restored even on failure, because the property is global and the other tests read
            // it.
            System.setProperty("album.weixin.api", api);
        }
    }
}
