package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.yh.album.TestBackend;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PCM frames pushed into an AudioLine end up in its m4a (the AAC codec shadow copies bytes). */
@RunWith(RobolectricTestRunner.class)
public class AudioLineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pushedFramesBecomeM4a() throws Exception {
        // Puts the m4a into the test's folder, which is removed after the test.
        LanSoEditorBox.setTempFileDir(folder.getRoot().getPath());
        AudioLine line = new AudioLine(2, 44100, 64000);
        AtomicBoolean started = new AtomicBoolean();
        // Set only if the listener is handed this same line.
        line.setOnAudioLineStartedListener(l -> started.set(l == line));
        line.pushAudioData(new byte[4096]); // before start: dropped
        line.start();
        assertTrue(line.isRecording() && started.get());

        for (int i = 0; i < 5; i++) {
            // Each push is exactly one frame; 4096 bytes here, as the length check below shows.
            line.pushAudioData(new byte[line.getFrameSize()]);
        }
        line.pushAudioData(new byte[100]); // not a frame: dropped
        String path = line.stop();
        line.release();

        assertFalse(line.isRecording());
        assertTrue(path.endsWith(".m4a"));
        // Only the 5 whole frames reach the file: 5 × 4096 = 20480 bytes.
        assertEquals(5 * 4096, new File(path).length());

        // Started again after stop: a new file (a stop that never ends fails the bounded wait).
        line.start();
        line.pushAudioData(new byte[4096]);
        String again = TestBackend.within(30, line::stop);
        assertNotEquals(path, again);
        // The second file holds only the one frame pushed after the restart.
        assertEquals(4096, new File(again).length());
    }
}
