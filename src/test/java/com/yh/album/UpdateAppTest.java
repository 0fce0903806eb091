/*
 * Starts the download and update services with Robolectric against the local HTTPS backend and
 * checks what they leave behind. That is the downloaded file, the ACTION_VIEW install intent with
 * a FileProvider content URI and read grant, the update broadcast, and the installer service it
 * leads to. When the file is missing, none of these may appear. Each test puts its target file
 * under the current test's external storage, and FileProvider's cache is cleared first so that
 * URIs resolve against that storage. The success tests wait by pumping the main looper until the
 * service stops itself, while the failure test runs its AsyncTask work inline.
 */
package com.yh.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.tangdou.datasdk.model.ReleaseInfo;
import com.yh.album.app.DeviceInfo;
import com.yh.album.services.DownLoadAppService;
import com.yh.album.services.InstallerService;
import com.yh.album.services.UpdateAppService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import backend.BackendServer;

/** A13: the update services download the apk the backend serves and hand it to the installer through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    private static final String FILES = "https://127.0.0.1:" + BackendServer.API_PORT + "/files/apk/";

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /** FileProvider keeps the roots it read once per JVM, but each test has its own external storage. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reads the private static field by reflection; if the support library renames it,
        // getDeclaredField throws NoSuchFieldException and every test fails during setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Where the app keeps its files (DeviceInfo.storageDir, read once per JVM, would name the first test's storage). */
    private static File storage(String name) {
        // Resolved from Environment on each call, so it follows the current test's storage;
        // "update/album.apk" becomes <external>/photoalbum/update/album.apk, the path behind the
        // content URI asserted below.
        return new File(Environment.getExternalStorageDirectory(), "photoalbum/" + name);
    }

    private static Intent download(String name, File to) {
        // downpath is the full target file path, not a directory, and downurl is the backend URL
        // for the named file.
        return new Intent().putExtra("downurl", FILES + name).putExtra("downpath", to.getPath());
    }

    @Test
    public void downloadServiceFetchesTheApkWithProgressAndInstallsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = storage("update/album.apk");
        ServiceController<DownLoadAppService> service =
                Robolectric.buildService(DownLoadAppService.class, download("album.apk", apk)).create();
        // The download does not finish inside startCommand here, so the test polls until the
        // service has stopped itself.
        service.startCommand(0, 1);
        TestBackend.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The app's FileProvider authority and the photoalbum segment show the file was handed
        // over as a content URI, which is why the read-permission flag is needed.
        assertEquals("content://com.yh.album.fileprovider/photoalbum/update/album.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Comparing every byte with the served file catches a truncated or partial download that
        // would still leave a file behind.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/apk/album.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        // Progress is only visible through the service's log lines under its tag. Just the last
        // matching line must end in 100; if no line matched, get(-1) throws
        // IndexOutOfBoundsException.
        List<String> progress = ShadowLog.getLogsForTag("DownLoadAppService").stream()
                .map(log -> log.msg).filter(msg -> msg.contains("progress : ")).collect(Collectors.toList());
        assertTrue(progress.get(progress.size() - 1).endsWith("progress : 100"));
    }

    @Test
    public void updateServiceAnnouncesTheApkAndTheInstallerInstallsIt() {
        Application app = RuntimeEnvironment.getApplication();
        File apk = storage("album.apk");
        ReleaseInfo info = new ReleaseInfo();
        ServiceController<UpdateAppService> service = Robolectric.buildService(UpdateAppService.class,
                download("album.apk", apk).putExtra("info", info)).create();
        service.startCommand(0, 1);
        TestBackend.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());

        // get(0) relies on the update announcement being the first broadcast this test's
        // application records.
        Intent announced = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.yh.album.updateapp", announced.getAction());
        assertEquals(apk.getPath(), announced.getStringExtra("apppath"));
        // assertSame requires the broadcast to carry the very ReleaseInfo object passed in, so the
        // service has to forward the extra rather than build a new one.
        assertSame(info, announced.getSerializableExtra("info"));
        assertTrue(apk.isFile());
        // The downloading flag must be back to false once the service has stopped.
        assertFalse(DeviceInfo.downloadingUpdate);

        // The application's receiver hands the apk to the installer, which the host then runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The application's receiver only runs when the looper is idled, so the installer start
        // shows up only after the idle above.
        Intent installer = shadowOf(app).getNextStartedService();
        assertEquals(InstallerService.class.getName(), installer.getComponent().getClassName());
        // The installer is built and started by hand from the captured intent, since a
        // started-service intent is only recorded, not run.
        Robolectric.buildService(InstallerService.class, installer).create().startCommand(0, 1);
        assertEquals("content://com.yh.album.fileprovider/photoalbum/album.apk",
                shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void failedDownloadNeitherAnnouncesNorInstalls() {
        Application app = RuntimeEnvironment.getApplication();
        // the download runs inside startCommand, so its outcome is known when startCommand returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // missing.apk is not among the served files, so both services' downloads fail.
        File apk = storage("missing.apk");
        ServiceController<UpdateAppService> update =
                Robolectric.buildService(UpdateAppService.class, download("missing.apk", apk)).create();
        update.startCommand(0, 1);
        ServiceController<DownLoadAppService> direct =
                Robolectric.buildService(DownLoadAppService.class, download("missing.apk", apk)).create();
        direct.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing may be left at the target path, not even an empty or partial file.
        assertFalse(apk.exists());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // After a failed download neither service calls stopSelf.
        assertFalse(shadowOf(update.get()).isStoppedBySelf());
        assertFalse(shadowOf(direct.get()).isStoppedBySelf());
    }
}
