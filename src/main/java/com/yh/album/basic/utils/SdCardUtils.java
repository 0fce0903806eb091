package com.yh.album.basic.utils;

/**
 * External storage checks.
 */
public class SdCardUtils {

    public static boolean hasSdCard() {
        throw new UnsupportedOperationException();
    }
}
