/*
 * Callback set for CallbackTask with every hook optional: each default only writes a debug log
 * line under tag, so subclasses override just the events they need.
 */
package com.yh.album.task;

import com.yh.album.basic.utils.SystemUtils;

public abstract class TaskListener {

    /**
     * Public and mutable; set it per listener to tell log lines apart.
     */
    public String tag = "OnTaskExecuteListener";

    public TaskListener() {
    }

    public void notifyPreExecute() {
        SystemUtils.logDebug(tag, "onPreExecute");
    }

    public void notifyCancelled() {
        SystemUtils.logDebug(tag, "onCancelled");
    }

    public void notifySucceed(Object res) {
        SystemUtils.logDebug(tag, "onSucceed");
    }

    public void notifyFailed(Throwable th) {
        SystemUtils.logDebug(tag, "onFailed");
    }

    public void notifyFailedWithData(Throwable th, Object res) {
        SystemUtils.logDebug(tag, "onFailed");
    }
}
