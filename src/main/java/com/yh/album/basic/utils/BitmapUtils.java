package com.yh.album.basic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /** WeChat refuses a share thumbnail of 32 KB or more. */
    private static final int MAX_THUMB_BYTES = 32 * 1024;

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * True when the image file is at least minWidth x minHeight; only its bounds are decoded.
     */
    public static boolean isLargeEnough(String path, int minWidth, int minHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size is read and no pixels are allocated. A file that can't be decoded leaves
        // the size at -1, so the check fails for any positive minimum.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth >= minWidth && options.outHeight >= minHeight;
    }

    /** The bitmap scaled to exactly width x height. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** A frame near the start of the video, or null when it can't be read. */
    public static Bitmap getVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // release() declares IOException on newer SDKs, so it is caught here.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JPEG bytes of the bitmap scaled to fit size x size, at the highest quality that stays under
     * 32 KB (null for no bitmap); recycle frees the given bitmap afterwards.
     */
    public static byte[] compressThumb(Bitmap bitmap, int size, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        // Never above 1, so a small bitmap is not enlarged. For example, 1080x720 with size 150
        // gives scale 0.139, which is 150x100.
        float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // max(1, …) keeps a very thin image from rounding to a zero size.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        // Tries quality 100, 90, ... 10 and stops at the first result under 32 KB. After quality
        // 10 the result is returned even if it is still larger.
        do {
            out.reset();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() >= MAX_THUMB_BYTES && quality > 0);
        // createScaledBitmap can return the same bitmap when the size is unchanged. That one is
        // recycled only when recycle asks for it.
        if (thumb != bitmap) {
            thumb.recycle();
        }
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
