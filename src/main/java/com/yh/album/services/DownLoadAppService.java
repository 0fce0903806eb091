/*
 * Downloads a file on a background task when started with a URL and a target path, then passes
 * that path to ActivityNavigator.installApk and stops itself. onStartCommand reads the two extras
 * into fields and hands them to a DownloadTask. When the download finishes, the DownloadListener
 * reads downloadPath from the field, so that field must stay set until then.
 */
package com.yh.album.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.yh.album.listener.ProgressListener;
import com.yh.album.basic.utils.ActivityNavigator;
import com.yh.album.basic.utils.FileUtils;
import com.yh.album.task.TaskExecutor;

public class DownLoadAppService extends BaseService {

    private String downloadUrl;
    private String downloadPath;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DownLoadAppService", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DownLoadAppService", "onStartCommand");
        if (intent != null) {
            downloadUrl = intent.getStringExtra("downurl");
            downloadPath = intent.getStringExtra("downpath");
            // The array order matters: DownloadTask reads index 0 as the URL and index 1 as the
            // destination path.
            TaskExecutor.executeAsync(new DownloadTask(new DownloadListener()),
                    new String[]{downloadUrl, downloadPath});
            return super.onStartCommand(intent, flags, startId);
        } else {
            // With no intent there is nothing to download, and START_STICKY keeps the service
            // eligible to be restarted.
            return Service.START_STICKY;
        }
    }

    private class DownloadListener implements ProgressListener {

	@Override
	public void onProgress(int progress) {
	    Log.d("DownLoadAppService",
		    "MyUpdateListener  progress : " + progress);
	}

	@Override
	public void onDownloadFinished() {
	    Log.d("DownLoadAppService",
		    "MyUpdateListener  downFinish");
	    // Install failures are only printed, so stopSelf below still runs.
	    try {
	    	ActivityNavigator
					.installApk(downloadPath);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    stopSelf();
	}
    }

    private class DownloadTask extends AsyncTask<String, Void, Boolean> {

	private ProgressListener listener;

	public DownloadTask(ProgressListener listener) {
	    this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
	    return downloadFile(params);
	}

	protected Boolean downloadFile(String... params) {
	    // params[0] is the URL and params[1] the destination path; progress and completion are
	    // reported through listener.
	    return FileUtils.downloadFile(params[0], params[1], listener);
	}

    }

}
