/*
 * Starts AsyncTasks on the shared thread pool so they run in parallel instead of one after
 * another, falling back to execute() below Honeycomb; start failures, such as running a task a
 * second time, are printed and swallowed.
 */
package com.yh.album.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public class TaskExecutor {


    @SuppressLint("NewApi")
    public static <P, T extends AsyncTask<P, ?, ?>> void executeAsync(T task, P... params) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("NewApi")
    public static <P, T extends CallbackTask<P, ?, ?>> void executeAsync(T task, P... params) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
