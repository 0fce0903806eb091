package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaFormat;

import com.yh.album.TestBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * B5: a main video blended with a looping effect video through TwoVideoLayer into an MP4. On the
 * host every decoded frame has time 0 (the extractor shadow gives no sample times), so the main
 * video's frames give one distinct frame time and one encoded frame.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoVideoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 640x360 H.264 track of 2 s at 25 fps, in samples of 100 bytes. */
    private static void addVideo(String path, int bytes) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        format.setLong(MediaFormat.KEY_DURATION, 2000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 800000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100);
        ShadowMediaExtractor.addTrack(toDataSource(path), format, new byte[bytes]);
    }

    @Test
    public void twoVideosBlendIntoAnMp4WithProgressAndCompletion() {
        TestBackend.addVideoEncoder();
        String main = "/media/main.mp4";
        String effect = "/media/effect.mp4";
        addVideo(main, 1000);
        addVideo(effect, 300);
        String out = folder.getRoot() + "/blend.mp4";

        DrawPadTwoVideoExecute pad = new DrawPadTwoVideoExecute(RuntimeEnvironment.getApplication(), main, effect,
                320, 240, 1000000, out);
        pad.setEffectVideoLoop(true);
        List<Long> progress = new ArrayList<>();
        boolean[] completed = new boolean[1];
        pad.setDrawPadProgressListener((p, timeUs) -> progress.add(timeUs));
        pad.setDrawPadCompletedListener(p -> completed[0] = true);

        assertTrue(pad.startDrawPad());
        TestBackend.idleUntil(() -> completed[0]);
        assertFalse(pad.isRunning());
        // Every frame has time 0, so progress fires once, at 0.
        assertEquals("[0]", progress.toString());
        // One encoded frame of 16 bytes.
        assertEquals(16, new File(out).length());
    }

    @Test
    public void stallsThatAreNotInARowDoNotEndTheRun() {
        TestBackend.addVideoEncoder();
        // 30 samples: the decoder takes 512 bytes at a time.
        addVideo("/media/long.mp4", 30 * 512);
        addVideo("/media/effect2.mp4", 300);
        String out = folder.getRoot() + "/long.mp4";
        DrawPadTwoVideoExecute pad = new DrawPadTwoVideoExecute(RuntimeEnvironment.getApplication(), "/media/long.mp4",
                "/media/effect2.mp4", 320, 240, 1000000, out);
        pad.setEffectVideoLoop(true);
        // Frame times then don't come from the main video's samples, which are all at time 0.
        // Every frame counts here, against one frame in the test above.
        pad.setUseMainVideoPts(false);
        // The main video's next frame is in time after every second frame drawn: 16 stalls, never three in a row.
        int[] frames = {0};
        // This listener runs after each frame drawn. Signalling a new main-video frame on every
        // second call keeps stalls from ever coming three in a row.
        pad.setDrawPadThreadProgressListener((p, timeUs) -> {
            if (++frames[0] % 2 == 0) {
                pad.getTwoVideoLayer().onFrameAvailable(pad.getTwoVideoLayer().getVideoTexture());
            }
        });
        boolean[] completed = new boolean[1];
        pad.setDrawPadCompletedListener(p -> completed[0] = true);

        assertTrue(pad.startDrawPad());
        TestBackend.idleUntil(() -> completed[0]);
        // All 30 frames of the main video, 16 bytes each.
        assertEquals(30 * 16, new File(out).length());
    }

    @Test
    public void releaseFreesTheCompositeStage() {
        TwoVideoLayer layer = new TwoVideoLayer(RuntimeEnvironment.getApplication(), null, null, null, 16, 9,
                320, 240, DrawPadUpdateMode.AUTO_FLUSH);
        layer.initFilters();
        FilterStage composite = ReflectionHelpers.getField(layer, "compositeTarget");
        // initFilters allocates the composite stage's output texture, and release sets it back to
        // 0.
        assertTrue(composite.getOutputTexture() != 0);
        layer.release();
        assertEquals(0, composite.getOutputTexture());
    }
}
