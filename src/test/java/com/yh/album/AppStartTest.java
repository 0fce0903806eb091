/*
 * Runs the application's set-up against a zip that carries a channel entry and checks how that
 * string is split into a channel name and an ID. It also checks the report the set-up sends and
 * that the splash screen moves on to the template screen. Each run clears the static channel
 * fields and calls onCreate again, so the cases don't depend on one another.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lansosdk.box.LanSoEditorBox;
import com.yh.album.activity.SplashActivity;
import com.yh.album.activity.TemplateDetail;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.utils.FileUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A1: the application's set-up runs and the splash hands over to the template screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void backend() throws Exception {
        // TestBackend starts once for the class, before any set-up runs.
        TestBackend.start();
    }

    /** Gives the installed APK a channel entry, as a channel-stamped build carries it, and runs the set-up again. */
    private static GlobalApplication startWithChannel(String channel) throws Exception {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/channel"));
            zip.write(channel.getBytes("UTF-8"));
        }
        // Pointing sourceDir at the new zip makes the set-up read the channel entry from it.
        app.getApplicationInfo().sourceDir = apk.getPath();
        // These fields are static and keep their values between runs, so they are cleared before
        // onCreate runs again.
        GlobalApplication.umeng_channel = "";
        GlobalApplication.umeng_channel_ID = "";
        app.onCreate();
        return app;
    }

    @Test
    public void setUpReportsTheChannelAndSplashOpensTemplates() throws Exception {
        GlobalApplication app = startWithChannel("bdsem_4711");
        // bdsem_4711 splits at the underscore into channel bdsem and ID 4711.
        assertEquals("bdsem", GlobalApplication.umeng_channel);
        assertEquals("4711", GlobalApplication.umeng_channel_ID);
        assertTrue(LanSoEditorBox.getTempFileDir().startsWith(FileUtils.getVideoPath()));
        // The report arrives asynchronously, so the test polls until a sendsemId report carries
        // the ID under key c.
        TestBackend.idleUntil(() -> {
            Map<String, String> report = TestBackend.lastReport("sendsemId");
            return report != null && "4711".equals(report.get("c"));
        });
        assertEquals("sem", TestBackend.lastReport("sendsemId").get("ac"));

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash's timer thread starts the next screen, then finishes.
        TestBackend.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null && splash.get().isFinishing());
        // The intent that the splash started must name TemplateDetail as its component.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next.getComponent());
        assertEquals(TemplateDetail.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void channelSplitFallsBackToTheResourceChannel() throws Exception {
        // abc_ has an empty ID part and falls back to the resource channel. _12 has an empty name,
        // falls back the same way and keeps 12 as its ID. plain has no underscore, so it becomes
        // the channel with an empty ID.
        startWithChannel("abc_");
        assertEquals(app().getString(R.string.UMENG_CHANNEL), GlobalApplication.umeng_channel);
        startWithChannel("_12");
        assertEquals(app().getString(R.string.UMENG_CHANNEL), GlobalApplication.umeng_channel);
        assertEquals("12", GlobalApplication.umeng_channel_ID);
        startWithChannel("plain");
        assertEquals("plain", GlobalApplication.umeng_channel);
        assertEquals("", GlobalApplication.umeng_channel_ID);
    }

    private static GlobalApplication app() {
        return (GlobalApplication) RuntimeEnvironment.getApplication();
    }
}
