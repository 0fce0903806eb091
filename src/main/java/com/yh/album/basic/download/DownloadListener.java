/*
 * Callbacks for one download task's lifecycle: start, pause, stop, failure, progress and finished
 * path.
 */
package com.yh.album.basic.download;

/**
 * Events of one download task.
 */
public interface DownloadListener {

    void onDownloadStart();

    void onDownloadPause();

    void onDownloadFail();

    void onDownloadStop();

    void onDownloadProgress(long current, long total, long speed);

    void onDownloadFinish(String filepath);
}
