/*
 * String helpers for building request URLs: putting image, audio or API hosts in front of relative
 * paths, switching image size suffixes and appending a signed query. The class also checks phone
 * numbers and reads a text file.
 */
package com.yh.album.basic.utils;

import android.text.TextUtils;

import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.rpc.ApiClient2;
import com.yh.album.basic.rpc.ApiConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class UrlUtils {
    private static final String TAG = UrlUtils.class.getSimpleName();

    /**
     * 将大图地址转换为小图地址
     *
     * @param url 路径
     * @return String
     */
    public static String toSmallImageUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // The pattern has no regex metacharacters, so every occurrence is replaced:
            // "a_large.jpg" becomes "a_small.jpg".
            return url.replaceAll("_large", "_small");
        } else {
            return url;
        }
    }


    /**
     * 添加图片基地址
     *
     * @param url String
     * @return String
     */
    public static String addImageBaseUrl(String url) {
        // A URL counts as absolute when it contains the http prefix anywhere or starts with the
        // https prefix. Otherwise the saved image host is prepended, or ApiConfig.imageHost if the
        // saved value is empty.
        if (!TextUtils.isEmpty(url) && !url.contains(ApiConfig.httpPrefix) && !url.startsWith(ApiConfig.httpsPrefix)) {
            String imageHost = PrefsUtils.getImageUrl(GlobalApplication.getAppContext());
            if (TextUtils.isEmpty(imageHost)) {
                url = ApiConfig.imageHost + url;
            } else {
                url = imageHost + url;
            }
        }
        return url;
    }

    /**
     * 添加域名前缀
     *
     * @param url 地址
     * @return String
     */
    public static String addApiPrefix(String url) {
        // Empty or null input and URLs already holding either prefix are returned unchanged.
        if (TextUtils.isEmpty(url) || url.contains(ApiConfig.httpPrefix) || url.contains(ApiConfig.httpsPrefix)) {
            return url;
        }
        return ApiConfig.httpsPrefix + url;
    }

    /**
     * 添加音频基地址
     *
     * @param url 地址
     * @return String
     */
    public static String addMp3BaseUrl(String url) {
        if (!TextUtils.isEmpty(url) && !url.startsWith(ApiConfig.httpPrefix) && !url.startsWith(ApiConfig.httpsPrefix)) {
            url = PrefsUtils.getMp3Url(GlobalApplication.getAppContext()) + url;
        }
        return url;
    }

    /**
     * 检查电话号码是否有效
     *
     * @param phone 电话号码
     * @return true 有效 false 无效
     */
    public static boolean isValidPhone(String phone) {
        // Checks the length only, 8 to 11 characters inclusive: "+8613800000000" has 14 characters
        // and fails.
        return !TextUtils.isEmpty(phone) && phone.length() >= 8 && phone.length() <= 11;
    }

    /**
     * 去除电话号码中的 +号
     *
     * @param str 电话号码
     * @return String
     */
    public static String stripPlusPrefix(String str) {
        if (str.startsWith("+")) {
            // Removes every plus sign, not just the leading one: "+86+1" becomes "861". A null
            // argument throws.
            str = str.replace("+", "");
        }
        LogUtils.logDebug(TAG, "str :" + str);
        return str;
    }

    public static String appendQueryParams(String url, String queryParams) {
        if (TextUtils.isEmpty(queryParams)) {
            queryParams = "";
        } else {
            // A trailing & lets the signed query follow the extra parameters: "a?x=1" with "y=2"
            // yields "a?x=1&y=2&" followed by the signed query.
            queryParams += "&";
        }

        if (url.contains("?")) {
            return url + "&" + queryParams + ApiClient2.buildSignedQuery();
        } else {
            return url + "?" + queryParams + ApiClient2.buildSignedQuery();
        }
    }

    public static String readFileToString(String path) {
        String result = "";
        try (FileInputStream fIn = new FileInputStream(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fIn))) {
            String temp;
            while ((temp = reader.readLine()) != null) {
                // Lines are joined without separators, so a file holding "ab" and "cd" on two
                // lines yields "abcd". On an error the text read so far is returned, which is ""
                // if the file could not be opened.
                result = result + temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
