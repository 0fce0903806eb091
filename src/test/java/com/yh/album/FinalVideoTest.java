/*
 * Opens FinalVideoActivity on a small file in the app's files dir and presses its save or share
 * button. Either button is expected to copy the bytes unchanged into DCIM/Camera under a name of
 * eight digits, a dash and six digits, delete the source, and show a success toast. When a plain
 * file already holds the Camera name, the copy fails, the source is kept and a failure toast
 * appears instead.
 */
package com.yh.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.yh.album.activity.FinalVideoActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A7: the rendered video saved into the camera folder, or saved and shared. */
@RunWith(RobolectricTestRunner.class)
public class FinalVideoTest {

    @Test
    public void saveAndShareCopyIntoTheCameraFolderAndDeleteTheSource() throws Exception {
        TestBackend.primeToasts();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        for (int button : new int[] {R.id.btn_save, R.id.btn_share}) {
            File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "render.mp4");
            byte[] bytes = new byte[] {1, 2, 3, 4, 5};
            Files.write(video.toPath(), bytes);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinalVideoActivity.class)
                    .putExtra("videopath", video.getPath());
            FinalVideoActivity activity = Robolectric.buildActivity(FinalVideoActivity.class, intent).setup().get();
            // Counts the non-empty files already in Camera, so the check below tolerates copies
            // left by the earlier round or other tests.
            File[] before = camera.listFiles((dir, name) -> new File(dir, name).length() > 0);

            activity.findViewById(button).performClick();

            // Only non-empty files named as eight digits, a dash, six digits and .mp4 count as
            // saved copies.
            File[] saved = camera.listFiles((dir, name) -> new File(dir, name).length() > 0
                    && name.matches("\\d{8}-\\d{6}\\.mp4"));
            assertEquals(before.length + 1, saved.length);
            // Byte-for-byte equality with the five source bytes shows a plain copy was made.
            assertArrayEquals(bytes, Files.readAllBytes(saved[saved.length - 1].toPath()));
            // A successful copy removes the source file.
            assertFalse(video.exists());
            assertEquals("已成功保存到手机相册", ShadowToast.getTextOfLatestToast());
            // WeChat is not installed here: sharing launches nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Waits more than a second before the next round, so a name built from the current
            // time differs from the first copy's.
            Thread.sleep(1100);
        }
    }

    @Test
    public void aFailedCopyKeepsTheSourceAndSaysSo() throws Exception {
        TestBackend.primeToasts();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Creates DCIM so the blocking Camera file below can be written into it.
        dcim.mkdirs();
        Files.write(new File(dcim, "Camera").toPath(), new byte[1]); // a file where the camera folder goes
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "render.mp4");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinalVideoActivity.class)
                .putExtra("videopath", video.getPath());
        Robolectric.buildActivity(FinalVideoActivity.class, intent).setup().get().findViewById(R.id.btn_save).performClick();
        // A failed copy must leave the source in place.
        assertTrue(video.exists());
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }
}
