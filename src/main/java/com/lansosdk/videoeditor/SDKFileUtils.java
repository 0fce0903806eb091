package com.lansosdk.videoeditor;

import android.util.Log;

import com.lansosdk.box.FileUtils;

import java.io.File;
import java.io.IOException;

/** New file paths for the SDK's output. */
public class SDKFileUtils {

    /** A new unique path in dir ending with suffix (e.g. ".mp4"). */
    public static String newFilePath(String dir, String suffix) {
        return FileUtils.newFilePath(dir, suffix);
    }

    /** Creates a new empty file in dir ending with suffix; gives its path. */
    public static String createFile(String dir, String suffix) {
        String path = newFilePath(dir, suffix);
        try {
            new File(path).createNewFile();
        } catch (IOException e) {
            Log.e("SDKFileUtils", "cannot create " + path + ": " + e.getMessage());
        }
        return path;
    }
}
