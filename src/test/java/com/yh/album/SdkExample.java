package com.yh.album;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lansosdk.box.CanvasLayer;
import com.lansosdk.box.DrawPadBitmapRunnable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The SDK as a caller uses it, on Robolectric (the host): a bitmap pad with a bitmap layer and a
 * canvas layer renders 1 s into target/sdk-example.mp4. Prints the progress calls, the completion
 * and the output file's size.
 */
public final class SdkExample {

    /**
     * Runs Run through JUnitCore so the SDK works inside Robolectric. The exit code is 1 on any
     * failure.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() {
            // The host's part: its H.264 encoder, as on a device.
            TestBackend.addVideoEncoder();

            // The caller's part: a 1 s, 25 fps pad of 320x240 into an mp4.
            File out = new File("target/sdk-example.mp4").getAbsoluteFile();
            // 1000 ms at 25 fps makes 25 frames on a 320x240 pad.
            DrawPadBitmapRunnable pad = new DrawPadBitmapRunnable(RuntimeEnvironment.getApplication(),
                    320, 240, 1000, 25, 0, out.getPath());
            // Held in arrays so the listener lambdas can change them.
            int[] progressCalls = {0};
            boolean[] completed = {false};
            pad.setDrawPadProgressListener((p, timeUs) -> progressCalls[0]++);
            pad.setDrawPadCompletedListener(p -> completed[0] = true);
            // The layers are added only after the pad starts. Failing here avoids waiting for a
            // completion that would never come.
            if (!pad.startDrawPad()) {
                throw new IllegalStateException("the pad did not start");
            }
            Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            // The 160x120 bitmap is half the pad's width and height.
            pad.addBitmapLayer(picture, null);
            CanvasLayer canvas = pad.addCanvasLayer();
            synchronized (canvas) {
                canvas.getCanvas().drawColor(Color.YELLOW);
            }
            // The progress count printed below holds whatever the listener saw until completion.
            TestBackend.idleUntil(() -> completed[0]);

            System.out.println("progress calls: " + progressCalls[0]);
            System.out.println("completed: " + completed[0]);
            System.out.println("output: " + out + ", " + out.length() + " bytes");
        }
    }
}
