package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/** Joining mp4s (VideoConcat) and audio files (AudioConcatManager) on the media shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConcatTest.TimedExtractor.class)
public class ConcatTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The extractor shadow with sample times (1 ms per byte read before the sample) and the sync
     * flag on a track's first sample, as a real file has them.
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Reads the shadow's private fields by name, so renaming them in Robolectric breaks this.
         */
        private int readPosition() {
            int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
            // Gives -1 when no track is selected.
            return track < 0 ? -1 : ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
        }

        @Implementation
        protected long getSampleTime() {
            // One millisecond per byte read. A sample after 300 bytes has time 300000 µs.
            return readPosition() * 1000L;
        }

        @Implementation
        protected int getSampleFlags() {
            // Only a track's first sample is a sync frame.
            return readPosition() == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static void addVideo(String path) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        // 1000 bytes at a max input of 100 make 10 video samples.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100);
        ShadowMediaExtractor.addTrack(toDataSource(path), format, new byte[1000]);
    }

    private static void addAudio(String path, String mime, int rate, int channels, int bytes) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, rate, channels);
        // Each audio track claims 1 s.
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        ShadowMediaExtractor.addTrack(toDataSource(path), format, new byte[bytes]);
    }

    @Before
    public void tempDir() {
        LanSoEditorBox.setTempFileDir(folder.getRoot().getPath());
    }

    @Test
    public void joinsVideosWithTheirAudio() {
        String a = path("a.mp4");
        String b = path("b.mp4");
        for (String p : new String[] {a, b}) {
            addVideo(p);
            addAudio(p, MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2, 300);
        }
        String out = path("joined.mp4");
        assertTrue(new VideoConcat().concatVideo(Arrays.asList(a, b), out));
        // Every sample of both files' video and audio is written.
        assertEquals(2 * (1000 + 300), new File(out).length());

        assertTrue(VideoConcat.checkFirstFrameIsKey(a));
        String audioOnly = path("audio.m4a");
        addAudio(audioOnly, MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2, 300);
        // A file with no video track has no key frame.
        assertFalse(VideoConcat.checkFirstFrameIsKey(audioOnly));
        // A null output path fails.
        assertFalse(new VideoConcat().concatVideo(Arrays.asList(a), null));
        // An output that cannot be written, or no video at all, fails.
        assertFalse(new VideoConcat().concatVideo(Arrays.asList(a), path("no-dir/joined.mp4")));
        assertFalse(new VideoConcat().concatVideo(Arrays.asList(audioOnly), path("none.mp4")));
    }

    @Test
    public void firstVideoWithoutAudioGivesASilentJoin() {
        // No max input size on the first file's video, and no audio.
        String a = path("silent.mp4");
        ShadowMediaExtractor.addTrack(toDataSource(a), MediaFormat.createVideoFormat("video/avc", 640, 360),
                new byte[1000]);
        String b = path("b.mp4");
        addVideo(b);
        addAudio(b, MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2, 300);
        String out = path("joined.mp4");
        assertTrue(new VideoConcat().concatVideo(Arrays.asList(a, b), out));
        // Only the two videos' 1000 bytes each make it in: b's 300 audio bytes are left out too.
        assertEquals(2 * 1000, new File(out).length());
        assertTrue(VideoConcat.checkFirstFrameIsKey(a));
    }

    @Test
    public void oneAudioFileIsCopied() {
        AudioConcatManager manager = new AudioConcatManager(RuntimeEnvironment.getApplication());
        // With no audio added there is nothing to join, so it returns null.
        assertNull(manager.executeConcat());
        String video = path("video.mp4");
        addVideo(video);
        // A file with only video is not taken as audio.
        assertFalse(manager.addAudio(video));

        String aac = path("one.m4a");
        addAudio(aac, MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2, 300);
        assertTrue(manager.addAudio(aac));
        String out = manager.executeConcat();
        assertTrue(out.endsWith(".m4a"));
        // A single file is copied as is: 300 bytes.
        assertEquals(300, new File(out).length());
    }

    @Test
    public void mixedFormatsJoinThroughPcm() {
        String aac = path("stereo.m4a");
        String mp3 = path("mono.mp3");
        addAudio(aac, MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2, 4096);
        addAudio(mp3, MediaFormat.MIMETYPE_AUDIO_MPEG, 22050, 1, 1024);
        AudioConcatManager manager = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addAudio(aac));
        assertTrue(manager.addAudio(mp3));

        String out = manager.executeConcat();
        // After release and with the sources gone, a second join gives null rather than a file.
        manager.release();
        // The sources gone, so no part decodes to PCM: no file.
        ShadowMediaExtractor.reset();
        assertNull(manager.executeConcat());
        // The decoders and the encoder copy bytes here: 4096 bytes of 44.1 kHz stereo, then the
        // mono 22.05 kHz part doubled twice (stereo, rate) to 4096.
        assertEquals(8192, new File(out).length());
        assertTrue(out.endsWith(".m4a"));
        // The PCM files are gone; only the joined file is left in the temp dir.
        assertEquals(Arrays.asList(new File(out).getName()), Arrays.asList(folder.getRoot().list()));
    }
}
