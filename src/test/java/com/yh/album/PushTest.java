/*
 * Tests how the app's push service turns a message into a notification and what happens on tap or
 * dismissal. deliver() sets the static GlobalApplication refresh handler to count calls, starts
 * UMPushIntentService with the JSON message in its "body" extra, and waits for one notification.
 * Dismissal sends a report to the backend and calls the handler. A tap opens MainActivity with the
 * message's id and URL and does not call it. A largeIcon URL that loads gives a big-picture
 * notification, and one that fails still shows a plain one. The handler is cleared after each
 * test.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.yh.album.activity.MainActivity;
import com.yh.album.app.GlobalApplication;
import com.yh.album.xmpush.UMPushIntentService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** A14: a push message becomes a notification (big picture when it has one); a tap opens its screen, a dismissal is reported and refreshes the screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A one-element array so the handler lambda can change it. JUnit makes a new test instance per
     * test, so the count starts at 0 each time.
     */
    private final int[] refreshes = {0};

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @After
    public void forgetHandler() {
        // The handler is static, so leaving it set would let a later test's events count into this
        // instance's array.
        GlobalApplication.iPushClickOrDismiss = null;
    }

    /** As the push service would, starts the app's push service with the message; a notification shows. */
    private Notification deliver(String message) {
        Application app = RuntimeEnvironment.getApplication();
        // Must be set before the service runs, so the dismissal path has a handler to call.
        GlobalApplication.iPushClickOrDismiss = () -> refreshes[0]++;
        // Flags 0 and start id 1, as for a first plain start.
        Robolectric.buildService(UMPushIntentService.class,
                new Intent(app, UMPushIntentService.class).putExtra("body", message)).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Exactly one notification is expected before it is returned.
        TestBackend.idleUntil(() -> shadowOf(manager).size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushMessageShowsANotificationWhoseDismissalIsReported() throws Exception {
        Notification shown = deliver("{\"msg_id\":\"m1\",\"body\":{\"title\":\"New templates\",\"text\":\"Three new albums\"},"
                + "\"extra\":{\"vid\":\"v-dismissed\",\"type\":\"3\",\"job_id\":\"j7\"}}");
        assertEquals("New templates", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three new albums", shown.extras.getString(Notification.EXTRA_TEXT));
        // No template extra means the default style, with no big picture.
        assertNull(shown.extras.getString(Notification.EXTRA_TEMPLATE));

        // In seconds, to match the report's "time" field, which must be no earlier than this.
        long before = System.currentTimeMillis() / 1000;
        // Sending the delete intent acts like the user swiping the notification away.
        shown.deleteIntent.send();
        TestBackend.idleUntil(() -> {
            Map<String, String> report = TestBackend.lastReport("addNotification");
            return report != null && "v-dismissed".equals(report.get("vid"));
        });
        Map<String, String> report = TestBackend.lastReport("addNotification");
        // The dismissal report carries tag "2", plus the message's type and job_id taken from its
        // "extra".
        assertEquals("2", report.get("tag"));
        assertEquals("3", report.get("type"));
        assertEquals("j7", report.get("job_id"));
        assertTrue(Long.parseLong(report.get("time")) >= before);
        // The dismissal called the refresh handler exactly once.
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void messageWithPictureShowsItAndATapOpensItsScreen() throws Exception {
        Notification shown = deliver("{\"msg_id\":\"m2\",\"body\":{\"title\":\"Hello\",\"text\":\"Come back\"},"
                + "\"extra\":{\"vid\":\"v-tapped\",\"type\":\"1\",\"url\":\"https://example.com/page\","
                + "\"largeIcon\":\"https://127.0.0.1:12308/files/templates/t1/pic.png\"}}");
        // The largeIcon URL is loaded from the backend and shown as a BigPictureStyle picture.
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));

        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("notification", false));
        assertEquals("v-tapped", opened.getStringExtra("id"));
        assertEquals("https://example.com/page", opened.getStringExtra("EXTRA_WEBVIEW_URL"));
        // A tap opens the screen but does not call the refresh handler.
        assertEquals(0, refreshes[0]);
    }

    @Test
    public void messageWhosePictureFailsShowsWithoutIt() {
        Notification shown = deliver("{\"msg_id\":\"m3\",\"body\":{\"title\":\"Hello\",\"text\":\"Come back\"},"
                + "\"extra\":{\"vid\":\"v-3\",\"type\":\"1\","
                + "\"largeIcon\":\"https://127.0.0.1:12308/files/templates/t1/missing.png\"}}");
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        // When the picture cannot be loaded, the notification still shows its title in the default
        // style.
        assertNull(shown.extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
