/*
 * Checks that messages a pad sends from another thread are queued on the main looper and reach the
 * progress, error and completion listeners only when that looper runs, in the order they were
 * sent. Each listener adds a string to one shared list, so the final list shows both the order and
 * the values.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A pad's run time, completion and errors reach its listeners on the looper that created it. */
@RunWith(RobolectricTestRunner.class)
public class DrawPadHandlerTest {

    @Test
    public void progressCompletionAndErrorReachTheListenersOnTheCreatingLooper() throws Exception {
        DrawPadAERunnable pad = new DrawPadAERunnable(RuntimeEnvironment.getApplication(), "/tmp/out.mp4");
        final List<String> calls = new ArrayList<String>();
        pad.setDrawPadProgressListener(new onDrawPadProgressListener() {
            @Override
            public void onProgress(DrawPad v, long currentTimeUs) {
                calls.add("progress " + currentTimeUs);
            }
        });
        pad.setDrawPadCompletedListener(new onDrawPadCompletedListener() {
            @Override
            public void onCompleted(DrawPad v) {
                calls.add("completed");
            }
        });
        pad.setDrawPadErrorListener(new onDrawPadErrorListener() {
            @Override
            public void onError(DrawPad v, int what) {
                calls.add("error " + what);
            }
        });

        // The render thread sends; nothing is delivered until the creating (main) looper runs.
        Thread render = new Thread(() -> {
            pad.sendRunTime(2_500_000L);
            // This time is 4294967301, beyond the int range, so the expected string shows that the
            // value reaches the listener as a full long.
            pad.sendRunTime(0x100000005L);
            // The test expects this call to arrive at the error listener, with the code -102 as
            // its value.
            pad.sendProgress(DrawPad.ERROR_ENCODER_START);
            pad.sendCompletedMessage();
        });
        render.start();
        render.join();
        // join() means all four sends have finished, so an empty list here shows they were queued
        // rather than delivered on the render thread.
        assertTrue(calls.isEmpty());

        // Draining the main looper delivers the queued messages on the test thread, in send order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[progress 2500000, progress 4294967301, error -102, completed]", calls.toString());
    }
}
