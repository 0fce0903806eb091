/*
 * tasks maps each url to the task now running for it and listeners maps a task to its listener,
 * both guarded by the manager's lock. A task counts as running only while tasks still maps its url
 * to that same object, so adding another task for the url or removing it makes the old worker stop
 * at its next read and drops its queued events. Events are posted to the main looper and the
 * listener is resolved there, not on the worker.
 */
package com.yh.album.basic.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs download tasks, one file each: every task downloads on its own worker thread into
 * directory + fileName, and its listener hears start, progress, finish and failure on the main
 * thread. A failed download deletes its partial file; a removed task stops without a word.
 */
public class DownloadManager {

    private static DownloadManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, DownloadInfo> tasks = new HashMap<>();
    private final Map<DownloadInfo, DownloadListener> listeners = new HashMap<>();

    private DownloadManager() {
    }

    /**
     * Lazily creates the one shared manager under the class lock.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public synchronized DownloadInfo findTask(String url) {
        return tasks.get(url);
    }

    /**
     * Drops the url entry only if it still points at this task, so removing a replaced task leaves
     * the newer task for that url running.
     */
    public synchronized void removeTask(DownloadInfo info) {
        if (tasks.get(info.getUrl()) == info) {
            tasks.remove(info.getUrl());
        }
        listeners.remove(info);
    }

    /**
     * True when any task is kept for this url, not necessarily this object.
     */
    public synchronized boolean containsTask(DownloadInfo info) {
        return tasks.containsKey(info.getUrl());
    }

    /**
     * Starts the download; isMp3 only said which table the task was kept in, and tasks are not
     * stored here.
     */
    public synchronized void addTask(final DownloadInfo info, boolean isMp3) {
        // Replacing an earlier task for the same url makes that task's isRunning false, so its
        // worker quits at its next read.
        tasks.put(info.getUrl(), info);
        // Every call starts a new thread; there is no pool or limit on concurrent downloads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(info);
            }
        }, "download").start();
    }

    public synchronized void setDownloadListener(DownloadInfo info, DownloadListener listener) {
        listeners.put(info, listener);
    }

    private synchronized boolean isRunning(DownloadInfo info) {
        return tasks.get(info.getUrl()) == info;
    }

    private void download(final DownloadInfo info) {
        final File file = new File(info.getDirectory() + info.getFileName());
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // Posted before connecting, so the listener hears the start even if the connection then
        // fails.
        deliver(info, new Event() {
            @Override
            public void send(DownloadListener listener) {
                listener.onDownloadStart();
            }
        });
        try {
            connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any code other than 200, other 2xx codes included, becomes an IOException and so
            // takes the fail path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + info.getUrl());
            }
            // -1 when the server gives no length; progress events are then never sent, though the
            // download still finishes.
            final long total = connection.getContentLengthLong();
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long startTime = SystemClock.elapsedRealtime();
            long done = 0;
            long lastPercent = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Checked before writing each chunk; returning here keeps the partial file and
                // sends neither finish nor fail, while finally still closes the streams.
                if (!isRunning(info)) {
                    return;
                }
                out.write(buffer, 0, len);
                done += len;
                // Progress goes out once per whole percent, and only when the length is known.
                if (total > 0 && done * 100 / total != lastPercent) {
                    // Example: with total 200000, done 8192 gives 4, so one event goes out, and
                    // the next only once done reaches 10000, giving 5.
                    lastPercent = done * 100 / total;
                    final long current = done;
                    // Average bytes per second since the transfer began; the max(1, ...) avoids
                    // dividing by zero within the first millisecond, e.g. 8192 bytes after 4 ms
                    // gives 2048000.
                    final long speed = done * 1000 / Math.max(1, SystemClock.elapsedRealtime() - startTime);
                    deliver(info, new Event() {
                        @Override
                        public void send(DownloadListener listener) {
                            listener.onDownloadProgress(current, total, speed);
                        }
                    });
                }
            }
            // Closed and nulled before finish is posted, so the file is complete when the listener
            // gets its path and finally does not close it twice.
            out.close();
            out = null;
            deliver(info, new Event() {
                @Override
                public void send(DownloadListener listener) {
                    listener.onDownloadFinish(file.getPath());
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // Closed before the delete so the partial file is no longer held open when it is
            // removed.
            close(out);
            out = null;
            file.delete();
            deliver(info, new Event() {
                @Override
                public void send(DownloadListener listener) {
                    listener.onDownloadFail();
                }
            });
        } finally {
            // Runs on every exit, including the early return of a removed task; close ignores
            // nulls.
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null-safe; an exception while closing is printed and otherwise ignored.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the event to the task's listener on the main thread; the listener is looked up there,
     * so one set just after addTask still hears the start.
     */
    private void deliver(final DownloadInfo info, final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener;
                synchronized (DownloadManager.this) {
                    // A task removed or replaced before this runs gets no event, even one queued
                    // while it was still running.
                    listener = isRunning(info) ? listeners.get(info) : null;
                }
                if (listener != null) {
                    event.send(listener);
                }
            }
        });
    }

    private interface Event {
        void send(DownloadListener listener);
    }
}
