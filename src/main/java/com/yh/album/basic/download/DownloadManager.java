package com.yh.album.basic.download;

import android.content.Context;

/**
 * Runs download tasks, one file each.
 */
public class DownloadManager {

    public static DownloadManager getInstance(Context context) {
        throw new UnsupportedOperationException();
    }

    public DownloadInfo findTask(String url) {
        throw new UnsupportedOperationException();
    }

    public void removeTask(DownloadInfo info) {
        throw new UnsupportedOperationException();
    }

    public boolean containsTask(DownloadInfo info) {
        throw new UnsupportedOperationException();
    }

    public void addTask(DownloadInfo info, boolean isMp3) {
        throw new UnsupportedOperationException();
    }

    public void setDownloadListener(DownloadInfo info, DownloadListener listener) {
        throw new UnsupportedOperationException();
    }
}
