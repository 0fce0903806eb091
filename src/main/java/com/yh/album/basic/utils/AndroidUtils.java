/*
 * Static helpers for Android screens and errors: converting dp to pixels, mapping a failure's
 * cause chain to a localized message, hiding the soft keyboard, reading screen size, showing
 * toasts, opening non-web URIs, and extracting a zip archive into a folder. Error messages come
 * from getRootCause followed by an ordered instanceof chain, and an IOException also sets the HTTP
 * error flag in PrefsUtils. Several helpers catch their own exceptions and fall back to a default
 * value instead of throwing.
 */
package com.yh.album.basic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.yh.album.R;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.rpc.ApiException;
import com.yh.album.basic.rpc.BitmapDecodeException;
import com.yh.album.basic.rpc.NoSignalException;
import com.yh.album.basic.rpc.RpcException;
import com.yh.album.basic.rpc.SdcardException;
import com.yh.album.basic.rpc.UploadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class AndroidUtils {

    public static final String TAG = AndroidUtils.class.getSimpleName();

    /**
     * Gates debugLog; while false, nothing is logged.
     */
    public static boolean debugEnabled = false;
    public static String dateFormat = "yyyy-MM-dd HH:mm:ss";

    static long lastTimeA = 0;
    static long lastTimeB = 0;

    private static int[] sampleRates = {8000, 11025, 22050, 44100};

    /**
     * When the lookup throws, this falls back to a new DisplayMetrics whose values were never
     * loaded from resources, so callers still get a non-null object.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            metrics = context.getResources().getDisplayMetrics();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metrics;
    }

    public static int dpToPx(Context ctx, float dp) {
        DisplayMetrics displayMetrics = getDisplayMetrics(ctx);
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5
        // + 0.5 = 5, where plain truncation would give 4.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    public static int dipToPixels(Context ctx, float dipValue) {
        // Unlike dpToPx this truncates, so 3dp at density 1.5 gives 4, and it reads metrics
        // directly without the fallback of getDisplayMetrics.
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics);
    }

    /**
     * Walks down getCause until it reaches one of the listed types or an exception with no cause.
     * A RuntimeException wrapping a SocketTimeoutException therefore yields the
     * SocketTimeoutException, and since IOException is listed, any IOException subclass stops the
     * walk. Null comes back as null.
     */
    private static Throwable getRootCause(Throwable e) {
        if (e != null) {
            while (e.getCause() != null && !(e instanceof NoSignalException) && !(e instanceof NoRouteToHostException) && !(e instanceof SocketTimeoutException) && !(e instanceof UnknownHostException) && !(e instanceof IOException) && !(e instanceof SdcardException) && !(e instanceof JSONException)) {
                e = e.getCause();
            }
        }
        return e;
    }


    /**
     * Builds the message in two passes. The first picks a description by the root cause's type.
     * The second overrides it for RpcException and JSONException, and for ApiException uses the
     * exception's own description, or CommonException when that is empty. The description is then
     * inserted into the format resId when resId is positive, or into CommonError otherwise. Any
     * exception while building leaves the empty string.
     */
    public static String getErrorMessageWithCode(Context context, Throwable e, int resId) {
        String errorMessage = "";
        try {
            e = getRootCause(e);

            String errorDesc = "";
            // NoRouteToHostException, SocketTimeoutException and UnknownHostException are
            // IOException subclasses, so they must be tested before the IOException branch or they
            // would all get the generic IOException text.
            if (e instanceof NoSignalException) {
                errorDesc = TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.NoSignalException) : e.getMessage();
            } else if (e instanceof NoRouteToHostException) {
                errorDesc = context.getString(R.string.NoRouteToHostException);
            } else if (e instanceof SocketTimeoutException) {
                errorDesc = context.getString(R.string.SocketTimeoutException);
            } else if (e instanceof UnknownHostException) {
                errorDesc = context.getString(R.string.UnknownHostException);
            } else if (e instanceof IOException) {
                errorDesc = context.getString(R.string.IOException);
                if (!PrefsUtils.hasHttpError(GlobalApplication.getAppContext()))
                    PrefsUtils.setHttpError(GlobalApplication.getAppContext(),true);
            } else if (e instanceof SdcardException) {
                errorDesc = e.getMessage();
            } else if (e instanceof RpcException) {
                errorDesc = context.getString(R.string.RpcException);
            } else if (e instanceof JSONException) {
                errorDesc = context.getString(R.string.JsonException);
            } else if (e instanceof BitmapDecodeException) {
                errorDesc = context.getString(R.string.BitmapDecodeException);
            } else if (e instanceof UploadException) {
                errorDesc = ((UploadException)e).getErrorDesc();
            } else {
                errorDesc = context.getString(R.string.OthersException);
            }

            // Else-if order means a cause that is an RpcException gets CommonException here even
            // if it would also match a later branch.
            if (e instanceof RpcException) {
                errorDesc = context.getString(R.string.CommonException);
            } else if (e instanceof JSONException) {
                errorDesc = context.getString(R.string.JsonException);
            } else if (e instanceof ApiException) {
                errorDesc = ((ApiException) e).getErrorDesc();
                if (TextUtils.isEmpty(errorDesc)) {
                    errorDesc = context.getString(R.string.CommonException);
                }
            }

            // errorDesc is passed as the single format argument of the chosen string; with resId 0
            // or negative, CommonError is the format.
            if (resId > 0) {
                errorMessage = context.getString(resId, errorDesc);
            } else {
                errorMessage = context.getString(R.string.CommonError, errorDesc);
            }
        } catch (Exception e1) {}
        return errorMessage;
    }

    /**
     * Uses the same classification as the first pass of getErrorMessageWithCode and returns just
     * the description, without the second-pass overrides or a wrapping format. Failures give the
     * empty string.
     */
    public static String getErrorMessage(Context context, Throwable e) {
        String errorMessage = "";
        try {
            e = getRootCause(e);
            String errorDesc = "";
            if (e instanceof NoSignalException) {
                errorDesc = TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.NoSignalException) : e.getMessage();
            } else if (e instanceof NoRouteToHostException) {
                errorDesc = context.getString(R.string.NoRouteToHostException);
            } else if (e instanceof SocketTimeoutException) {
                errorDesc = context.getString(R.string.SocketTimeoutException);
            } else if (e instanceof UnknownHostException) {
                errorDesc = context.getString(R.string.UnknownHostException);
            } else if (e instanceof IOException) {
                errorDesc = context.getString(R.string.IOException);
                if (!PrefsUtils.hasHttpError(GlobalApplication.getAppContext()))
                    PrefsUtils.setHttpError(GlobalApplication.getAppContext(),true);
            } else if (e instanceof SdcardException) {
                errorDesc = e.getMessage();
            } else if (e instanceof RpcException) {
                errorDesc = context.getString(R.string.RpcException);
            } else if (e instanceof JSONException) {
                errorDesc = context.getString(R.string.JsonException);
            } else if (e instanceof BitmapDecodeException) {
                errorDesc = context.getString(R.string.BitmapDecodeException);
            } else if (e instanceof UploadException) {
                errorDesc = ((UploadException) e).getErrorDesc();
            } else {
                errorDesc = context.getString(R.string.OthersException);
            }
            errorMessage = errorDesc;
        } catch (Exception e1) {
        }
        return errorMessage;
    }



    public static void debugLog(String tag, CharSequence text) {
        if (debugEnabled && !TextUtils.isEmpty(text)) {
            try {
                Log.d(tag, text.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED; a null view or any
     * other failure is silently ignored.
     */
    public static void hideKeyboard(Context context, View focusedView) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the focused view's window token; when nothing has focus, getCurrentFocus returns null,
     * the exception is swallowed and the keyboard stays as it is.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getHeight();
    }

    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getWidth();
    }

    //show a toast
    public static void showToast(Context mContext, String content) {
            Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * For a non-web URI such as "tel:123", starts a matching activity if one exists and finishes
     * the calling activity either way, returning true. Null and http/https URIs return false and
     * leave the activity open, so the caller handles them.
     */
    public static boolean openUri(Activity activity, String uri) {
        if (uri == null)
            return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (isNotWebUrl(uri)) {
            if (canHandleIntent(activity, intent)) {
                activity.startActivity(intent);
            }
            activity.finish();
            return true;
        }

        return false;
    }

    /**
     * Returns true if the uri's protocol is not "http" or'https'
     */
    public static boolean isNotWebUrl(String uri) {
        return !isWebUrl(uri);
    }

    /**
     * Starts as true and becomes false only when no activity resolves the intent or a
     * NullPointerException is raised during the query.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        boolean canHandleIntent = true;
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
            if (resolveInfos.isEmpty()) {
                canHandleIntent = false;
            }
        } catch (NullPointerException npe) {
            Log.i(TAG, "deviceCanHandleIntent: NullPointerException");
            npe.printStackTrace();
            canHandleIntent = false;
        }

        return canHandleIntent;
    }

    /**
     * Returns true if the uri's protocol is "http" or'https'
     */
    private static boolean isWebUrl(String uri) {
        String uriProtocol;
        if (uri != null)
            uriProtocol = Uri.parse(uri).getScheme();
        else
            return false;

        if ("http".equals(uriProtocol) || "https".equals(uriProtocol))
            return true;

        return false;
    }


    /**
     * Extracts each entry of the archive at zipFilePath under descDir in archive order, creating
     * folders as needed and copying file bytes in 1024-byte chunks. An existing file is
     * overwritten, since FileOutputStream truncates it.
     */
    public static void unzip(String zipFilePath, String descDir) throws Exception {
        Log.v("XZip", "UnZipFolder(String, String)");
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry zipEntry;
        String szName = "";

        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();

            // skip entries whose path would leave descDir
            if (!new File(descDir + File.separator + szName).getCanonicalPath()
                    .startsWith(new File(descDir).getCanonicalPath() + File.separator)) {
                continue;
            }

            if (zipEntry.isDirectory()) {
                //获取部件的文件夹名
                szName = szName.substring(0, szName.length() - 1);
                File folder = new File(descDir + File.separator + szName);
                folder.mkdirs();
            } else {
                File file = new File(descDir + File.separator + szName);
                // A file's folder may have no entry of its own, so it is made here.
                file.getParentFile().mkdirs();
                file.createNewFile();
                // 获取文件的输出流
                FileOutputStream out = new FileOutputStream(file);
                int len;
                byte[] buffer = new byte[1024];
                // 读取（字节）字节到缓冲区
                while ((len = inZip.read(buffer)) != -1) {
                    // 从缓冲区（0）位置写入（字节）字节
                    out.write(buffer, 0, len);
                    // Each chunk is flushed as written; read returns -1 at the end of the current
                    // entry.
                    out.flush();
                }
                out.close();
            }
        }
        inZip.close();
    }
}
