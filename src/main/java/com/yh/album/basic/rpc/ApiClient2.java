package com.yh.album.basic.rpc;

import android.content.Context;
import android.text.TextUtils;

import com.yh.album.app.DeviceInfo;
import com.yh.album.basic.utils.Md5Util;
import com.yh.album.basic.utils.UrlParamBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Plain HTTP client of the account API. The API base URL comes from DnsResolver and is cached in
 * DeviceInfo.apiBaseUrl with its time in DeviceInfo.apiBaseUrlTime; every request carries the
 * signed common parameters of buildSignedQuery().
 */
public class ApiClient2 {

    protected static Context appContext;

    /**
     * How long a resolved base URL is used before it is resolved again (the DNS answer's ttl).
     */
    private static final long BASE_URL_TTL_MS = 600 * 1000;

    /**
     * Used by requestGet; sendRequestParams takes its timeouts from the caller.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * The cached API base URL, resolved again when it is empty or older than its ttl.
     */
    public static String getBaseUrl() {
        // Resolved again when nothing is cached or the cache is older than 10 minutes. For
        // example, a URL cached at t is resolved again at t + 601 s.
        if (TextUtils.isEmpty(DeviceInfo.apiBaseUrl)
                || System.currentTimeMillis() - DeviceInfo.apiBaseUrlTime > BASE_URL_TTL_MS) {
            return DnsResolver.resolveApiUrl();
        }
        return DeviceInfo.apiBaseUrl;
    }

    /**
     * The common parameters (app version, device id, channel, package, timestamp), sorted by name,
     * with "sign" = md5 of the sorted "name=value&..." text.
     */
    public static String buildSignedQuery() {
        // TreeMap keeps the names sorted, so the signed text is always in the order channel,
        // device, package, timestamp, vercode, version.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("version", DeviceInfo.appVersionName);
        params.put("vercode", String.valueOf(DeviceInfo.appVersionCode));
        params.put("device", DeviceInfo.deviceId);
        params.put("channel", DeviceInfo.channel);
        params.put("package", DeviceInfo.packageName);
        // Seconds, not milliseconds.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        StringBuilder plain = new StringBuilder();
        UrlParamBuilder builder = new UrlParamBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Empty values are left out of both the signed text and the query, so the signature
            // covers only what is sent.
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // "&" goes only between pairs, e.g. "channel=a&device=b".
            if (plain.length() > 0) {
                plain.append("&");
            }
            plain.append(entry.getKey()).append("=").append(entry.getValue());
            builder.append(entry.getKey(), entry.getValue());
        }
        // sign is added last and is not part of the text it signs.
        builder.append("sign", Md5Util.getInstance().hashString(plain.toString()));
        return builder.toQueryString();
    }

    /**
     * Every request opens its connection here, so a subclass can supply its own.
     */
    public HttpURLConnection openHttpConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * GET of the API base URL with the given parameters and the signed common parameters.
     */
    public String requestGet(ArrayList<NameValuePair> params) throws ApiException, RpcException, ConnectTimeoutException {
        UrlParamBuilder builder = new UrlParamBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                builder.append(pair.getName(), pair.getValue());
            }
        }
        String query = builder.toQueryString();
        // The base URL is joined with no separator, so it has to end in "?" or "&".
        String url = getBaseUrl() + (TextUtils.isEmpty(query) ? "" : query + "&") + buildSignedQuery();
        return fetch(url, "GET", null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    /**
     * Sends the parameters to url: as its query for GET, as a form body otherwise.
     */
    public String sendRequestParams(String url, UrlParamBuilder builder, String method, int connectMs, int readMs)
            throws ConnectTimeoutException, RpcException {
        // A null builder means no parameters.
        String query = builder == null ? "" : builder.toQueryString();
        boolean isGet = "GET".equalsIgnoreCase(method);
        if (isGet && !TextUtils.isEmpty(query)) {
            // No separator when the url already ends in "?" or "&". Otherwise "&" when it has a
            // query and "?" when not, e.g. "a?x=1" + "y=2" gives "a?x=1&y=2".
            url = url + (url.endsWith("?") || url.endsWith("&") ? "" : (url.contains("?") ? "&" : "?")) + query;
        }
        try {
            // For any method but GET the query is the form body, sent even when it is empty.
            return fetch(url, method, isGet ? null : query, connectMs, readMs);
        } catch (ApiException e) {
            // Only the status code is kept; the server's error text is dropped.
            throw new RpcException(e.getStatusCode());
        }
    }

    /** The body of a 2xx answer; another status fails with the server's error body. */
    private String fetch(String url, String method, String body, int connectMs, int readMs)
            throws ApiException, RpcException, ConnectTimeoutException {
        HttpURLConnection conn = null;
        try {
            conn = connect(url, method, body, connectMs, readMs);
            int code = conn.getResponseCode();
            // Any status outside 200..299 is an error. Its body is read from the error stream,
            // which gives "" when there is none.
            if (code < 200 || code >= 300) {
                throw new ApiException(code, readBody(conn.getErrorStream()));
            }
            return readBody(conn.getInputStream());
        } catch (SocketTimeoutException e) {
            throw connectTimeout(conn, e);
        } catch (IOException e) {
            throw new RpcException(e);
        } finally {
            // The connection is closed on success and on every failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection connect(String url, String method, String body, int connectMs, int readMs) throws IOException {
        HttpURLConnection conn = openHttpConnection(new URL(url));
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        conn.setRequestProperty("charset", "utf-8");
        // GET always passes null here, so it never writes a body.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        return conn;
    }

    private static ConnectTimeoutException connectTimeout(HttpURLConnection conn, SocketTimeoutException e) {
        ConnectTimeoutException timeout = new ConnectTimeoutException(
                (conn == null ? "" : conn.getURL().getHost() + ": ") + e.getMessage());
        timeout.initCause(e);
        return timeout;
    }

    private static String readBody(InputStream in) throws IOException {
        // A missing stream reads as an empty body.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
