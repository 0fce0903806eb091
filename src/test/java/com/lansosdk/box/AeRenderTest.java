/*
 * Robolectric tests of DrawPadAEExecute. One renders a Lottie layer plus an MV video-and-mask pair
 * to a file. One covers an unreadable MV pair and a cancelled render, and one covers a source
 * whose sound can't be copied into the output. addVideo registers video tracks on the media
 * extractor shadow. The pad's progress and completion listeners record into fields that each test
 * checks after idling the main looper. The video encoder is installed by TestBackend before each
 * test.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Looper;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.lansosdk.videoeditor.DrawPadAEExecute;
import com.yh.album.TestBackend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;

/** B1: the AE pad (Lottie layer, MV pair) rendered by DrawPadAEExecute on its own thread. */
@RunWith(RobolectricTestRunner.class)
public class AeRenderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Progress times in microseconds, one per progress callback, in the order the pad reported
     * them.
     */
    private final List<Long> progress = new ArrayList<>();
    /**
     * Count of completion callbacks; a finished render is expected to give exactly one.
     */
    private int completions;

    @Before
    public void encoder() {
        TestBackend.addVideoEncoder();
    }

    /** A 25 fps 720x1280 H.264 track of that many frames (512-byte samples, one decoder output each). */
    public static void addVideo(String path, int frames) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 720, 1280);
        // Duration at 40 ms a frame, in microseconds: 30 frames give 1,200,000.
        format.setLong(MediaFormat.KEY_DURATION, frames * 40000L);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512);
        // The track data is frames * 512 zero bytes, read as 512-byte samples.
        ShadowMediaExtractor.addTrack(toDataSource(path), format, new byte[frames * 512]);
    }

    /** The 2 s, 25 fps composition of a served template. */
    private static LottieAnimationView animation() throws Exception {
        LottieAnimationView view = new LottieAnimationView(RuntimeEnvironment.getApplication());
        // The template path is relative, so it resolves against the working directory the tests
        // run from.
        view.setComposition(LottieComposition.Factory.fromJsonSync(new String(Files.readAllBytes(
                Paths.get("stubs/backend/data/templates/t1/data.json")), "UTF-8")));
        return view;
    }

    private DrawPadAEExecute pad(String out) {
        DrawPadAEExecute pad = new DrawPadAEExecute(RuntimeEnvironment.getApplication(), out);
        pad.setDrawPadProgressListener((p, us) -> progress.add(us));
        pad.setDrawPadCompletedListener(p -> completions++);
        return pad;
    }

    private static void idle() {
        // Runs whatever is queued on the main looper; the tests repeat this so callbacks posted
        // there get delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lottieAndMvPairRenderToFile() throws Exception {
        addVideo("/media/mv.mp4", 30);
        addVideo("/media/mv_mask.mp4", 30);
        String out = folder.getRoot() + "/out.mp4";
        DrawPadAEExecute pad = pad(out);
        pad.addAELottieLayer(animation());
        pad.addMVLayer("/media/mv.mp4", "/media/mv_mask.mp4");
        // The pad's duration is the MV pair's 30 frames at 40 ms, 1.2 s, not the animation's 2 s.
        assertEquals(1200000, pad.getDuration());

        assertTrue(pad.start());
        // Polls for up to 20 s, idling the main looper every 20 ms, until a completion arrives.
        long end = System.currentTimeMillis() + 20000;
        while (completions == 0 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // A short extra wait and idle let any further callback arrive, so the count check below
        // would catch a second completion.
        Thread.sleep(200);
        idle();
        assertEquals(1, completions);
        // The MV pair (30 frames) ends before the 50-frame animation: one sample per frame.
        assertEquals(30 * 16, new File(out).length());
        assertEquals(30, progress.size());
        // Each frame's progress time is its index times 40 ms.
        for (int i = 0; i < 30; i++) {
            assertEquals(i * 40000L, (long) progress.get(i));
        }
        // The last progress time is 29 * 40,000 = 1,160,000, one frame before the 1.2 s duration.
        assertEquals(pad.getDuration() - 40000, (long) progress.get(29));
    }

    @Test
    public void cancelAndMissingMedia() throws Exception {
        // An MV pair whose files can't be read adds no layer: nothing to render, nothing starts.
        String none = folder.getRoot() + "/none.mp4";
        DrawPadAEExecute empty = pad(none);
        empty.addMVLayer("/media/missing.mp4", "/media/missing_mask.mp4");
        assertFalse(empty.start());
        assertFalse(new File(none).exists());

        // Cancel stops a long render and deletes its output; no completion follows.
        addVideo("/media/long.mp4", 5000);
        addVideo("/media/long_mask.mp4", 5000);
        String out = folder.getRoot() + "/cancelled.mp4";
        DrawPadAEExecute pad = pad(out);
        pad.addMVLayer("/media/long.mp4", "/media/long_mask.mp4");
        assertTrue(pad.start());
        // Layers join only before the start.
        assertNull(pad.addBitmapLayer(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        // Checked right after cancelDrawPad returns: the pad no longer runs and the output is
        // already deleted.
        pad.cancelDrawPad();
        assertFalse(pad.isRunning());
        assertFalse(new File(out).exists());
        // Idling after the cancel delivers anything still queued, and that must hold no
        // completion.
        idle();
        assertEquals(0, completions);
        // Fewer than all 5000 progress calls shows the render was cut short.
        assertTrue(progress.size() < 5000);
    }

    @Test
    public void sourceSoundThatCannotBeMuxedIsAnError() throws Exception {
        // The extractor shadow can't read the encoded temp file, so the stream copy fails.
        addVideo("/media/sound.mp4", 10);
        // Puts an audio track on the same source path, so the pad has sound to carry over.
        VideoPadTest.addAudio("/media/sound.mp4", 44100, (short) 1000);
        String out = folder.getRoot() + "/sound.mp4";
        // This constructor takes the source path before the output path; that source's sound is
        // what the test expects the pad to copy in.
        DrawPadAEExecute pad = new DrawPadAEExecute(RuntimeEnvironment.getApplication(), "/media/sound.mp4", out);
        pad.setDrawPadCompletedListener(p -> completions++);
        List<Integer> errors = new ArrayList<>();
        pad.setDrawPadErrorListener((p, what) -> errors.add(what));
        assertTrue(pad.start());
        // Waits for either outcome, then checks that it was ERROR_EXECUTE, with no completion and
        // no output left behind.
        TestBackend.idleUntil(() -> completions > 0 || !errors.isEmpty());
        assertEquals(0, completions);
        assertEquals(DrawPad.ERROR_EXECUTE, (int) errors.get(0));
        assertFalse(new File(out).exists());
    }
}
