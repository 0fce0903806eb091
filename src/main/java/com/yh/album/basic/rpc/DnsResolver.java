/*
 * Resolves the API base URL by querying each DNS lookup host in ApiConfig.hosts in turn. The first
 * answer that parses and has errno 0 gives the address. The chosen URL and the time it was set are
 * written to DeviceInfo, and a fixed fallback address is used when every host fails. The static
 * needRetry flag, shared between requestDns and getApiUrl, drives the loop.
 */
package com.yh.album.basic.rpc;

import android.util.Log;

import com.google.gson.Gson;
import com.yh.album.app.DeviceInfo;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.utils.LogUtils;
import com.yh.album.basic.utils.UrlUtils;
import com.yh.album.models.DNSModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DnsResolver extends ApiClient2 {

    private static DnsResolver instance;
    /**
     * True means no usable answer yet. requestDns clears it only after a successful parse, and
     * getApiUrl loops while it is set.
     */
    private static boolean needRetry = true;
    private long startTime = 0;

    private DnsResolver() {
        if (appContext == null)
            appContext = GlobalApplication.getAppContext();

    }

    public static DnsResolver getInstance() {

        // Resetting the flag here means any call that goes through getInstance runs the lookup
        // loop again.
        needRetry = true;

        if (instance == null) {
            instance = new DnsResolver();
        }
        return instance;
    }

    /**
     * Returns the parsed answer from one lookup host, or null on any failure. needRetry is set to
     * match the result.
     */
    private DNSModel requestDns(String dnsUrl) {
        HttpURLConnection conn = null;
        try {

            URL url = new URL(dnsUrl);
            conn = openHttpConnection(url);

            // Redirects are not followed, and connect and read each time out after 5 seconds, so
            // one dead host costs at most about 10 seconds.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setRequestProperty("charset", "utf-8");
            conn.connect();

            // Any status of 400 or above counts as a failed host.
            if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                needRetry = true;
                return null;
            }

            InputStream in = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            String line = null;
            // Lines are joined without separators, which is harmless for JSON.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }

            DNSModel dnsModel;
            try {
                dnsModel = new Gson().fromJson(builder.toString(), DNSModel.class);
            } catch (Exception e) {
                e.printStackTrace();
                needRetry = true;
                LogUtils.error("DNSUtils : ", "e  json :" + e.getLocalizedMessage());
                return null;
            }

            // Reached only after a successful parse; this is what ends the loop in getApiUrl.
            needRetry = false;
            LogUtils.logInfo("DNSUtils : ", "" + dnsModel.toString());
            return dnsModel;

        } catch (IOException e) {
            needRetry = true;
            e.printStackTrace();
            LogUtils.error("DNSUtils : ", "e  io :" + e.getLocalizedMessage());
        } catch (Exception e) {
            needRetry = true;
            e.printStackTrace();
            LogUtils.error("DNSUtils : ", "e  1 :" + e.getLocalizedMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Walks the hosts in order until one succeeds or all have been tried. With one host that
     * fails, count 0 queries it, the next pass finds count equal to 1 and breaks, and the fallback
     * is returned.
     */
    public String getApiUrl() {

        startTime = System.currentTimeMillis();

        DNSModel dnsModel = null;
        int count = 0;
        // If needRetry is already false on entry, the loop is skipped, dnsModel stays null and the
        // fallback is returned. getInstance always resets the flag first.
        while (needRetry){
            Log.e("DNSUtils","i : "+count);
            // All hosts have been tried without success.
            if(count==ApiConfig.hosts.length) {
                needRetry = true;
                break;
            }
            String dnsUrl = ApiConfig.hosts[count++];
                dnsModel = requestDns(dnsUrl);

                if (dnsModel == null) {
                    needRetry = true;
                } else {
                    // A parsed answer with a non-zero errno still counts as failure, and the next
                    // host is tried.
                    if (dnsModel.errno != 0) {
                        needRetry = true;
                        Log.e("DNSUtils", "dnsModel.erromsg : " + dnsModel.erromsg);
                    }
                }
            }

        if (dnsModel != null && !needRetry) {
            // Uses the first entry in ips; an empty or null array throws here. The port and path
            // are appended before UrlUtils.addApiPrefix is applied.
            String baseUrlIP = UrlUtils.addApiPrefix(dnsModel.ips[0] + ":12308/api.php?");
            LogUtils.logInfo("DNSUtils","baseUrlIp : "+baseUrlIP +" time : "+(System.currentTimeMillis()-startTime));
            DeviceInfo.apiBaseUrlTime = System.currentTimeMillis();
            DeviceInfo.apiBaseUrl = baseUrlIP;
            return baseUrlIP;
        }else{
            Log.e("DNSUtils","Base.URL_HOST : https://api.example:12308/api.php? time : "+(System.currentTimeMillis()-startTime));
            DeviceInfo.apiBaseUrlTime = System.currentTimeMillis();
            DeviceInfo.apiBaseUrl = "https://api.example:12308/api.php?";

            return "https://api.example:12308/api.php?";
        }
    }

    // clears the cached API url and resolves it again
    public static String resolveApiUrl() {
        // The cached URL and its time are cleared first, so DeviceInfo holds nothing stale while
        // the lookup runs.
        DeviceInfo.apiBaseUrl = "";
        DeviceInfo.apiBaseUrlTime = 0;
    return  getInstance().getApiUrl();
    }
}
