package com.lansosdk.box;

/** Temp file paths and null-safe file helpers. */
public class FileUtils {

    public static String newTempPath(String suffix) {
        throw new UnsupportedOperationException();
    }

    public static String newFilePath(String dir, String suffix) {
        throw new UnsupportedOperationException();
    }

    public static boolean deleteFile(String path) {
        throw new UnsupportedOperationException();
    }

    public static String createVideoTempPath() {
        throw new UnsupportedOperationException();
    }

    public static String createAudioTempPath() {
        throw new UnsupportedOperationException();
    }

    public static boolean fileExists(String path) {
        throw new UnsupportedOperationException();
    }
}
