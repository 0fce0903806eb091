package com.yh.album.listener;

/**
 * Progress of a file download, in percent.
 */
public interface ProgressListener {

    /**
     * From 0 to 100, and only when the download's total size is known.
     */
    void onProgress(int progress);

    /**
     * Called once the file is fully written and closed; never called after a failure.
     */
    void onDownloadFinished();
}
