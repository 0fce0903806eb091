/*
 * Checks how ModelObserver turns a response envelope into callbacks, and how DnsResolver picks the
 * API base URL. Each observer() writes its outcomes into the shared calls list as "ok ..." or
 * "fail code msg". The envelope test feeds several codes, a null model and a connection error,
 * then compares the whole list in order. The DNS test swaps the static ApiConfig.hosts and
 * restores it afterwards.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tangdou.datasdk.model.BaseModel;
import com.yh.album.basic.rpc.ApiConfig;
import com.yh.album.basic.rpc.DnsResolver;
import com.yh.album.basic.rpc.ModelObserver;
import com.yh.album.basic.rpc.ResultCallback;
import com.yh.album.basic.rpc.ResultCallbackAdapter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

/** The rules the backend calls rest on: the envelope's codes and the DNS bootstrap's fallback. */
@RunWith(RobolectricTestRunner.class)
public class RpcTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * Collects outcomes from every observer in a test in call order. Codes that produce no
     * callback add nothing.
     */
    private final List<String> calls = new ArrayList<>();

    private ModelObserver<String> observer() {
        ModelObserver<String> observer = new ModelObserver<String>(null) {
        };
        observer.setCallback(new ResultCallbackAdapter<String>() {
            @Override
            public void onSuccess(String s, ResultCallback.PageInfo pageInfo) {
                // pageInfo carries the envelope's pagesize, which model() fixes at 2, so a success
                // reads "ok <datas> 2".
                calls.add("ok " + s + " " + pageInfo.getPageSize());
            }

            @Override
            public void onFailure(String msg, int code) {
                calls.add("fail " + code + " " + msg);
            }
        });
        return observer;
    }

    private static BaseModel<String> model(int code, String msg, String datas) {
        // Built through Gson from JSON so the generic datas field is typed as String, just as a
        // parsed response would be.
        BaseModel<String> model = new com.google.gson.Gson().fromJson(
                "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"datas\":\"" + datas + "\",\"pagesize\":2}",
                new com.google.gson.reflect.TypeToken<BaseModel<String>>() { }.getType());
        return model;
    }

    @Before
    public void toasts() {
        TestBackend.primeToasts();
    }

    @Test
    public void envelopeCodesReachTheCallback() {
        String others = RuntimeEnvironment.getApplication().getString(R.string.OthersException);
        // Code 0 succeeds, and code 1 fails with the server's message. Code 2 only shows the
        // message as a toast. An unknown code (7) and a null model both fail with -1 and
        // OthersException. A ConnectException fails with -2 and CommonException.
        observer().handleModel(model(0, "", "t1"));
        observer().handleModel(model(1, "refused", ""));
        observer().handleModel(model(2, "just a toast", ""));
        observer().handleModel(model(7, "odd", ""));
        observer().handleModel(null);
        observer().onError(new ConnectException("down"));
        String common = RuntimeEnvironment.getApplication().getString(R.string.CommonException);
        assertEquals(List.of("ok t1 2", "fail 1 refused", "fail -1 " + others, "fail -1 " + others,
                "fail -2 " + common), calls);
        assertEquals("just a toast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dnsBootstrapFallsBackWhenItCannotBeReached() {
        // hosts is static and shared by every test, so it is saved here and restored in finally
        // even if an assertion fails.
        String[] hosts = ApiConfig.hosts;
        try {
            // Nothing listens on port 9, so the lookup fails and the fixed fallback URL is
            // returned.
            ApiConfig.hosts = new String[]{"http://127.0.0.1:9/dns/a"};
            assertEquals("https://api.example:12308/api.php?", DnsResolver.resolveApiUrl());
            ApiConfig.hosts = hosts;
            // With the configured hosts the lookup reaches the backend, and the URL it returns
            // points at the backend's API.
            assertEquals("https://127.0.0.1:12308/api.php?", DnsResolver.resolveApiUrl());
        } finally {
            ApiConfig.hosts = hosts;
        }
    }
}
