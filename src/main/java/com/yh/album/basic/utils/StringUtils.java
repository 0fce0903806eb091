package com.yh.album.basic.utils;

import android.text.TextUtils;

import com.yh.album.basic.rpc.ApiConfig;

/**
 * Media URL helper.
 */
public class StringUtils {

    /**
     * Host of the template videos and zips (placeholder, like ApiConfig.imageHost).
     */
    private static final String MEDIA_HOST = "https://media.example";

    /**
     * Prefixes a relative video/zip path with the media host; absolute URLs come back as they are.
     */
    public static String addHttpUrlMP4(String url) {
        // Null and empty URLs come back unchanged.
        if (!TextUtils.isEmpty(url) && !url.startsWith(ApiConfig.httpPrefix) && !url.startsWith(ApiConfig.httpsPrefix)) {
            // A missing leading slash is added, e.g. "v/a.mp4" becomes MEDIA_HOST + "/v/a.mp4".
            url = MEDIA_HOST + (url.startsWith("/") ? url : "/" + url);
        }
        return url;
    }
}
