// Stand-in for the app's backend client library: each call is a GET of <base>mod=<method>&<params>,
// answered with the BaseModel envelope (see stubs/backend/BackendServer.java).
package com.tangdou.datasdk.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tangdou.datasdk.model.BaseModel;
import com.tangdou.datasdk.model.Template;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

public class BasicService {

    private static final Type TEMPLATE_LIST = new TypeToken<BaseModel<List<Template>>>() {}.getType();
    private static final Type OBJECT = new TypeToken<BaseModel<Object>>() {}.getType();

    private final String base;

    public BasicService(String baseUrl) {
        base = baseUrl.substring(0, baseUrl.indexOf('?') + 1);
    }

    public Observable<BaseModel<List<Template>>> getTemplateList(int page) {
        return get(buildUrl("getTemplateList", Collections.<String, Object>singletonMap("page", page)), TEMPLATE_LIST);
    }

    public Observable<BaseModel<Object>> sendsemId(Map<String, Object> params) {
        return get(buildUrl("sendsemId", params), OBJECT);
    }

    public Observable<BaseModel<Object>> shareClick(Map<String, Object> params) {
        return get(buildUrl("shareClick", params), OBJECT);
    }

    public Observable<BaseModel<Object>> shareSuccessSum(String vid) {
        return get(buildUrl("shareSuccessSum", Collections.<String, Object>singletonMap("vid", vid)), OBJECT);
    }

    public Observable<BaseModel<Object>> shareCallback(Map<String, Object> params) {
        return get(buildUrl("shareCallback", params), OBJECT);
    }

    public Observable<BaseModel<Object>> addNotification(Map<String, Object> params) {
        return get(buildUrl("addNotification", params), OBJECT);
    }

    private String buildUrl(String mod, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(base).append("mod=").append(mod);
        try {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                url.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    // The request runs on the subscribing thread; an I/O or parse failure is the Observable's error.
    private <T> Observable<BaseModel<T>> get(final String url, final Type type) {
        return Observable.fromCallable(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                BaseModel<T> model = new Gson().fromJson(reader, type);
                if (model == null) {
                    throw new IOException("empty response from " + url);
                }
                return model;
            } finally {
                connection.disconnect();
            }
        });
    }
}
