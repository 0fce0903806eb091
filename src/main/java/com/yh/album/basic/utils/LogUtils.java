/*
 * Logs debug, info and error messages through android.util.Log while a shared switch is on; Config
 * sets that switch.
 */
package com.yh.album.basic.utils;

import android.util.Log;

/**
 * App logger over android.util.Log that can be switched off through getConfig().
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "LogUtils";

    private static final Config config = new Config();

    /**
     * Volatile, so a change made by apply() on one thread is seen by logging on other threads.
     */
    private static volatile boolean enabled = true;

    public static Config getConfig() {
        return config;
    }

    public static void logDebug(String tag, String msg) {
        if (enabled) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (enabled) {
            Log.i(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tagOf(tag), String.valueOf(msg));
        }
    }

    /**
     * A null or empty tag falls back to DEFAULT_TAG.
     */
    private static String tagOf(String tag) {
        return tag == null || tag.length() == 0 ? DEFAULT_TAG : tag;
    }

    /**
     * Settings of the logger; a change takes effect on apply().
     */
    public static class Config {
        /**
         * Held apart from LogUtils.enabled until apply() copies it over.
         */
        private boolean enabled = true;

        public Config setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public void apply() {
            LogUtils.enabled = enabled;
        }
    }
}
