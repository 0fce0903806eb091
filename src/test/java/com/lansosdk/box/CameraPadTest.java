/*
 * Robolectric tests of DrawPadCameraRunnable. They cover previewing and recording segments with
 * the microphone or with a music file through an AudioLine, clearing layers, and a camera that
 * can't open. Before each test the setup installs a back camera, an AAC encoder, a microphone
 * shadow, and a video encoder that records its configured bitrates and refuses more than 3 Mbit/s.
 * Tests poll pad state with waitFor, which sleeps in 10 ms steps and fails after 20 s. They then
 * read the segment bytes to find the encoders' marker runs.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.yh.album.TestBackend;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * B6: camera preview and recording segments. Robolectric's Camera and AudioRecord shadows are the
 * hardware; the video encoder writes 16 bytes 'V' per frame, the AAC encoder 4 bytes 'A' per block.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Bitrates the video encoder was configured with; like some devices it refuses more than 3 Mbit/s. */
    private final List<Integer> bitrates = new CopyOnWriteArrayList<>();
    /**
     * A one-element array, so the completion lambda can set the flag the tests poll.
     */
    private final boolean[] completed = new boolean[1];

    @Before
    public void devices() {
        // The library's temp files go into the test folder, which the rule deletes afterwards.
        LanSoEditorBox.setTempFileDir(folder.getRoot().getPath());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is a back camera; cameraThatCannotOpenFailsTheStart clears this so that
        // opening fails.
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        fill(in, out, 'V', 16);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Recorded before the check, so a refused configuration still shows up in
                        // the list.
                        bitrates.add(format.getInteger(MediaFormat.KEY_BIT_RATE));
                        // Above 3 Mbit/s configuring throws, and the pad is expected to retry at a
                        // lower bitrate.
                        if (format.getInteger(MediaFormat.KEY_BIT_RATE) > 3000000) {
                            throw new IllegalStateException("bitrate not supported");
                        }
                    }
                }));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 64,
                (in, out) -> fill(in, out, 'A', 4)));
        // A microphone giving a block every 23 ms, as 1024 samples at 44.1 kHz take.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                GlUtils.sleep(23);
                // Reports every request as filled, leaving data unchanged.
                return size;
            }
        });
    }

    private static void fill(ByteBuffer in, ByteBuffer out, char c, int n) {
        // Writes the marker only for a non-empty input and then consumes the whole input; an empty
        // input gives no output.
        if (in.hasRemaining()) {
            byte[] b = new byte[n];
            Arrays.fill(b, (byte) c);
            out.put(b);
            in.position(in.limit());
        }
    }

    /** A pad previewing onto a display surface, recording in segments at 4 Mbit/s. */
    private DrawPadCameraRunnable newPad() {
        DrawPadCameraRunnable pad = new DrawPadCameraRunnable(RuntimeEnvironment.getApplication(), 320, 240);
        // The preview target is a Surface made from a SurfaceTexture.
        pad.setDisplaySurface(null, new Surface(new SurfaceTexture(0)));
        // 4,000,000 is above the encoder's 3 Mbit/s limit, so any recording here goes through the
        // refusal and the retry.
        pad.setEncoderEnable(320, 240, 4000000, 25, folder.getRoot() + "/record.mp4");
        pad.setDrawPadCompletedListener(p -> completed[0] = true);
        return pad;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Asserting inside the loop makes a condition that is never met fail the test after 20
            // s instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            GlUtils.sleep(10);
        }
    }

    private static String bytesOf(String path) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the marker runs can be searched for as text.
        return new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
    }

    @Test
    public void micSegmentIsRecordedAtTheLowerBitrateAndThePausedMicStandsStill() throws Exception {
        DrawPadCameraRunnable pad = newPad();
        pad.setRecordMic(true);
        // The segment is requested before the pad starts.
        pad.segmentStart();
        assertTrue(pad.startDrawPad());
        assertTrue(pad.getCameraLayer().isPreviewing());
        // Waits until the mic line exists and its recordStartTime has grown past 5.
        waitFor(() -> pad.getMicLine() != null && pad.getMicLine().recordStartTime > 5);
        MicLine mic = pad.getMicLine();

        // After the pause is seen, 60 ms lets a read in progress finish (each takes 23 ms), and
        // then the counter must not move over 200 ms.
        pad.pauseRecordDrawPad();
        waitFor(() -> mic.paused);
        GlUtils.sleep(60);
        long frames = mic.recordStartTime;
        GlUtils.sleep(200);
        assertEquals(frames, mic.recordStartTime);
        pad.resumeRecordDrawPad();
        waitFor(() -> mic.recordStartTime > frames + 5);

        String segment = pad.segmentStop();
        assertNotNull(segment);
        pad.releaseDrawPad();
        TestBackend.idleUntil(() -> completed[0]);

        // 4 Mbit/s is refused, the retry at 75 % is taken.
        assertEquals(Arrays.asList(4000000, 3000000), bitrates);
        // The segment must hold both the video run ('V' x16) and the audio run ('A' x4).
        String bytes = bytesOf(segment);
        assertTrue(bytes.contains("VVVVVVVVVVVVVVVV"));
        assertTrue(bytes.contains("AAAA"));
    }

    @Test
    public void musicSegmentGoesThroughTheAudioLine() throws Exception {
        String music = "/media/music.m4a";
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 5000000);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        // 4096 * 200 = 819,200 bytes for a 5 s stereo AAC track at 44.1 kHz.
        ShadowMediaExtractor.addTrack(toDataSource(music), format, new byte[4096 * 200]);

        DrawPadCameraRunnable pad = newPad();
        // The AudioLine carrying the music comes back here; the test needs it non-null to watch
        // its progress.
        AudioLine line = pad.setRecordExtraMp3(music);
        assertNotNull(line);
        pad.segmentStart();
        assertTrue(pad.startDrawPad());
        // 300,000,000 ns is 300 ms of music pushed through the line.
        waitFor(() -> line.isRecording() && line.getCurrentPTSNS() > 300000000L);

        String segment = pad.segmentStop();
        assertNotNull(segment);
        pad.releaseDrawPad();
        TestBackend.idleUntil(() -> completed[0]);

        assertTrue(bytesOf(segment).contains("VVVVVVVVVVVVVVVV"));
        // The music's audio is checked in the file from getMusicRecordPath, and the video in the
        // segment.
        assertTrue(bytesOf(pad.getMusicRecordPath()).contains("AAAA"));
    }

    @Test
    public void removeAllLayerClearsTheLayersOnce() {
        DrawPadCameraRunnable pad = newPad();
        assertTrue(pad.startDrawPad());
        // Removal is applied asynchronously, so the count is polled down to 0 before adding.
        pad.removeAllLayer();
        waitFor(() -> pad.getLayerSize() == 0);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The same bitmap backs two layers, and both are counted.
        assertNotNull(pad.addBitmapLayer(bitmap, null));
        assertNotNull(pad.addBitmapLayer(bitmap, null));
        // The layers added after the removal stay.
        waitFor(() -> pad.getLayerSize() == 2);
        pad.releaseDrawPad();
    }

    @Test
    public void cameraThatCannotOpenFailsTheStart() {
        // With no camera info registered, opening the camera fails.
        ShadowCamera.clearCameraInfo();
        DrawPadCameraRunnable pad = newPad();
        assertFalse(pad.startDrawPad());
        assertFalse(pad.isRunning());
        // A failed start leaves no camera layer behind.
        assertNull(pad.getCameraLayer());
    }
}
