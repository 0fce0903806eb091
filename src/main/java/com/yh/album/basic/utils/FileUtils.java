package com.yh.album.basic.utils;

import android.content.Context;

import com.yh.album.app.DeviceInfo;
import com.yh.album.listener.ProgressListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * App storage layout and file helpers. Directory paths returned here end with a separator.
 */
public class FileUtils {

    /**
     * Directory for the editor's temporary files and rendered videos, made if missing.
     */
    public static String getVideoPath() {
        // storageDir is joined directly, so it has to end with a separator.
        String path = DeviceInfo.storageDir + "video" + File.separator;
        createDirectory(path);
        return path;
    }

    /**
     * Directory the template zips are downloaded to and unpacked in, made if missing.
     */
    public static String getTemplatesPath(Context context) {
        File root = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage is unavailable, when
        // getExternalFilesDir gives null.
        if (root == null) {
            root = context.getFilesDir();
        }
        String path = new File(root, "templates").getAbsolutePath() + File.separator;
        createDirectory(path);
        return path;
    }

    /**
     * Directory of the cropped pictures; its parent is made if missing.
     */
    public static String getpicgroundPath() {
        createDirectory(DeviceInfo.storageDir);
        return DeviceInfo.storageDir + "pic" + File.separator;
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        // listFiles gives null for a plain file, so a file is deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Child results are ignored. The directory's own delete fails if any child is
                // left, and that is what gets returned.
                deleteRecursively(child);
            }
        }
        // Also false when nothing exists at the path.
        return file.delete();
    }

    /**
     * True when the directory exists afterwards.
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // Checked first because mkdirs gives false for a directory that already exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean copyFile(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // An existing dst is overwritten. If copying fails partway, the partial dst stays.
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads url to path, telling the listener the percent done as it goes and then that it
     * finished. False, with no partial file left at path, when the download fails.
     */
    public static boolean downloadFile(String url, String path, ProgressListener listener) {
        File file = new File(path);
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            in = conn.getInputStream();
            // -1 when the server gives no length. Then onProgress is never called, only
            // onDownloadFinished.
            long total = conn.getContentLength();
            createDirectory(file.getParent());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int percent = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                // Called only when the whole percent changes, so at most once per percent, e.g.
                // about every 100 KB of a 10 MB file.
                if (total > 0 && (int) (done * 100 / total) != percent) {
                    percent = (int) (done * 100 / total);
                    listener.onProgress(percent);
                }
            }
            // Closed before the listener hears, so the file is complete by then. Nulling out keeps
            // the catch from deleting it and finally from closing it again.
            out.close();
            out = null;
            listener.onDownloadFinished();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // The file is deleted only once it was opened for writing. A failure before that
            // leaves whatever was at path untouched.
            if (out != null) {
                closeQuietly(out);
                file.delete();
            }
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
