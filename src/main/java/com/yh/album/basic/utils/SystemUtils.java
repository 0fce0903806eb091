/*
 * Device and process helpers: debug logging tagged with the caller's method and line, MD5 hex
 * hashing, a check whether this app's process is in the foreground, and a memory cleaner. The
 * cleaner kills background processes of packages that are neither on a prefix white list nor home
 * launchers. A static initializer records whether the API level is supported and the model is not
 * one of four excluded HTC devices. The launcher list is cached in a static list after the first
 * non-empty query.
 */
package com.yh.album.basic.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.yh.album.app.DeviceInfo;
import com.yh.album.app.GlobalApplication;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SystemUtils {
    private static final boolean isSupported;
    static {
        HashSet<String> exceptModels = new HashSet<String>();
        exceptModels.add("HTC One V");
        exceptModels.add("HTC One S");
        exceptModels.add("HTC One X");
        exceptModels.add("HTC One XL");

        isSupported = isApiLevelSupported() && !exceptModels.contains(Build.MODEL);
    }

    public static void logDebug(String tag, Object log) {
        if (DeviceInfo.isDebuggable){
            // Index 3 is a fixed stack depth, so calls going through log() add a frame and report
            // a different method than direct calls.
            String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            String line = Integer.toString(Thread.currentThread().getStackTrace()[3].getLineNumber());

            Log.d(tag, methodName+"():"+line+"> "+log);
        }
    }

    public static void log(Object log) {
        logDebug("com.example.applog", log);
    }

    public static String md5(String text) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            // BigInteger(1, ...) reads the digest as a positive number and %032x left-pads with
            // zeros, so a digest starting with byte 0x0a keeps its leading 0 and the result has 32
            // hex digits. getBytes uses the platform default charset, and the result is null if
            // MD5 is unavailable.
            hash = String.format("%1$032x", new BigInteger(1, digest.digest()));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }


    private static List<String> homePackages = new ArrayList<String>();

    private static boolean isHomePackage(Context ctx, String pkg) {
        List<String> packages = getHomePackages(ctx);
        return packages.contains(pkg);
    }

    private static List<String> getHomePackages(Context ctx) {
        // A list left empty by a query with no results is queried again on the next call; once
        // filled, it is never refreshed.
        if (homePackages != null && !homePackages.isEmpty()) return homePackages;

        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homeInfoList = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo item : homeInfoList){
            homePackages.add(item.activityInfo.packageName);
        }
        return homePackages;
    }

    //try to kill the background processes outside the white list,
    //whitelistedPkg: a package which you want to keep alive
    @SuppressLint("NewApi")
    public static long killBackgroundApps(Context ctx, String whitelistedPkg) {

        // Entries are matched as package-name prefixes, so "com.google" also keeps
        // "com.google.android.gms".
        String[] whiteList = {
                whitelistedPkg, //white list
                ctx.getPackageName(),
                "com.google",
                "android",
                "com.android",
                "com.tencent.mm",
                "com.sina.weibo",

        };


        //startup info
        ActivityManager.MemoryInfo memBefore = new ActivityManager.MemoryInfo();
        // The available-memory reading taken before any work is the baseline for the returned
        // difference.
        final ActivityManager lActivityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        lActivityManager.getMemoryInfo(memBefore);
        long availMemBefore = memBefore.availMem;


        //call freeStorage through reflection when the package manager has it
        PackageManager pm = ctx.getPackageManager();
        Method[] methods = pm.getClass().getDeclaredMethods();
        // Only the first declared method named freeStorage is tried; it is called with 0 bytes and
        // a null second argument, and a failure is only logged.
        for (Method m : methods) {
            if (m.getName().equals("freeStorage")) {
                log("Optimized: freeStorage");
                try {
                    long desiredFreeStorage = 0; // Request for 0 bytes free
                    m.invoke(pm, desiredFreeStorage , null);
                } catch (Exception e) {
                    log("Optimized: freeStorage failed due to perimssion denied");
                }
                break;
            }
        }


        //kill the processes that are not white listed
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appInfo : apps) {
            String[] pkgList = appInfo.pkgList;
            // Packages of one process are checked in order. The first one that is neither
            // prefix-whitelisted nor a home package gets the whole process killed and ends the
            // scan of that process.
            for(String pkgName:pkgList) {
                boolean killFlag = true;

                for(String white:whiteList) {
                    if (pkgName.startsWith(white) || isHomePackage(ctx, pkgName)) {
                        killFlag = false;
                        break;
                    }
                }
                if (killFlag) {
                    log("Killing " + pkgName);
                    am.killBackgroundProcesses(appInfo.processName);
                    break;
                }
                else {
                    log("Ignored Killing " + pkgName);
                }
            }
        }




        //sleep half a second
        try {Thread.sleep(500);} catch (InterruptedException e) {}


        //get new info and calculate the kill result
        lActivityManager.getMemoryInfo(memBefore);
        long availMemAfter = memBefore.availMem;
        // The same MemoryInfo object is refilled for the after reading. Math.abs makes the result
        // a magnitude, so a drop in free memory is reported the same as a gain: 800 MB before and
        // 850 MB after gives 50 MB.
        long diff = Math.abs(availMemAfter - availMemBefore);

        log("Optimized : before " + availMemBefore + ", after " + availMemAfter + ", diff=" + diff);


        return diff;


    }


    /**
     * Matches only the process named exactly after the package with IMPORTANCE_FOREGROUND; a null
     * process list gives false.
     */
    public static boolean isAppInForeground() {
        String packageName = null;
        ActivityManager activityManager = (ActivityManager) GlobalApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        packageName = GlobalApplication.getAppContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
            .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    //test if the version is supported
    public static boolean isApiLevelSupported() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {//4.0
            return true;
        }
        return false;
    }
}
