/*
 * Logs each Service lifecycle callback under one debug tag, prefixed with the runtime subclass's
 * simple name, then defers to the default Service behaviour. Subclasses that extend it and call
 * super get the same trace for free. onBind returns null, so services built on it can be started
 * but offer nothing to binding clients.
 */
package com.yh.album.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.yh.album.basic.utils.AndroidUtils;

public class BaseService extends Service {
	
	@Override
	public void onCreate() {
		// getClass() reads the runtime type, so an UpdateAppService instance logs
		// "UpdateAppService onCreate", not "BaseService onCreate".
		AndroidUtils.debugLog("chuanbang.service", String.format("%s %s", this.getClass()
				.getSimpleName(), "onCreate"));
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		AndroidUtils.debugLog("chuanbang.service", String.format("%s %s", this.getClass()
				.getSimpleName(), "onDestroy"));
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AndroidUtils.debugLog("chuanbang.service", String.format("%s %s", this.getClass()
				.getSimpleName(), "onStartCommand"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		AndroidUtils.debugLog("chuanbang.service", String.format("%s %s", this.getClass()
				.getSimpleName(), "onBind"));
		// Null means no IBinder is offered to clients that try to bind.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AndroidUtils.debugLog("chuanbang.service", String.format("%s %s", this.getClass()
				.getSimpleName(), "onUnbind"));
		return super.onUnbind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		AndroidUtils.debugLog("chuanbang.service", String.format("%s %s", this.getClass()
				.getSimpleName(), "onStart"));
		super.onStart(intent, startId);
	}

	@Override
	public void onRebind(Intent intent) {
		AndroidUtils.debugLog("chuanbang.service", String.format("%s %s", this.getClass()
				.getSimpleName(), "onRebind"));
		super.onRebind(intent);
	}
}
