/*
 * Builds a URL query string from key-value pairs, UTF-8 encoding each key and value and joining
 * pairs with &. For example, q = "a b" then p = "1" gives q=a+b&p=1.
 */
package com.yh.album.basic.utils;

import android.text.TextUtils;

import java.net.URLEncoder;

public class UrlParamBuilder {

    private StringBuffer buffer;

    public UrlParamBuilder() {
        buffer = new StringBuffer();
    }

    public void append(String key, String value) {
        if (!TextUtils.isEmpty(buffer)) {
            buffer.append("&");
        }

        appendEncoded(key, value);
    }

    private void appendEncoded(String key, String value) {
        try {
            // A pair with a null or empty key or value writes nothing.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                return;
            }

            buffer.append(URLEncoder.encode(key, "UTF-8"));
            buffer.append("=");
            buffer.append(URLEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
            // Won't happen, UTF-8 is supported
        }
    }

    public String toQueryString() {
        return buffer.toString();
    }

    @Override
    public String toString() {
        return toQueryString();
    }
}
