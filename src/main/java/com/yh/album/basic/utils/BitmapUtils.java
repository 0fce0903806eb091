package com.yh.album.basic.utils;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    public static Bitmap loadBitmap(String path) {
        throw new UnsupportedOperationException();
    }

    public static boolean isLargeEnough(String path, int minWidth, int minHeight) {
        throw new UnsupportedOperationException();
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        throw new UnsupportedOperationException();
    }

    public static Bitmap getVideoFrame(String videoPath) {
        throw new UnsupportedOperationException();
    }

    public static byte[] compressThumb(Bitmap bitmap, int maxKb, boolean recycle) {
        throw new UnsupportedOperationException();
    }
}
