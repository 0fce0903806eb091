/*
 * Tests the "making" action on TemplateDetail. A click shows the progress panel and downloads the
 * selected template's zip from the test backend through DownloadManager. The zip is unpacked into
 * the templates folder, and BrowseActivity is then started with the folder, the data.json path,
 * the template and the elements read from config.json. Other cases check that a zip already on
 * disk skips the download, that a cut-off download removes its partial file and reports failure,
 * and that ZipExtractTask creates nested folders but skips an entry whose path leaves the target.
 * The backend is started once per class, and permissions are granted before each test.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.tangdou.datasdk.model.Template;
import com.yh.album.activity.BrowseActivity;
import com.yh.album.activity.TemplateDetail;
import com.yh.album.basic.download.DownloadInfo;
import com.yh.album.basic.download.DownloadManager;
import com.yh.album.basic.download.DownloadState;
import com.yh.album.basic.utils.FileUtils;
import com.yh.album.models.TemplateElement;
import com.yh.album.task.TaskExecutor;
import com.yh.album.task.ZipExtractTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A3: "制作" downloads the selected template's zip, unpacks it, reads config.json and opens the editor. */
@RunWith(RobolectricTestRunner.class)
public class MakeTemplateTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Started once for the class, because every test that loads the template list depends on
        // it.
        TestBackend.start();
    }

    /** The user has granted what the template screen asks for at start. */
    @Before
    public void permissionsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Waits until the list holds exactly the two templates the backend serves. The tests then
     * expect the making button to act on t1.
     */
    private static TemplateDetail templatesShown() {
        TemplateDetail activity = Robolectric.buildActivity(TemplateDetail.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcy_templtes);
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        return activity;
    }

    @Test
    public void makeDownloadsUnpacksAndOpensTheEditor() {
        TemplateDetail activity = templatesShown();
        // The returned path is used with names appended directly ("t1", "t1.zip"), so it already
        // ends with a separator.
        String dir = FileUtils.getTemplatesPath(activity);

        activity.findViewById(R.id.btn_making).performClick();
        View panel = activity.findViewById(R.id.rl_crop_progress_container);
        // The panel is already visible right after the click, before any download has finished.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Download and unpacking run off the main thread. The started activity is the signal that
        // both are done.
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(dir + "t1", intent.getStringExtra("template_dir"));
        assertEquals(dir + "t1/data.json", intent.getStringExtra("datajson_path"));
        assertTrue(new File(dir + "t1.zip").isFile());
        assertTrue(new File(dir + "t1/data.json").isFile());
        assertEquals("Portrait: photo and text", ((Template) intent.getSerializableExtra("template")).getTitle());
        ArrayList<TemplateElement> elements = intent.getParcelableArrayListExtra("element");
        // The served config.json yields two elements: a type 0 slot 1280 high, then a text slot
        // reading "Hello".
        assertEquals(2, elements.size());
        assertEquals(0, elements.get(0).getType());
        assertEquals(1280, elements.get(0).getHeight());
        assertEquals("Hello", elements.get(1).getText());
        // After the hand-over the progress bar is at 100 and the panel is hidden again.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.prg_downing)).getProgress());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void makeWithNoTemplateSelectedShowsNoPanel() {
        // Only create() is called, so the list never loads and nothing is selected. The click must
        // then leave the panel hidden.
        TemplateDetail activity = Robolectric.buildActivity(TemplateDetail.class).create().get();
        activity.findViewById(R.id.btn_making).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_crop_progress_container).getVisibility());
    }

    @Test
    public void aZipAlreadyOnDiskIsNotDownloadedAgain() throws Exception {
        TemplateDetail activity = templatesShown();
        String dir = FileUtils.getTemplatesPath(activity);
        // A zip with the content "kept" and a local config.json with one text element stand in for
        // a finished earlier download.
        Files.write(new File(dir + "t1.zip").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        new File(dir + "t1").mkdirs();
        Files.write(new File(dir + "t1/config.json").toPath(),
                "[{\"type\":1,\"width\":300,\"height\":100,\"text\":\"Local\"}]".getBytes(StandardCharsets.UTF_8));

        activity.findViewById(R.id.btn_making).performClick();

        // No waiting is needed: with the zip on disk, the click starts BrowseActivity at once. The
        // elements come from the local config (one, "Local", not the served two), and the zip is
        // not overwritten.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ArrayList<TemplateElement> elements = intent.getParcelableArrayListExtra("element");
        assertEquals(1, elements.size());
        assertEquals("Local", elements.get(0).getText());
        assertEquals("kept", new String(Files.readAllBytes(new File(dir + "t1.zip").toPath()), StandardCharsets.UTF_8));
    }

    /** The server sends part of the zip and hangs up once the test has seen the partial file. */
    @Test
    public void aBrokenDownloadDeletesThePartialFile() throws Exception {
        // Port 0 lets the system pick a free port. Backlog 1 and the loopback address keep the
        // server to this one local connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CountDownLatch partialSeen = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                // The request headers are read up to the blank line and ignored.
                while ((line = request.readLine()) != null && !line.isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                // Chunked encoding with a chunk size of hex 1388, which is 5000, matching the 5000
                // zero bytes that follow. No closing zero-size chunk is ever sent, so the body
                // never completes.
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1388\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(new byte[5000]);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Keeps the connection open until the test has seen all 5000 bytes on disk.
                // Try-with-resources then closes the socket mid-body, which makes the download
                // fail.
                partialSeen.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        TestBackend.primeToasts();
        TemplateDetail activity = Robolectric.buildActivity(TemplateDetail.class).setup().get();
        View panel = activity.findViewById(R.id.rl_crop_progress_container);
        // The download is started directly rather than by a click, so the panel is shown by hand.
        // The listener is then expected to hide it.
        panel.setVisibility(View.VISIBLE);
        String dir = FileUtils.getTemplatesPath(activity);
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/files/templates/cut.zip";
        File partial = new File(dir + "cut.zip");

        // what TemplateDetail.downloadTemplate does with a URL that has no file yet
        DownloadInfo task = new DownloadInfo(url, dir, "cut.zip", "cut.zip", "", "", "");
        DownloadManager manager = DownloadManager.getInstance(activity);
        // The task is added before its listener is attached, in the same order the comment above
        // says TemplateDetail.downloadTemplate uses.
        manager.addTask(task, false);
        manager.setDownloadListener(task, activity.new TemplateDownloadListener(task));
        // Proves the partial file was written before the failure, so the later check that it is
        // gone is meaningful.
        TestBackend.idleUntil(() -> partial.length() == 5000);
        partialSeen.countDown();
        // Counting down releases the server thread, whose socket close is what fails the task.
        TestBackend.idleUntil(() -> task.getDownloadState() == DownloadState.FAILED);

        // On failure, the partial file is deleted and the task is dropped from the manager. No
        // editor is opened, the panel is hidden, and the IOException message is shown as a toast.
        assertFalse(partial.exists());
        assertNull(manager.findTask(url));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(activity.getString(R.string.IOException), ShadowToast.getTextOfLatestToast());
        server.close();
    }

    @Test
    public void unpackingMakesFoldersAndSkipsAnEntryThatEscapes() throws Exception {
        // Three entries: one whose path climbs out of the target, a top-level config.json, and one
        // inside images/, which needs a folder created.
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        File zip = new File(root, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("config.json"));
            out.write("[]".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("images/img_0.png"));
            out.write(2);
        }
        // Stays null until the task's callback runs, which is how the wait below knows extraction
        // ended.
        AtomicReference<Boolean> result = new AtomicReference<>();

        TaskExecutor.executeAsync(new ZipExtractTask(zip.getPath(), root + "/evil", result::set));
        TestBackend.idleUntil(() -> result.get() != null);

        // Extraction reports success even though one entry was skipped.
        assertTrue(result.get());
        assertTrue(new File(root, "evil/config.json").isFile());
        assertTrue(new File(root, "evil/images/img_0.png").isFile());
        // escaped.txt would have landed in filesDir, the parent of the evil folder, if "../" had
        // been followed.
        assertFalse(new File(root, "escaped.txt").exists());
    }
}
