/*
 * Records uncaught exceptions to a log file and then passes each one on. uncaughtException first
 * writes the thread name, app and device details and the stack trace, swallowing any failure of
 * that write. It then calls the handler that was the default when this one was built.
 */
package com.yh.album.basic.utils;

import android.content.Context;
import android.os.Build;

import com.yh.album.app.DeviceInfo;
import com.yh.album.app.GlobalApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to crash/crash-&lt;time&gt;.log under the app's files directory,
 * then hands it on to the handler that was the default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Takes whatever handler is the default at construction time, so build this before installing
     * it as the default.
     */
    public CrashHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            writeLog(thread, throwable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // With no earlier handler, nothing else runs after the log is written.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private void writeLog(Thread thread, Throwable throwable) throws Exception {
        Context context = GlobalApplication.getAppContext();
        if (context == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "crash");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // Names go down to the second; a second crash in the same second appends to the same file,
        // because the writer opens in append mode.
        File file = new File(dir, "crash-" + DateUtils.getTimestamp() + ".log");
        PrintWriter writer = new PrintWriter(new FileWriter(file, true));
        try {
            writer.println("time: " + DateUtils.getNow());
            writer.println("app: " + DeviceInfo.appVersionName + " (" + DeviceInfo.appVersionCode + ")");
            writer.println("device: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            writer.println("thread: " + thread.getName());
            throwable.printStackTrace(writer);
        } finally {
            writer.close();
        }
    }
}
