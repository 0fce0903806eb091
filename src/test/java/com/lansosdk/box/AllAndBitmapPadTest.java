/*
 * Robolectric tests of pads that run with no main video. DrawPadAllExecute is fed canvas, data,
 * YUV and video layers, and DrawPadBitmapRunnable runs bitmap and canvas layers over a fixed
 * duration. Each test starts a pad and adds or feeds layers. It then waits through
 * TestBackend.idleUntil for progress or the completion flag before checking progress times, frame
 * counts or output size. The video encoder is installed before each test.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.yh.album.TestBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pads without a main video: layers only (B3) and bitmap layers for a duration (B4). */
@RunWith(RobolectricTestRunner.class)
public class AllAndBitmapPadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Robolectric application context used by every pad created here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void videoEncoder() {
        TestBackend.addVideoEncoder();
    }

    @Test
    public void layersWithoutMainVideoAreEncodedOnTheFrameClockUntilStopped() {
        String out = folder.getRoot() + "/all.mp4";
        // A 64x64 pad at 20 fps writing to out.
        DrawPadAllExecute pad = new DrawPadAllExecute(context, 64, 64, 20, 0, out);
        List<Long> progress = new ArrayList<>();
        pad.setDrawPadProgressListener((p, t) -> progress.add(t));
        // A one-element array lets the lambda set a flag that the test then reads.
        boolean[] completed = {false};
        pad.setDrawPadCompletedListener(p -> completed[0] = true);

        assertTrue(pad.startDrawPad());
        CanvasLayer canvas = pad.addCanvasLayer();
        // Draws while holding the layer's monitor, since the pad is already started.
        synchronized (canvas) {
            canvas.getCanvas().drawColor(Color.RED);
        }
        // Buffer sizes: 4x4 RGBA is 4 * 4 * 4 = 64 bytes, and 4x4 NV21 below is 4 * 4 * 3 / 2 = 24
        // bytes, a full luma plane plus half-size chroma.
        pad.addDataLayer(4, 4).pushFrameToTexture(new byte[4 * 4 * 4]);
        pad.addYUVLayer(4, 4).pushNV21DataToTexture(new byte[4 * 4 * 3 / 2]);
        // Runs until the last progress time reaches 500 ms, ten frames at 20 fps, then stops the
        // pad and waits for its completion.
        TestBackend.idleUntil(() -> !progress.isEmpty() && progress.get(progress.size() - 1) >= 500000);
        pad.stopDrawPad();
        TestBackend.idleUntil(() -> completed[0]);

        // 20 fps, as constructed: frame n at n * 50 ms.
        assertEquals(0, progress.get(0) % 50000);
        long length = new File(out).length();
        // At least 10 * 16 = 160 bytes for the ten frames seen by 500 ms, and only whole 16-byte
        // frames, as the stop may land a frame or more later.
        assertTrue(length >= 10 * 16 && length % 16 == 0);
    }

    @Test
    public void allPadWithoutAnOutputPathDoesNotStart() throws Exception {
        // With a null output path startDrawPad returns false, and TestBackend.within bounds the
        // call so that a hang fails the test.
        assertFalse(TestBackend.within(20, new DrawPadAllExecute(context, 64, 64, 25, 0, null)::startDrawPad));
    }

    @Test
    public void videoReadyClockGoesOnAFrameAtATimeAfterTheVideoEnds() {
        String video = folder.getRoot() + "/short.mp4";
        VideoPadTest.addVideo(video);
        DrawPadAllExecute pad = new DrawPadAllExecute(context, 64, 64, 25, 0, folder.getRoot() + "/ready.mp4");
        // ALL_VIDEO_READY at 25 fps: frames take the video layer's times, then advance on their
        // own once it ends.
        pad.setUpdateMode(DrawPadUpdateMode.ALL_VIDEO_READY, 25);
        List<Long> progress = new ArrayList<>();
        pad.setDrawPadProgressListener((p, t) -> progress.add(t));
        boolean[] completed = {false};
        pad.setDrawPadCompletedListener(p -> completed[0] = true);

        assertTrue(pad.startDrawPad());
        assertNotNull(pad.addVideoLayer(video, null));
        // The video's frames carry its times; after its last one each frame is 40 ms on.
        TestBackend.idleUntil(() -> !progress.isEmpty() && progress.get(progress.size() - 1) >= 400000);
        pad.stopDrawPad();
        TestBackend.idleUntil(() -> completed[0]);
        int last = progress.size() - 1;
        // After the video, the gap between frames is 1,000,000 / 25 = 40,000 microseconds.
        assertEquals(40000, progress.get(last) - progress.get(last - 1));
    }

    @Test
    public void bitmapPadWithoutEncodingGivesOutFramesForItsDuration() {
        String out = folder.getRoot() + "/frames.mp4";
        // A 64x64 pad running for 200 ms at 25 fps.
        DrawPadBitmapRunnable pad = new DrawPadBitmapRunnable(context, 64, 64, 200, 25, 0, out);
        // Encoding is off, so frames reach only the out-frame listener and no file is written.
        pad.setDisableEncode(true);
        List<Long> frames = new ArrayList<>();
        pad.setDrawpadOutFrameListener(64, 64, 1, (p, bitmap, type, pts) -> {
            assertTrue(bitmap instanceof Bitmap);
            frames.add(pts);
        });
        boolean[] completed = {false};
        pad.setDrawPadCompletedListener(p -> completed[0] = true);

        assertTrue(pad.startDrawPad());
        pad.addBitmapLayer(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), null);
        TestBackend.idleUntil(() -> completed[0]);

        // Frames at 0, 40, ... 200 ms, and the last one once more at the end; no file.
        assertEquals(7, frames.size());
        assertFalse(new File(out).exists());
    }

    @Test
    public void bitmapPadTakesLayersAddedAndRemovedWhileRunning() {
        String out = folder.getRoot() + "/bitmaps.mp4";
        DrawPadBitmapRunnable pad = new DrawPadBitmapRunnable(context, 64, 64, 200, 25, 0, out);
        boolean[] completed = {false};
        pad.setDrawPadCompletedListener(p -> completed[0] = true);

        // Paused: the pad runs but draws nothing until resumed.
        assertTrue(pad.startDrawPad(true));
        BitmapLayer bitmap = pad.addBitmapLayer(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), null);
        assertNotNull(bitmap);
        CanvasLayer canvas = pad.addCanvasLayer();
        // Adds and removals reach the pad's layer count asynchronously, so the count is polled
        // rather than checked at once.
        TestBackend.idleUntil(() -> pad.getLayerSize() == 2);
        pad.removeLayer(canvas);
        TestBackend.idleUntil(() -> pad.getLayerSize() == 1);

        // Resuming lets the pad draw; it then completes after its 200 ms.
        pad.resumeRefreshDrawPad();
        TestBackend.idleUntil(() -> completed[0]);
        // 6 frames (0..200 ms at 25 fps) of 16 bytes.
        assertEquals(6 * 16, new File(out).length());
    }
}
