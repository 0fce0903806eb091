package com.yh.album.basic.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * QQ sign-in and sharing.
 */
public class QqLogin extends LoginPlatform {

    public QqLogin(Activity activity, Handler handler, String utmType) {
        throw new UnsupportedOperationException();
    }

    public static boolean isQqInstalled(Context context) {
        throw new UnsupportedOperationException();
    }

    public Bundle buildQqParams(String title, String imageUrl, String url, String desc) {
        throw new UnsupportedOperationException();
    }

    public void shareToQq(Bundle params) {
        throw new UnsupportedOperationException();
    }

    public Bundle buildQzoneParams(String title, String imageUrl, String url, String desc) {
        throw new UnsupportedOperationException();
    }

    public void shareToQzone(Bundle params) {
        throw new UnsupportedOperationException();
    }
}
