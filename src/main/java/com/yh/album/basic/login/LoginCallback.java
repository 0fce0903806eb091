package com.yh.album.basic.login;

import android.app.Activity;

/**
 * Completes a sign-in on the screen that started it.
 */
public class LoginCallback {

    public LoginCallback(Activity activity) {
        throw new UnsupportedOperationException();
    }
}
