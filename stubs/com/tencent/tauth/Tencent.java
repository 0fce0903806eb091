// Stand-in for the QQ open SDK (sign-in and sharing through the QQ app). QQ is not installed here:
// isQQInstalled is false, nothing is sent to QQ and no QQ result comes back.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isQQInstalled(Context context) {
        return false;
    }

    // without QQ nothing is started; 0 would mean started
    public int login(Activity activity, String scope, IUiListener listener) {
        return -1;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
    }

    /** QQ is never started, so no QQ result comes back to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
