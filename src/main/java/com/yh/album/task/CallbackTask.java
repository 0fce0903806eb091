/*
 * AsyncTask base that reports through a TaskListener: a subclass's doWork runs on the worker
 * thread, sets the result and error fields and returns success, and the UI-thread callbacks turn
 * that into notifySucceed, notifyFailed, notifyFailedWithData or notifyCancelled. The AsyncTask's
 * own result is only the Boolean; the data travels in the result field.
 */
package com.yh.album.task;

import android.os.AsyncTask;

/**
 * 封装 AsyncTask，用于统一管理，异步执行任务。
 * <p>
 * 使用注意事项：<br>
 * 1.{@link #doWork(Object...)} 在子线程中，<br>
 * 2.onPreExecute(),onPostExecute(),onCancelled() 在UI线程中。
 *
 * @param <Params>   输入参数
 * @param <Progress> 进度
 * @param <Result>   执行结果
 */
public abstract class CallbackTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Boolean> {
    private TaskListener listener;
    protected Result result;
    protected Throwable error;

    public CallbackTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.notifyPreExecute();
        }
    }

    @Override
    protected Boolean doInBackground(Params... params) {
        return doWork(params);
    }

    protected Boolean doWork(Params... params) {
        // Reports failure by default, so a subclass that does not override doWork ends in
        // notifyFailed with a null error.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        dispatchResult(success);
    }

    protected void dispatchResult(Boolean success) {
        if (success) {
            if (listener != null) {
                listener.notifySucceed(result);
            }
        } else {
            // A failure that still set result passes it along; otherwise only error is passed,
            // which may be null.
            if (listener != null && result != null) {
                listener.notifyFailedWithData(error, result);
            } else if (listener != null) {
                listener.notifyFailed(error);
            }
        }
    }

    @Override
    protected void onCancelled() {
        try {
            this.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.notifyCancelled();
        }
    }

}
