package com.lansosdk.box;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/** Temp file paths and null-safe file helpers. */
public class FileUtils {

    /**
     * Shared by all callers, so two calls in the same millisecond still get different names.
     */
    private static final AtomicInteger count = new AtomicInteger();

    /** A new path with that suffix ("m4a" or ".m4a") in LanSoEditorBox's temp folder. */
    public static String newTempPath(String suffix) {
        return newFilePath(LanSoEditorBox.getTempFileDir(), suffix);
    }

    /** A path no other call has given, in dir (made if missing), ending in suffix. */
    public static String newFilePath(String dir, String suffix) {
        File folder = new File(dir);
        folder.mkdirs();
        // "m4a" and ".m4a" both end up as ".m4a"; a null suffix throws.
        if (!suffix.startsWith(".")) {
            suffix = "." + suffix;
        }
        File file;
        // Time plus counter gives a new name; the loop also skips names a file already has on
        // disk, e.g. from an earlier run.
        do {
            file = new File(folder, System.currentTimeMillis() + "_" + count.incrementAndGet() + suffix);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    public static boolean deleteFile(String path) {
        // False for null, a missing file or a failed delete.
        return path != null && new File(path).delete();
    }

    public static String createVideoTempPath() {
        return newTempPath(".mp4");
    }

    public static String createAudioTempPath() {
        return newTempPath(".m4a");
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }
}
