/*
 * Holds process-wide device and app identity in static fields, filled lazily from Android system
 * services and the default shared preferences. Each identifier getter caches its first non-empty
 * result in a static field, so later calls skip the system lookup. The device id and GUID are also
 * saved in preferences, so they stay the same across restarts. Version, channel and package name
 * are written from outside by GlobalApplication's startup. deviceId keeps its default until
 * initDeviceId has run.
 */
package com.yh.album.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.basic.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceInfo {
    /**
     * Computed once, at class load, from the external storage root plus a fixed folder name.
     */
    public static final String storageDir = Environment.getExternalStorageDirectory()+"/photoalbum/";
    public static int appVersionCode;
    public static String appCode = "squaredance";
    public static String channel = "";
    public static String packageName = "";
    /**
     * Stays "UNKNOWN" until initDeviceId runs, and again whenever neither preferences nor the
     * system supply an id.
     */
    public static String deviceId = "UNKNOWN";
    public static String appVersionName = "0.0.0";
    public static String deviceModel = Build.MODEL;
    public static boolean isDebuggable;
    public static boolean flagReady =false;
    public static long  apiBaseUrlTime = 0;
    public static boolean downloadingUpdate;
    public static String apiBaseUrl = "";
    /**
     * Cache fields: null or empty means the matching getter will query the system on its next
     * call.
     */
    public static String imei = null;
    public static String extraOne = null;
    public static String extraTwo = null;
    public static String macAddress = null;
    public static String extraThree = null;
    public static String guid = null;
    /**
     * Filled later, on a posted Runnable inside getUserAgent, and also mirrored in PrefsUtils.
     */
    private static String userAgent = "";

    /**
     * Returns the MD5 of ANDROID_ID, whatever SystemUtils.md5 gives for it; null when the system
     * has no ANDROID_ID.
     */
    public static synchronized String getAndroidId(Context c) {
        String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Because of the hashing, what initDeviceId stores under "DeviceID" is the digest, not the
        // raw setting.
        return androidId == null ? null : SystemUtils.md5(androidId);
    }

    /**
     * A value already stored under "DeviceID" wins, so the id stays fixed once written. Only when
     * it is absent is ANDROID_ID hashed and saved. If both sources are null, nothing is stored and
     * the next call tries again.
     */
    public static void initDeviceId(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String androidId = prefs.getString("DeviceID", null);
        if (androidId == null) {
            androidId = getAndroidId(c);
            if (androidId != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
                editor.putString("DeviceID", androidId);
                editor.apply();
            }
        }
        if (androidId != null) {
            deviceId = androidId;
        } else {
            deviceId = "UNKNOWN";
        }
    }

    /**
     * Empty and "UNKNOWN" both count as not cached. A denied READ_PHONE_STATE is therefore checked
     * again on every call, and returns "UNKNOWN" without touching TelephonyManager.
     */
    public static String getImei(Context c) {
        if (TextUtils.isEmpty(imei) || "UNKNOWN".equals(imei)) {
            TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                imei = "UNKNOWN";
                return imei;
            }
            if (manager.getDeviceId() != null) {
                imei = manager.getDeviceId();
            } else {
                // This fallback is the raw ANDROID_ID, not the hashed form that getAndroidId
                // returns.
                imei = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (TextUtils.isEmpty(imei)) {
                imei = "UNKNOWN";
            }
            return imei;
        } else {
            return imei;
        }
    }

    /**
     * getSimOperator yields MCC followed by MNC. Three groups of codes map to three carrier
     * labels; any other code, including an empty one when there is no SIM, leaves "UNKNOWN".
     */
    private static String getOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorType = "UNKNOWN";

        String simOperator = telephonyManager.getSimOperator();
        if (simOperator != null) {
            switch (simOperator) {
                case "46000":
                case "46002":
                case "46007":
                    operatorType = "移动";
                    break;
                case "46001":
                    operatorType = "联通";
                    break;
                case "46003":
                    operatorType = "电信";
                    break;
            }
        }
        if (TextUtils.isEmpty(operatorType)) operatorType = "UNKNOWN";
        return operatorType;
    }

    /**
     * Once set, it lasts for the life of the process, so later connectivity changes are not seen.
     */
    private static String cachedNetwork;

    /**
     * On an active mobile link, the carrier comes from that link's extra info (usually the APN
     * name). On Wi-Fi or with no active link, it scans all networks, and only when at most one
     * name is known does it fall back to the SIM code. Example: active "cmnet" gives the first
     * label, and so does active Wi-Fi with list ["WIFI", "cmnet"].
     */
    public static String getNetworkOperator(Context c) {
        if (!TextUtils.isEmpty(cachedNetwork)) return cachedNetwork;
        String network = "UNKNOWN";
        String networkType = getActiveNetworkType(c);
        List<String> networkList = getNetworkList(c);
        if (networkType != null && !networkType.equals("WIFI")) {
            switch (networkType) {
                case "cmwap":
                case "cmnet":
                    network = "移动";
                    break;
                case "uniwap":
                case "3gwap":
                case "uninet":
                case "3gnet":
                    network = "联通";
                    break;
                case "ctwap":
                case "ctnet":
                    network = "电信";
                    break;
                default:
                    network = "UNKNOWN";// I still don't know what type of network
            }
        } else {
            // With two or more names, "WIFI" is dropped and the first remaining entry decides. The
            // order of that entry follows getAllNetworkInfo.
            if (networkList.size() > 1) {
                networkList.remove("WIFI");
                switch (networkList.get(0)) {
                    case "cmwap":
                    case "cmnet":
                        network = "移动";
                        break;
                    case "uniwap":
                    case "3gwap":
                    case "uninet":
                    case "3gnet":
                        network = "联通";
                        break;
                    case "ctwap":
                    case "ctnet":
                        network = "电信";
                        break;
                    default:
                        network = "UNKNOWN";// I still don't know what type of network
                }
            } else {
                network = getOperatorName(c);
            }
        }
        cachedNetwork = network;
        return network;
    }

    /**
     * Wi-Fi entries contribute "WIFI" and all others contribute their extra info. Null extra info
     * is skipped and duplicates are kept out, so the list can be empty.
     */
    public static List<String> getNetworkList(Context context) {
        ConnectivityManager mgrConn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] all = mgrConn.getAllNetworkInfo();
        List<String> actives = new ArrayList<>();
        if (all != null) {
            for (NetworkInfo net : all) {
                String type;
                if (net.getTypeName().equals("WIFI")) {
                    type = net.getTypeName();
                } else {
                    type = net.getExtraInfo();
                }
                if (type != null && !actives.contains(type)) {
                    actives.add(type);
                }
            }
        }
        return actives;
    }

    /**
     * Returns null when there is no active network or it is not available. Otherwise it returns
     * "WIFI" or the extra info, and the extra info itself may be null.
     */
    public static String getActiveNetworkType(Context context) {
        String type = null;
        ConnectivityManager mgrConn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = mgrConn.getActiveNetworkInfo();
        if (active != null && active.isAvailable()) {
            if (active.getTypeName().equals("WIFI")) {
                type = active.getTypeName();
            } else {
                type = active.getExtraInfo();
            }
        }
        return type;
    }

    /**
     * Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". An empty result becomes
     * "UNKNOWN", which is non-empty and therefore stays cached.
     */
    public static String getMacAddress(Context context) {
        if (!TextUtils.isEmpty(macAddress)) return macAddress;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        macAddress = info.getMacAddress();
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = "UNKNOWN";
        } else {
            macAddress = macAddress.replace(":", "");
        }
        return macAddress;
    }

    /**
     * The lookup order is the memory cache, then the "guid" preference, then a new createGuid
     * value that is saved for later runs.
     */
    public static String getGuid(Context context) {
        if (!TextUtils.isEmpty(guid))
            return guid;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString("guid", null);
        if (TextUtils.isEmpty(id)) {
            id = createGuid();
            if (!TextUtils.isEmpty(id)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("guid", id);
                editor.apply();
            }
        }
        if (id != null) {
            guid = id;
        } else {
            guid = "UNKNOWN";
        }
        return guid;
    }

    /**
     * Joins the segments at offsets 0-8, 9-13, 14-18, 19-23 and 24-end of the 36-character UUID
     * text. This drops its four hyphens and leaves 32 hex characters.
     */
    public static String createGuid() {
        UUID uuid = UUID.randomUUID();
        String uuidNew = uuid.toString();
        uuidNew = uuidNew.substring(0, 8) + uuidNew.substring(9, 13) + uuidNew.substring(14, 18) + uuidNew.substring(19, 23) + uuidNew.substring(24);
        return uuidNew;
    }

    /**
     * On a miss it posts to a Handler on the caller's Looper and returns the field, which is still
     * empty. The first call therefore yields "", and later calls see the value once the Runnable
     * has run.
     */
    public static String getUserAgent(final Context context) {
        if (!TextUtils.isEmpty(userAgent))
            return userAgent;
        try {
            // new Handler() needs a Looper on the calling thread. Without one it throws, the catch
            // logs it, and the empty value is returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // A saved copy in PrefsUtils is preferred. A WebView is built only when none
                    // exists, and its default agent string is then saved.
                    if (TextUtils.isEmpty(PrefsUtils.getUserAgent(context))) {
                        WebView webview = new WebView(context);
                        webview.layout(0, 0, 0, 0);
                        userAgent = webview.getSettings().getUserAgentString();
                        PrefsUtils.setUserAgent(context, userAgent);
                    } else {
                        userAgent = PrefsUtils.getUserAgent(context);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userAgent;
    }
}
