/*
 * Unzips a file into a directory on a background thread and tells an ExtractListener whether it
 * worked. The constructor creates the target directory, extract returns 0 on success or -1 on any
 * exception, and deliverResult maps that to onResult(true) or onResult(false) on the UI thread
 * unless the task was cancelled.
 */
package com.yh.album.task;

import android.os.AsyncTask;
import android.util.Log;

import com.yh.album.basic.utils.AndroidUtils;

import java.io.File;
import java.io.IOException;

public class ZipExtractTask extends AsyncTask<Void, Integer, Integer> {
    private final String tag = "ZipExtractorTask";
    private final File zipFile;
    private final File targetDir;
    private ExtractListener listener;


    public ZipExtractTask(String zipFilePath, String targetDir, ExtractListener listener) {
        zipFile = new File(zipFilePath);
        this.targetDir = new File(targetDir);
        this.listener = listener;
        if (!this.targetDir.exists()) {
            // A failed mkdirs is only logged; construction still succeeds and extraction is still
            // tried.
            if (!this.targetDir.mkdirs()) {
                Log.e(tag, "Failed to make directories:" + this.targetDir.getAbsolutePath());
            }
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return extract();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgress(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        deliverResult(result);
    }

    /**
     * Any exception from the unzip, checked or not, becomes -1 after its stack trace is printed.
     */
    protected Integer extract() {
        try {
            AndroidUtils.unzip(zipFile.getAbsolutePath(), targetDir.getAbsolutePath());
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Empty hook for subclasses; it receives values given to publishProgress, on the UI thread.
     */
    protected void onProgress(Integer... values) {

    }

    protected void deliverResult(Integer result) {
        // A cancelled task calls no listener at all, not even onResult(false).
        if (!isCancelled()) {
            if (result == 0) {
                if (listener != null) {
                    listener.onResult(true);
                }
            } else {
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        }
    }

    public interface ExtractListener {
        void onResult(boolean result);
    }
}
