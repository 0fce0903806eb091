package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The SDK's media layer on Robolectric's media shadows. Media is registered by path: the extractor
 * shadow hands out a track's bytes in samples of the buffer the reader gives (KEY_MAX_INPUT_SIZE
 * here), with sample time 0; the muxer shadow writes the sample bytes it is given to the file.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An AAC stereo 44.1 kHz track of 1.5 s, 300 bytes. */
    private static void addAudio(String path) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 1500000);
        ShadowMediaExtractor.addTrack(toDataSource(path), format, new byte[300]);
    }

    @Test
    public void probesTracksRotationAndFrames() {
        String path = "/media/clip.mp4";
        VideoPadTest.addVideo(path);
        addAudio(path);
        // Rotation 90 swaps the reported size: 640x360 codec frames give width 360 and height 640.
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        BoxMediaInfo info = new BoxMediaInfo(path, false);
        assertTrue(info.prepare());
        assertTrue(info.isHaveVideo() && info.isHaveAudio());
        // Durations come from KEY_DURATION in µs: 2 000 000 gives 2.0 s and 1 500 000 gives 1.5 s.
        assertEquals(2.0f, info.vDuration, 0);
        assertEquals(1.5f, info.aDuration, 0);
        assertEquals(25f, info.vFrameRate, 0);
        assertEquals(800000, info.vBitRate);
        assertEquals(44100, info.aSampleRate);
        assertEquals(2, info.aChannels);
        assertEquals(90, info.vRotateAngle);
        assertEquals(640, info.vCodecWidth);
        assertEquals(360, info.getWidth());
        assertEquals(640, info.getHeight());

        // The probe steps through the video's 10 samples, then reports the end.
        MediaProbe probe = new MediaProbe(path);
        assertTrue(probe.prepare());
        // 1000 bytes in samples of 100 make 10 samples, each at time 0 on the shadow. -1 then
        // marks the end.
        for (int i = 0; i < 10; i++) {
            assertEquals(0, probe.nextTimestampUs());
        }
        assertEquals(-1, probe.nextTimestampUs());

        // A file the extractor can't read anything from.
        assertFalse(new BoxMediaInfo("/media/missing.mp4", false).prepare());
        assertFalse(new MediaProbe("/media/missing.mp4").prepare());
    }

    @Test
    public void editorCopiesOneVideoAndOneAudioTrack() {
        String video = folder.getRoot() + "/video.mp4";
        String audio = folder.getRoot() + "/audio.m4a";
        String out = folder.getRoot() + "/out.mp4";
        VideoPadTest.addVideo(video);
        addAudio(audio);

        // The shape the AE pad builds: audio of input 0, video of input 1.
        String[] command = {"-i", audio, "-i", video, "-map", "0:a", "-map", "1:v", "-acodec", "copy",
                "-vcodec", "copy", "-absf", "aac_adtstoasc", "-y", out};
        assertEquals(0, new BoxVideoEditor().executeVideoEditor(command));
        // The muxer shadow writes every sample byte: 1000 of video plus 300 of audio.
        assertEquals(1000 + 300, new File(out).length());

        // A mapped stream the input lacks fails the run.
        command[1] = video;
        assertNotEquals(0, new BoxVideoEditor().executeVideoEditor(command));
    }
}
