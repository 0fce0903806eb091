package com.lansosdk.box;

import java.io.File;

public class LanSoEditorBox {
    public static final String LOG_TAG = "LanSoEditorBox";
    public static final String VERSION_BOX = "1.0.0";
    private static String tempFileDir;

    public static void setTempFileDir(String dir) {
        // A trailing separator is added so file names can be appended directly; a null dir throws.
        tempFileDir = dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    public static String getTempFileDir() {
        if (tempFileDir == null) {
            // Defaults to the JVM temp folder on first use.
            setTempFileDir(System.getProperty("java.io.tmpdir"));
        }
        return tempFileDir;
    }
}
