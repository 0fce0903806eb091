package com.yh.album;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.yh.album.basic.utils.ToastUtil;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Starts the backend stand-in on 127.0.0.1, points the app at it, and waits on the main looper. */
public final class TestBackend {

    private TestBackend() {
    }

    public static void start() throws IOException {
        // Relative path: tests must run with the module root as working directory.
        BackendServer.start(new File("stubs/backend/data"));
        // The app is pointed at the server through this property.
        System.setProperty("album.dns", BackendServer.dnsUrl());
    }

    /** Registers the host's H.264 encoder: each frame queued to it comes out as 16 bytes. */
    public static void addVideoEncoder() {
        // Input buffer 1024 bytes, output 64. Each non-empty input yields 16 zero bytes, so an
        // encode loop always gets output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 64, (in, out) -> {
            if (in.hasRemaining()) {
                out.put(new byte[16]);
                // Moving position to limit marks the whole frame as read. An empty buffer produces
                // nothing.
                in.position(in.limit());
            }
        }));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the server answers on real threads, which
        // idling the paused looper does not advance.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives those threads time to post their results before the next
                // check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The call's result, run on a daemon thread; fails (TimeoutException) when it takes longer than that. */
    public static <T> T within(int seconds, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        // A daemon thread, so a call that never returns cannot keep the JVM alive after the
        // timeout; the thread itself keeps running.
        thread.setDaemon(true);
        thread.start();
        return task.get(seconds, TimeUnit.SECONDS);
    }

    /**
     * The host's text toasts have no view (all compat changes are on in Robolectric), so the app's
     * ToastUtil drops its very first toast; one throwaway toast makes the next ones show.
     */
    public static void primeToasts() {
        ToastUtil.getInstance().showToastMessage("ready");
        // Clears the throwaway toast, so getTextOfLatestToast sees only the test's own toasts.
        ShadowToast.reset();
    }

    /** The last report of that kind the backend recorded, or null. */
    public static Map<String, String> lastReport(String mod) {
        Map<String, String> found = null;
        // Reports arrive from the server's threads, so the list is read while holding its lock.
        synchronized (BackendServer.reports()) {
            for (Map<String, String> report : BackendServer.reports()) {
                // The loop does not stop at the first match, so the latest report wins. The result
                // is null when none matches.
                if (mod.equals(report.get("mod"))) {
                    found = report;
                }
            }
        }
        return found;
    }
}
