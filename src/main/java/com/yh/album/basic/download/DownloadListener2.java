/*
 * Callbacks for a download's lifecycle: start, progress in percent and bytes, finish with the file
 * path, pause, resume and failure.
 */
package com.yh.album.basic.download;

public interface DownloadListener2 {

	public void onStart();

	public void onProgress(long donePercent, long downloadSize, long totalSize);

	public void onFinished(String filePath);

	public void onPause2();

	public void onFailed();
	
	public void onResume2();
	
	
}
