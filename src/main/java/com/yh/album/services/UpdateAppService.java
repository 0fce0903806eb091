/*
 * Downloads an app update in the background and announces it when done. onStartCommand sets the
 * static DeviceInfo.downloadingUpdate flag, stores the URL, APK path and ReleaseInfo extras in
 * fields, and starts an UpdateTask. When the listener reports completion, it broadcasts the path
 * and release info on the com.yh.album.updateapp action. It then clears the flag and stops the
 * service.
 */
package com.yh.album.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.tangdou.datasdk.model.ReleaseInfo;
import com.yh.album.app.DeviceInfo;
import com.yh.album.listener.ProgressListener;
import com.yh.album.basic.utils.FileUtils;
import com.yh.album.task.TaskExecutor;

public class UpdateAppService extends BaseService {

	private String downloadUrl;
	private String apkPath;
	private ReleaseInfo releaseInfo;
	private final static String TAG = UpdateAppService.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// The flag is set before the null check, so a null-intent start also leaves it true until
		// some download finishes.
		DeviceInfo.downloadingUpdate = true;
		if (intent == null) {
			return Service.START_STICKY;
		} else {
			downloadUrl = intent.getStringExtra("downurl");
			apkPath = intent.getStringExtra("downpath");
			releaseInfo = (ReleaseInfo) intent.getSerializableExtra("info");
			// Index 0 is the URL and index 1 the destination path, matching download().
			TaskExecutor.executeAsync(new UpdateTask(new UpdateListener()),
					new String[]{downloadUrl, apkPath});
			return super.onStartCommand(intent, flags, startId);
		}
	}

	private class UpdateListener implements ProgressListener {

        @Override
		public void onProgress(int progress) {
			Log.d(TAG, "MyUpdateListener  progress : " + progress);
		}

        @Override
		public void onDownloadFinished() {
			Log.d(TAG, "MyUpdateListener  downFinish");
			// Receivers read the extras apppath and info. apkPath and releaseInfo are read from
			// the service fields at this moment, not captured when the task began.
			Intent intent = new Intent("com.yh.album.updateapp");
			intent.putExtra("apppath", apkPath);
			intent.putExtra("info", releaseInfo);
			sendBroadcast(intent);
			DeviceInfo.downloadingUpdate = false;
			stopSelf();
		}
	}

	private class UpdateTask extends AsyncTask<String, Void, Boolean> {

		private ProgressListener listener;

		public UpdateTask(ProgressListener listener) {
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return download(params);
		}

		protected Boolean download(String... params) {
			// Returns FileUtils.downloadFile's result; progress and completion reach the
			// UpdateListener given to the constructor.
			return FileUtils.downloadFile(params[0], params[1], listener);
		}
	}

}
