/*
 * Application class that sets up SDKs and static state when the process starts. onCreate records
 * the instance and app context first. Then, only in the main process (the process whose name
 * equals the package name), it reads the install channel via Walle, fills DeviceInfo, initializes
 * the LanSo editor, registers the update receiver and installs the crash handler. Umeng push setup
 * with Xiaomi and Huawei registration, and the one-time channel report, run in every process. They
 * read umeng_channel and umeng_channel_ID, which only initChannel sets, so other processes see the
 * empty defaults.
 */
package com.yh.album.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lansosdk.box.LanSoEditorBox;
import com.lansosdk.videoeditor.LanSoEditor;
import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.yh.album.R;
import com.yh.album.push.PushClickHandler;
import com.yh.album.basic.location.LocationData;
import com.yh.album.basic.location.LocationProvider;
import com.yh.album.basic.rpc.BasicRpc;
import com.yh.album.basic.utils.AnalyticsUtils;
import com.yh.album.basic.utils.AndroidUtils;
import com.yh.album.basic.utils.CrashHandler;
import com.yh.album.basic.utils.FileUtils;
import com.yh.album.basic.utils.LogUtils;
import com.yh.album.basic.utils.MapCleaner;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.basic.utils.SystemUtils;
import com.yh.album.services.InstallerService;
import com.yh.album.xmpush.UMPushIntentService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class GlobalApplication extends MultiDexApplication {
    public static final String KEY_TRANS = "transparent.png";
    public static final String KEY_WHITE = "white.png";
    public static final String KEY_WATER_MASK = "icon_logo_tangdou.png";
    /**
     * Static and shared by the whole process; clearLoginHandler sets it back to null.
     */
    public static Handler LoginHandler;
    public static final String TAG = "GlobalApplication";
    /**
     * instance and appContext are set at the start of onCreate; getGlobalApp and getAppContext
     * return null before that.
     */
    private static GlobalApplication instance;
    private static Context appContext;
    public static LocationProvider mLocationProviderGD;
    /**
     * updateLocation replaces this with a fresh object the first time it creates the provider.
     */
    public static LocationData mLocationData = new LocationData();
    public static final String SLEEP_INTENT = "org.videolan.vlc.SleepIntent";
    public static String share_id = "";
    public static boolean isfollow = false;
    public static PushClickHandler iPushClickOrDismiss;
    public final static String UPDATE_STATUS_ACTION = "com.umeng.message.example.action.UPDATE_STATUS";

    public static int eventCount = 1;
    public static int session = 1;
    public static String pageAction = "";
    /**
     * Set by initChannel. umeng_channel_ID stays empty unless the Walle channel string contains
     * "_".
     */
    public static String umeng_channel = "";
    public static String umeng_channel_ID = "";
    public static boolean mSkipUmPush = false;

    @Override
    public void onCreate() {
        super.onCreate();
        long start = System.currentTimeMillis();
        try {
            instance = this;
            appContext = getApplicationContext();

            // A null name, when no running process matches this pid, skips all main-process setup.
            String processName = getRunningProcessName(getApplicationContext());
            if (!TextUtils.isEmpty(processName) && getApplicationContext().getPackageName().equals(processName)) {
                // main process would execute here
                initChannel();
                // Runs after initChannel because it copies umeng_channel into DeviceInfo.channel.
                initPackageInfo();
                initLanSo();
                initAsyncTask();
                disableKeepAlive();

                AnalyticsUtils.trackActivityDuration();
                // An update apk that UpdateAppService announces goes to InstallerService.
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The "apppath" extra is passed on to InstallerService under the key
                        // "FilePackageName".
                        startService(new Intent(context, InstallerService.class)
                                .putExtra("FilePackageName", intent.getStringExtra("apppath")));
                    }
                }, new IntentFilter("com.yh.album.updateapp"));

                // Applies to every thread, and is set only in the main process.
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
            }
            initUMPush();
            registerChannel(umeng_channel_ID, umeng_channel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        long end = System.currentTimeMillis();
        // Logs the startup time in milliseconds.
        LogUtils.logInfo(TAG, "time:" + (end - start));
    }

    public static GlobalApplication getGlobalApp() {
        return instance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Reads the package info three times. A NameNotFoundException leaves the defaults 0 and
     * "0.0.0" for the version fields.
     */
    private void initPackageInfo() {
        try {
            DeviceInfo.appVersionCode = getApplicationContext().getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), 0).versionCode;
            DeviceInfo.appVersionName = getApplicationContext().getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), 0).versionName;
            DeviceInfo.isDebuggable = 0 != (getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DeviceInfo.channel = umeng_channel;
        DeviceInfo.packageName = getApplicationContext().getPackageName();
        DeviceInfo.initDeviceId(getApplicationContext());
        // isDebuggable is set to false right after it is computed from the flag. The debug and log
        // switches of AndroidUtils, AnalyticsUtils and LogUtils are also turned off, whatever the
        // build type.
        DeviceInfo.isDebuggable = false;
        AndroidUtils.debugEnabled = false;
        AnalyticsUtils.debugMode = false;
        LogUtils.getConfig().setEnabled(false).apply();
    }

    /**
     * Calls initSDK twice, first with no key and then with the named key file, and points the
     * editor's temp files at FileUtils' video path. Any exception is only logged.
     */
    private void initLanSo() {
        try {
            LanSoEditor.initSDK(getAppContext(), null);
            LanSoEditor.initSDK(getApplicationContext(), "xigua_LanSongSDK.key");
            LanSoEditorBox.setTempFileDir(FileUtils.getVideoPath());
            Log.i(TAG, "LanSoEditorBox version:" + LanSoEditorBox.VERSION_BOX);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The Umeng app key and message secret come from string resources, and the channel from
     * initChannel, so initChannel must run first to pass a real channel. The agent then gets its
     * display limits, message and click handlers, registration callback and intent service,
     * followed by Xiaomi and Huawei registration.
     */
    public void initUMPush() {
        UMConfigure.init(getAppContext(), getApplicationContext().getResources().getString(R.string.UMENG_APPKEY), umeng_channel,
                UMConfigure.DEVICE_TYPE_PHONE, getApplicationContext().getResources().getString(R.string.UMENG_MESSAGE_SECRET));
        PushAgent mPushAgent = PushAgent.getInstance(getApplicationContext());
        //消息显示条目数
        try {
            mPushAgent.setDisplayNotificationNumber(3);
            //是否关闭通知声音
            mPushAgent.setNotificationPlaySound(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        UmengMessageHandler messageHandler = new UmengMessageHandler() {

            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                // The Handler binds to the Looper of whatever thread the SDK calls this method on.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "push  OnClick");
                        //自定义消息的点击统计
                        UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
                        Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public Notification getNotification(Context context, UMessage msg) {
                switch (msg.builder_id) {
                    // For builder_id 1, returns a Notification from an empty builder with nothing
                    // set on it.
                    case 1:
                        Notification.Builder builder = new Notification.Builder(context);
                        return builder.getNotification();
                    default:
                        //默认为0，若填写的builder_id并不存在，也使用默认。
                        return super.getNotification(context, msg);
                }
            }
        };
        mPushAgent.setMessageHandler(messageHandler);
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                // Clicks on notifications with a custom action show the custom payload as a long
                // toast.
                Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
            }

        };

        mPushAgent.setNotificationClickHandler(notificationClickHandler);
        LogUtils.logDebug(TAG, "mPushAgent.register");
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回deviceToken deviceToken是推送消息的唯一标志
                Log.i(TAG, "device token: " + deviceToken);
                // The token is stored in preferences, and then UPDATE_STATUS_ACTION is broadcast
                // so that listeners can refresh. A failure is only logged.
                PrefsUtils.setXgToken(GlobalApplication.appContext, deviceToken);
                getApplicationContext().sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
            }

            @Override
            public void onFailure(String code, String message) {
                Log.i(TAG, "umpush register fail= " + code + " --> " + message);
            }
        });

        mPushAgent.setPushIntentServiceClass(UMPushIntentService.class);
        // xiaomi, huawei
        MiPushRegistar.register(getApplicationContext(), getApplicationContext().getString(R.string.XIAOMI_ID), getApplicationContext().getString(R.string.XIAOMI_KEY));
        HuaWeiRegister.register(getApplicationContext());

        // 小米推送日志开关
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d("GlobalApplication", content, t);
            }

            @Override
            public void log(String content) {
                Log.d("GlobalApplication", content);
            }
        };
        // Routes the Xiaomi push SDK's logs to Logcat at debug level; the tag passed to setTag is
        // ignored.
        Logger.setLogger(getApplicationContext(), newLogger);
    }

    public void initAsyncTask() {
        try {
            // 提前加载AsyncTask类
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            SystemUtils.log(e);
            e.printStackTrace();
        }
    }

    /**
     * The provider is created on the first call, which also resets mLocationData. Later calls
     * reuse the same provider.
     */
    public void updateLocation() {
        if (mLocationProviderGD != null) {
            mLocationProviderGD.requestLocation();
        } else {
            mLocationData = new LocationData();
            mLocationProviderGD = new LocationProvider(getApplicationContext());
            mLocationProviderGD.requestLocation();
        }
    }

    private void disableKeepAlive() {
        try {
            // Applies only below API level 8; on newer devices this method changes nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources getAppResources() {
        // Returns null when called before onCreate has set appContext.
        return appContext == null ? null : appContext.getResources();
    }

    public static void clearLoginHandler() {
        LoginHandler = null;
    }

    private static long maxMemory = Runtime.getRuntime().maxMemory();
    private static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private static int quality = 100;

    /**
     * 渠道上报
     */
    private void reportChannel(final String semId, final String act) {
        // Nothing is sent for an empty id. removeEmptyValues drops empty parameters, and the null
        // callbacks mean the server's reply is not handled.
        if (!TextUtils.isEmpty(semId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("ac", act);
            params.put("c", semId);
            MapCleaner.removeEmptyValues(params);
            BasicRpc.getInstance().execute(null, BasicRpc.getBasicService().sendsemId(params), null);
        }
    }

    // 通过 Walle 读取渠道及渠道ID
    private void initChannel() {
        // "abc_123" gives the channel "abc" and the id "123"; only the first two parts are used.
        // "_123" sets the id "123" but falls back to the UMENG_CHANNEL resource for the channel.
        // "abc_" splits into one part, so m[1] throws and the catch applies the resource channel
        // with no id.
        try {
            ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(getApplicationContext());
            if (channelInfo != null) {
                String _umeng_channel = channelInfo.getChannel();
                String _umeng_channel_ID = "";
                //截取channel_id
                if (!TextUtils.isEmpty(_umeng_channel)) {
                    if (_umeng_channel.contains("_")) {
                        String[] m = _umeng_channel.split("_");
                        _umeng_channel = m[0];
                        _umeng_channel_ID = m[1];
                        umeng_channel_ID = _umeng_channel_ID;
                    }
                    if (!TextUtils.isEmpty(_umeng_channel)) {
                        umeng_channel = _umeng_channel;
                    } else {
                        umeng_channel = getApplicationContext().getResources().getString(R.string.UMENG_CHANNEL);
                    }
                } else {
                    umeng_channel = getApplicationContext().getResources().getString(R.string.UMENG_CHANNEL);
                }
            } else {
                umeng_channel = getApplicationContext().getResources().getString(R.string.UMENG_CHANNEL);
            }
        } catch (Exception e) {
            e.printStackTrace();
            umeng_channel = getApplicationContext().getResources().getString(R.string.UMENG_CHANNEL);
        }
    }

    // 渠道上报

    private void registerChannel(String _umeng_channel_ID, String _umeng_channel) {
        // 渠道ID不为空时只上报一次，渠道为bdsem时按sem上报
        Log.e("TDGlobalApplication", "GlobalApplication registerUmeng channelid " + _umeng_channel_ID + " channel " + _umeng_channel);
        // The once-only guard is the isGuide preference, which is set right after reportChannel
        // returns, whatever the request's result. With an empty id, nothing is reported.
        try {
            if (!TextUtils.isEmpty(_umeng_channel_ID)) {
                if (!TextUtils.isEmpty(_umeng_channel) && _umeng_channel.equals("bdsem")) {
                    if (!PrefsUtils.isGuide(getApplicationContext())) {
                        reportChannel(_umeng_channel_ID, "sem");
                        PrefsUtils.setGuide(getApplicationContext(), true);
                    }

                } else {
                    if (!PrefsUtils.isGuide(getApplicationContext())) {
                        reportChannel(_umeng_channel_ID, "channel");
                        PrefsUtils.setGuide(getApplicationContext(), true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the name of the entry whose pid matches this process. It returns null if the list is
     * null or no entry matches.
     */
    private String getRunningProcessName(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
        if (services == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo process : services) {
            if (process.pid == android.os.Process.myPid() && process.processName != null) {
                return process.processName;
            }
        }
        return null;
    }
}
