/*
 * True only when external storage is mounted with write access; a read-only mount counts as false.
 */
package com.yh.album.basic.utils;

import android.os.Environment;

/**
 * External storage checks.
 */
public class SdCardUtils {

    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
