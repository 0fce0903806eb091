package com.lansosdk.videoeditor;

/** New file paths for the SDK's output. */
public class SDKFileUtils {

    public static String newFilePath(String dir, String suffix) {
        throw new UnsupportedOperationException();
    }

    public static String createFile(String dir, String suffix) {
        throw new UnsupportedOperationException();
    }
}
