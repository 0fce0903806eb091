/*
 * Drives the video pad end to end on the host. Fake H.264 and PCM tracks are registered with the
 * extractor shadow. DrawPadVideoRunnable or DrawPadVideoExecute then runs to completion while a
 * feeder thread signals frames, and the test checks the files left behind. The cases cover a time
 * stretch with mixed sub-audio, a silent source, an unreadable source and an unwritable output.
 * Others cover layer scaling and the audio pad's mixing and clipping. Each run is awaited with
 * TestBackend.idleUntil on a listener flag, and a finally block always interrupts the feeder so it
 * cannot outlive its test.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.videoeditor.DrawPadVideoExecute;
import com.yh.album.TestBackend;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * Video pad (B2) on Robolectric's media shadows: codecs without setup copy their input, so an
 * "AAC" track registered as raw 16-bit PCM decodes to that PCM and encodes back to it, and the
 * muxer writes the sample bytes to the file. Robolectric's SurfaceTexture never reports a frame,
 * so a helper thread plays the GPU's part for the main video layer.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void videoEncoder() {
        // This runs before each test, so every test has TestBackend's video encoder available.
        TestBackend.addVideoEncoder();
    }

    /** A 640x360 H.264 track of 2 s at 25 fps, 1000 bytes in samples of 100. */
    static void addVideo(String path) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        format.setLong(MediaFormat.KEY_DURATION, 2000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 800000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100);
        // 1000 bytes at a maximum input size of 100 give the reader ten samples, which is the
        // count the media probe test expects.
        ShadowMediaExtractor.addTrack(toDataSource(path), format, new byte[1000]);
    }

    /** A stereo 44.1 kHz audio track of that many sample frames, every sample equal to value. */
    static void addAudio(String path, int frames, short value) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // The duration in microseconds follows from the frame count: 44100 frames give 1000000 µs.
        format.setLong(MediaFormat.KEY_DURATION, frames * 1000000L / 44100);
        // A 4096-byte input holds 1024 stereo 16-bit frames, the frame size the byte counts in the
        // assertions assume.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        // Four bytes per sample frame (two channels of 16-bit little-endian samples, each equal to
        // value), so a codec that copies its input yields this PCM unchanged.
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            pcm.putShort(value);
        }
        ShadowMediaExtractor.addTrack(toDataSource(path), format, pcm.array());
    }

    /** Signals decoded frames of the pad's main video layer until stopped. */
    private static Thread frameFeeder(DrawPadVideoRunnable pad) {
        // Polls every 2 ms because the main video layer and its texture exist only once the pad
        // has started. It stops on interrupt, including an interrupt that arrives during sleep.
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                VideoLayer layer = pad.getMainVideoLayer();
                if (layer != null && layer.getVideoTexture() != null) {
                    // This call stands in for the frame callback that the SurfaceTexture never
                    // makes here, telling the layer a decoded frame is ready.
                    layer.onFrameAvailable(layer.getVideoTexture());
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.start();
        return t;
    }

    @Test
    public void sourceWithAudioLayersAndSubAudioAreEncodedWithStretchedMixedSound() throws Exception {
        String src = folder.getRoot() + "/src.mp4";
        String music = folder.getRoot() + "/music.m4a";
        String out = folder.getRoot() + "/out.mp4";
        addVideo(src);
        // 1 s of source sound at 1000 and 3 s of music at 2000; while both play, the mix should
        // hold their sum.
        addAudio(src, 44100, (short) 1000);
        addAudio(music, 3 * 44100, (short) 2000);

        File temp = folder.newFolder("temp");
        // Intermediate files go to this folder, where the test can list and read them after the
        // run.
        LanSoEditorBox.setTempFileDir(temp.getPath());
        DrawPadVideoExecute pad = new DrawPadVideoExecute(context, src, 320, 240, 0, null, out);
        assertNotNull(pad.addSubAudio(music));
        // The first second plays twice as fast, sound included.
        pad.addTimeStretch(2.0f, 0, 1000000);
        long[] audioUs = {0};
        // Only the last reported audio time is kept; it marks how much stretched sound was
        // produced.
        pad.setAudioProgressListener((p, t) -> audioUs[0] = t);
        List<Long> progress = new ArrayList<>();
        pad.setDrawPadProgressListener((p, t) -> progress.add(t));
        boolean[] completed = {false};
        pad.setDrawPadCompletedListener(p -> completed[0] = true);

        Thread feeder = frameFeeder(pad);
        try {
            assertTrue(pad.startDrawPad());
            Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            // The bitmap layer is added after the pad has started.
            assertNotNull(pad.addBitmapLayer(bitmap, null));
            TestBackend.idleUntil(() -> completed[0]);
        } finally {
            feeder.interrupt();
        }
        // At least one progress report is required. The next check puts the last audio time at 22
        // × 1024 samples / 44100 ≈ 510839 µs, within 22 µs.
        assertFalse(progress.isEmpty());
        // 1 s of source sound at double speed: 22050 samples, so 22 frames of 1024.
        assertEquals(22 * 1024 * 1000000L / 44100, audioUs[0], 22);
        // The encoded video and the mixed sound (1000 + 2000 while the source sounds, 2000 after) wait in the temp dir
        // for the stream copy into out (the extractor shadow can't read files written on the host).
        File[] video = temp.listFiles((d, name) -> name.endsWith(".mp4"));
        File[] audio = temp.listFiles((d, name) -> name.endsWith(".m4a"));
        assertEquals(1, video.length);
        // The test expects a non-empty video file made of whole 16-byte samples.
        assertTrue(video[0].length() > 0 && video[0].length() % 16 == 0);
        assertEquals(1, audio.length);
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(audio[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 22 frames of 1024 stereo samples at 4 bytes each give 22 × 4096 bytes.
        assertEquals(22 * 4096, pcm.limit());
        // Frame 0 and frame 22049, the last of the 22050 stretched source samples, hold 1000 +
        // 2000. Frame 22050 lies past the source sound and holds the music alone.
        assertEquals(3000, pcm.getShort(0));
        assertEquals(3000, pcm.getShort(22049 * 4));
        assertEquals(2000, pcm.getShort(22050 * 4));
    }

    @Test
    public void silentSourceIsEncodedStraightToTheOutput() throws Exception {
        String src = folder.getRoot() + "/silent.mp4";
        String out = folder.getRoot() + "/silent-out.mp4";
        addVideo(src);

        DrawPadVideoRunnable pad = new DrawPadVideoRunnable(context, src, 320, 240, 0, null, out);
        runToCompletion(pad);
        // With no audio track, the encoded video is expected to land directly in out.
        long length = new File(out).length();
        assertTrue(length > 0 && length % 16 == 0);
    }

    /** Starts the pad with a frame feeder and waits for its completion. */
    private void runToCompletion(DrawPadVideoRunnable pad) {
        // A one-element array lets the listener lambda set a flag that the test thread polls.
        boolean[] completed = {false};
        pad.setDrawPadCompletedListener(p -> completed[0] = true);
        Thread feeder = frameFeeder(pad);
        try {
            assertTrue(pad.startDrawPad());
            TestBackend.idleUntil(() -> completed[0]);
        } finally {
            feeder.interrupt();
        }
    }

    @Test
    public void sourceThatCannotBeProbedFailsWithTheErrorListener() {
        DrawPadVideoRunnable pad = new DrawPadVideoRunnable(context, "/media/missing.mp4", 320, 240, 0, null,
                folder.getRoot() + "/never.mp4");
        List<Integer> errors = new ArrayList<>();
        pad.setDrawPadErrorListener((p, what) -> errors.add(what));
        // startDrawPad returns false when the source can't be probed, but the error code still
        // arrives later through the listener, so the test waits for it.
        assertFalse(pad.startDrawPad());
        TestBackend.idleUntil(() -> !errors.isEmpty());
        assertEquals(DrawPad.ERROR_EXECUTE, (int) errors.get(0));
        // A source that can't be read leaves no output file behind.
        assertFalse(new File(folder.getRoot() + "/never.mp4").exists());
    }

    @Test
    public void stretchedSourceSoundWithoutSubAudioIsMergedAsEdited() throws Exception {
        String src = folder.getRoot() + "/stretch.mp4";
        addVideo(src);
        addAudio(src, 44100, (short) 1000);
        LanSoEditorBox.setTempFileDir(folder.newFolder("temp").getPath());
        DrawPadVideoRunnable pad = new DrawPadVideoRunnable(context, src, 320, 240, 0, null,
                folder.getRoot() + "/stretch-out.mp4");
        // Only the stretch is added here, with no sub-audio. The expected audio time below shows
        // the source sound still goes through the audio pad at double speed.
        pad.addTimeStretch(2.0f, 0, 1000000);
        long[] audioUs = {0};
        pad.setAudioProgressListener((p, t) -> audioUs[0] = t);
        runToCompletion(pad);
        // The source's 1 s of sound went through the audio pad at double speed.
        assertEquals(22 * 1024 * 1000000L / 44100, audioUs[0], 22);
    }

    @Test
    public void encoderErrorEndsTheRunWithoutCompletion() throws Exception {
        String src = folder.getRoot() + "/full.mp4";
        addVideo(src);
        // Every write to /dev/full fails, as on a full disk.
        DrawPadVideoRunnable pad = new DrawPadVideoRunnable(context, src, 320, 240, 0, null, "/dev/full");
        List<Integer> errors = new ArrayList<>();
        pad.setDrawPadErrorListener((p, what) -> errors.add(what));
        boolean[] completed = {false};
        pad.setDrawPadCompletedListener(p -> completed[0] = true);
        Thread[] render = {null};
        // The render thread is captured from its own progress callback so that the test can join
        // it afterwards.
        pad.setDrawPadThreadProgressListener((p, t) -> render[0] = Thread.currentThread());
        Thread feeder = frameFeeder(pad);
        try {
            assertTrue(pad.startDrawPad());
            TestBackend.idleUntil(() -> !errors.isEmpty());
            // Gives the render thread up to 20 s to exit after the error; the assertFalse below
            // fails if it is still alive.
            render[0].join(20000);
        } finally {
            feeder.interrupt();
        }
        assertFalse(render[0].isAlive());
        // Draining the main looper delivers anything still queued, so a posted completion would be
        // caught by the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(completed[0]);
    }

    @Test
    public void videoLayerScalesItsImagesAndLetsGoOfItsTexture() {
        VideoLayer layer = new VideoLayer(context, "/media/none.mp4", 0, 640, 180, 640, 360, null,
                DrawPadUpdateMode.AUTO_FLUSH);
        layer.initFilters();
        // MATCH_DRAWPAD stretches the 640x180 layer to the 640x360 pad, ignoring its aspect.
        layer.setScaleType(LayerScaleType.SCALETYPE_MATCH_DRAWPAD);
        assertEquals(640, layer.getScaleX(), 0);
        assertEquals(360, layer.getScaleY(), 0);
        layer.setScaleType(LayerScaleType.SCALETYPE_FULL_CROP); // the 640x180 layer, twice as large
        assertEquals(1280, layer.getScaleX(), 0);
        assertEquals(360, layer.getScaleY(), 0);
        // The expected 320x90 sub-image is 0.5 × 640 and 0.25 × 360.
        layer.setSubImageScaledValue(0.5f, 0.25f);
        SubLayer sub = ReflectionHelpers.getField(layer, "subLayer");
        assertEquals(320, sub.getScaleX(), 0);
        assertEquals(90, sub.getScaleY(), 0);
        layer.release();
        // After release the layer no longer exposes a video texture.
        assertNull(layer.getVideoTexture());

        // Callback and file parameter: the file is decoded.
        String src = folder.getRoot() + "/clip.mp4";
        addVideo(src);
        FileParameter file = new FileParameter();
        assertTrue(file.setDataSoure(src));
        // This constructor takes a FileParameter in place of a path, and its decoder reads the
        // registered clip.
        VideoLayer fileLayer = new VideoLayer(context, null, file, 320, 240, null, DrawPadUpdateMode.AUTO_FLUSH);
        fileLayer.initFilters();
        fileLayer.pauseForExecute(); // only with a decoder
        assertTrue(fileLayer.isDecodePause);
        fileLayer.release();
    }

    @Test
    public void audioPadAddsTracksFromTheirStartAndClips() throws Exception {
        String main = folder.getRoot() + "/main.m4a";
        String quiet = folder.getRoot() + "/quiet.m4a";
        String loud = folder.getRoot() + "/loud.m4a";
        String mixed = folder.getRoot() + "/mixed.m4a";
        addAudio(main, 4 * 1024, (short) 20000);
        // The two sub-tracks are twice as long as the main track, so the output length shows that
        // the mix stops with the main track.
        addAudio(quiet, 8 * 1024, (short) -5000);
        addAudio(loud, 8 * 1024, (short) 20000);

        AudioPad pad = new AudioPad(context);
        assertNotNull(pad.addMainAudio(main, 0, 0));
        assertNotNull(pad.addSubAudio(quiet));
        // From the second frame (at 23.2 ms) on.
        assertNotNull(pad.addSubAudio(loud, 20000, 0, 0));
        // An unreadable path is refused with null, and prepare still succeeds afterwards.
        assertEquals(null, pad.addSubAudio("/media/missing.m4a"));
        pad.setAudioFilter(new AudioFilter(mixed));
        assertTrue(pad.prepare());
        pad.start();
        // joinSampleEnd blocks until sampling finishes, so the file is complete before release and
        // before the read below.
        pad.joinSampleEnd();
        pad.release();

        // As long as the main track; 20000 - 5000, then 20000 - 5000 + 20000 clipped.
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(new File(mixed).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(4 * 4096, pcm.limit());
        // In the first 1024-frame block, 20000 + (−5000) = 15000 holds up to byte 4094, the
        // block's last sample.
        assertEquals(15000, pcm.getShort(0));
        assertEquals(15000, pcm.getShort(4094));
        // From byte 4096 the loud track joins: 15000 + 20000 = 35000 is clipped to 32767.
        assertEquals(Short.MAX_VALUE, pcm.getShort(4096));
        assertEquals(Short.MAX_VALUE, pcm.getShort(4 * 4096 - 2));
    }
}
