/*
 * Shows text toasts centred on screen through one lazily created singleton that reuses a single
 * Toast, so a new message replaces the current text instead of stacking. showToastSafe funnels
 * calls from any thread into showToast, running it directly on the main thread or posting it
 * there.
 */
package com.yh.album.basic.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.album.app.GlobalApplication;

public class ToastUtil {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ToastUtil instance = null;
    private Toast toast = null;
    protected Handler mainHandler;

    public ToastUtil() {
        // 注意，在某些情况实例化本对象时可能不在主线程，所以要用 Looper.getMainLooper()来声明handler才能保证背部内容在主线程执行
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static ToastUtil getInstance() {
        // The unlocked check skips synchronisation once the instance exists; the second check
        // inside the lock stops two threads that both saw null from creating two instances.
        if (null == instance) {
            synchronized (ToastUtil.class) {
                if (null == instance) {
                    instance = new ToastUtil();
                }
            }
        }
        return instance;
    }


    /**
     * Make a standard toast that just contains a text view.
     *
     * @param message 显示文本
     * @param during  显示时长 Length_Short/Length_Long
     */
    public void showToast(String message, int during) {
        try {
            // Null or empty messages show nothing.
            if (!TextUtils.isEmpty(message)) {
                if (null == toast) {
                    Log.i("ToastUtil", "showToast: 1");
                    toast = Toast.makeText(GlobalApplication.getAppContext(), message, during);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    // 显示到屏幕中间
                    int messageTextId = Resources.getSystem().getIdentifier("message", "id", "android");
                    TextView messageText = toast.getView().findViewById(messageTextId);

                    messageText.setGravity(Gravity.CENTER);
                    toast.show();
                } else {
                    Log.i("ToastUtil", "showToast: 2");
                    // Later calls reuse the first Toast, updating its text, duration and gravity
                    // before showing it again.
                    toast.setText(message);
                    toast.setDuration(during);
                    toast.setGravity(Gravity.CENTER, 0, 0);

                    toast.show();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showToastResource(Context context,int resId, int during) {
        // Resolves the string through the given context, so that context must be non-null, and
        // calls showToast directly with no switch to the main thread.
        String message = context.getResources().getString(resId);
        showToast(message, during);
    }

    /**
     * The context argument is not used; the toast always uses the application context. Off the
     * main thread the toast is posted to it.
     */
    public void showToastSafe(final Context context, final String message) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                showToast(message, Toast.LENGTH_SHORT);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(message, Toast.LENGTH_SHORT);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showToastMessage(final String message) {
        showToastSafe(null, message);
    }

    // 长时间显示Toast
    public void showToastResourceLong(Context context,int resId) {
        String message = context.getResources().getString(resId);
        showToast(message, Toast.LENGTH_LONG);
    }




}
