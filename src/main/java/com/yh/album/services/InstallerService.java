/*
 * Installs a package file named by the FilePackageName extra. onStart reads that path and, when it
 * is non-empty, hands it to ActivityNavigator.installApk. Each lifecycle override logs its own
 * name through SystemUtils.log before delegating to IntentService. The install call runs in
 * onStart on the main thread, before super.onStart queues the intent for the worker.
 */
package com.yh.album.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.yh.album.basic.utils.ActivityNavigator;
import com.yh.album.basic.utils.SystemUtils;

/**
 *         安装服务：安装 FilePackageName 指定的安装包
 * 
 */
public class InstallerService extends IntentService {

    public InstallerService() {
	// IntentService uses this name for its worker thread.
	super("InstallerService");
    }

    @Override
    public void onCreate() {
	SystemUtils.log("onCreate");
	super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
	SystemUtils.log("onBind");
	return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	SystemUtils.log("onStartCommand");
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
	SystemUtils.log("setIntentRedelivery");
	super.setIntentRedelivery(enabled);
    }

    @Override
    public void onStart(Intent intent, int startId) {
	SystemUtils.log("onStart");
	Bundle bundle = intent.getExtras();
        try {
        	String localFilePath = bundle.getString("FilePackageName");
        	// A null or empty path skips installation without any message.
        	if(!TextUtils.isEmpty(localFilePath)){
        		ActivityNavigator
						.installApk(localFilePath);
        	}
		} catch (Exception e) {
			// Any exception from reading the extras or installing is printed and swallowed, so
			// super.onStart below still runs.
			e.printStackTrace();
		}
	// super.onStart queues the intent for onHandleIntent, which does nothing here; IntentService
	// then stops itself once its queue is empty.
	super.onStart(intent, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
	}

    @Override
    public void onDestroy() {
	SystemUtils.log("onDestroy");
	super.onDestroy();
    }

}
