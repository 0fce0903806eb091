/*
 * Stores and reads the app's small persistent settings as key–value pairs in one private
 * SharedPreferences file named by PREFS_NAME. These include tokens, the phone number, the zone,
 * login details, flags and host overrides. Each getter opens that file and returns a fixed default
 * when its key was never written. Each setter edits one key and calls apply, which updates the
 * in-memory copy at once and writes to disk in the background. Several keys are inline string
 * literals rather than constants, so the reader and the writer of a setting must use the identical
 * literal.
 */
package com.yh.album.basic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.rpc.ApiConfig;

import java.util.List;

public class PrefsUtils {
    /**
     * Renaming this makes every getter fall back to its default, because earlier values remain in
     * the file under the old name.
     */
    private final static String PREFS_NAME = "profile";

    private final static String KEY_BUGLY_APPLY_SUCCESS = "KEY_BUGLY_APPLY_SUCCESS";

    /**
     * Public and not final, so other code can reassign the key; the template getter and setter
     * read the field at each call, so both follow any change.
     */
    public static String TEMPLATE_DETAIL_KEY="KEY_TEMPLATE_DETAIL";

    // 客户端标识
    private final static String KEY_USER_AGENT = "KEY_USER_AGENT";
    private final static String KEY_XG_TOKEN = "KEY_XG_TOKEN";

    public static int getBuglyApplySuccess(Context cxt){
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,Activity.MODE_PRIVATE);
        // Returns 0 until an int is stored under this key; if a value of another type is stored
        // under the same key, getInt throws ClassCastException.
        return settings.getInt(KEY_BUGLY_APPLY_SUCCESS, 0);
    }

    /**
     * Held in process memory only: it is null until some caller assigns it and is lost when the
     * process ends, unlike the preference values.
     */
    public static List<String> cachedList = null;

    public static String getTemplateDetail(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        return settings.getString(TEMPLATE_DETAIL_KEY, "");
    }

    public static void setTemplateDetail(Context cxt, String value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TEMPLATE_DETAIL_KEY,value);
        editor.apply();
    }


    public static String getUserAgent(Context cxt) {
        // The only getter here that accepts a null context, returning the same empty string as an
        // unset value.
        if(null==cxt) return "";
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        return settings.getString(KEY_USER_AGENT, "");
    }

    public static void setUserAgent(Context cxt, String value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_USER_AGENT, value);
        editor.apply();
    }




    public static String getXgToken(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        return settings.getString(KEY_XG_TOKEN, "");
    }

    public static void setXgToken(Context cxt, String value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_XG_TOKEN, value);
        editor.apply();
    }


    public static String getShareVid(Context cxt){
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        return settings.getString("share_vid", "");

    }

    public static void addShareVid(Context cxt,String vid){
        String currVid = getShareVid(cxt);
        // Appends to a comma-separated string that starts empty, so every entry gets a leading
        // comma: storing 12 and then 34 yields ",12,34". Duplicate ids are kept.
        currVid +=","+vid;
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("share_vid", currVid);
        editor.apply();

    }

    public static String getImageUrl(Context cxt){
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        // Falls back to ApiConfig.imageHost when nothing is saved; UrlUtils.addImageBaseUrl also
        // substitutes that host when the saved value is empty.
        return settings.getString("imageurl", ApiConfig.imageHost);

    }

    public static String getMobileNo(Context cxt){
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        return settings.getString("mobileno", "");
    }

    public static void setMobileNo(Context cxt, String value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mobileno", value);
        editor.apply();
    }

    public static  String getZone(Context cxt){
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        return settings.getString("zone", "");

    }

    public static void setZone(Context cxt, String value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("zone", value);
        editor.apply();
    }

    public static String getMp3Url(Context cxt){
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        // Defaults to ApiConfig.audioHost; UrlUtils.addMp3BaseUrl prepends whatever this returns
        // without further checks.
        return settings.getString("mp3url", ApiConfig.audioHost);

    }

    public static String getShareImageUrl(Context cxt){
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        return settings.getString("shareimageurl", "");

    }

    private final static String ACTIVITY_PAUSE_TIME = "activity_pause_time";
    /**
     * 获得最后一次onPause时间
     * @param cxt
     * @return
     */
    public static String getActivityPauseTime(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        // Until setActivityPauseTime has stored a value, this returns a fixed text timestamp. The
        // value is kept as plain text, so its format is whatever callers pass in.
        return settings.getString(ACTIVITY_PAUSE_TIME, "2016-01-01 00:00:00");
    }

    /**
     * 保存最后一次onPause时间
     * @param cxt
     * @param time
     */
    public static void setActivityPauseTime(Context cxt, String time) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ACTIVITY_PAUSE_TIME, time);
        editor.apply();
    }

	public static boolean isGuide(Context cxt) {
		SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE);
		return settings.getBoolean("guide", false);
	}

	public static void setGuide(Context cxt, Boolean value) {
		SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The Boolean parameter is unboxed for putBoolean, so passing null throws
        // NullPointerException.
        editor.putBoolean("guide", value);
        editor.apply();
	}

    // 下载文件存储路径
    private static final String KEY_DOWNLOAD_PATH = "KEY_DOWNLOAD_PATH";

    /**
     * Takes no context and uses the application context instead, so it can be called from code
     * that holds no context.
     */
    public static String getDownloadPath() {
        SharedPreferences settings = GlobalApplication.getAppContext().getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        return settings.getString(KEY_DOWNLOAD_PATH, "");
    }

    // 是否接收消息推送
    private static final String KEY_RECEIVE_MESSAGE = "KEY_RECEIVE_MESSAGE";

    public static boolean isReceiveMessage(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        // Defaults to true, so receiving counts as enabled until false is stored.
        return settings.getBoolean(KEY_RECEIVE_MESSAGE, true);
    }

    // 最后登录方式
    private static final String KEY_LAST_LOGIN_WAY = "KEY_LAST_LOGIN_WAY";

    public static String getLastLoginWay(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        // Defaults to the text "0", not an empty string, so code comparing login-way values sees
        // "0" when nothing was saved.
        return settings.getString(KEY_LAST_LOGIN_WAY, "0");
    }

    public static void setLastLoginWay(Context cxt, String value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_LAST_LOGIN_WAY, value);
        editor.apply();
    }

    // 最后登录UserId
    private static final String KEY_LAST_LOGIN_USERID = "KEY_LAST_LOGIN_USERID";



    public static void setLastLoginUserId(Context cxt, String value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_LAST_LOGIN_USERID, value);
        editor.apply();
    }

    // 是否有http服务器错误
    private static final String KEY_HAS_HTTP_ERROR = "KEY_HAS_HTTP_ERROR";

    public static boolean hasHttpError(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        // Defaults to false; a flag set through setHttpError survives restarts until it is written
        // false again.
        return settings.getBoolean(KEY_HAS_HTTP_ERROR, false);
    }

    public static void setHttpError(Context cxt, boolean value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_HAS_HTTP_ERROR, value);
        editor.apply();
    }

    private static final String KEY_OPPO_TOKEN="KEY_OPPO_TOKEN";

    public static String getOppoToken(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        // Like the other token getters, returns an empty string rather than null when nothing is
        // saved, so callers test for emptiness.
        return settings.getString(KEY_OPPO_TOKEN, "");
    }

}
