/*
 * Runs the app's launch path under Robolectric and captures the resulting screen. main starts the
 * test backend, runs the Start test class through JUnitCore, prints each failure's trace, stops
 * the backend and exits with the test outcome. Start opens the launcher intent's activity and
 * waits for it to start the next one. It then opens that activity and waits for its template list,
 * if it has one, to fill. Finally it prints the visible texts and draws the window into
 * target/start.png.
 */
package com.yh.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: backend stand-in on 127.0.0.1, then the app's launcher intent on Robolectric (the host).
 * Prints the activity on top with its visible texts and saves target/start.png.
 */
public final class Launcher {

    public static void main(String[] args) throws Exception {
        // The backend must be listening before JUnitCore runs Start, because the screens it opens
        // load their data from it.
        TestBackend.start();
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The backend is stopped only after the run returns, so it serves the whole test. The exit
        // status is 0 only when every test passed.
        backend.BackendServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity splash = open(launch);
            System.out.println("launched " + splash.getClass().getSimpleName());
            // the splash hands over after its timer, as on a device
            TestBackend.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            // getNextStartedActivity takes the same intent that peekNextStartedActivity only
            // looked at. It is opened through the same open() as the launch screen.
            Activity top = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            RecyclerView list = top.findViewById(R.id.rcy_templtes);
            if (list != null) {
                // The wait happens only when the top screen has the template list. It needs an
                // adapter set and at least one item, so the screenshot shows loaded content rather
                // than an empty list.
                TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            }
            // Runs any work that loading posted to the main thread, so the printed texts and the
            // drawing reflect the settled screen.
            shadowOf(Looper.getMainLooper()).idle();
            View root = top.getWindow().getDecorView();
            System.out.println("on top: " + top.getClass().getName());
            printTexts(root);
            // The decor view must already be laid out, because Bitmap.createBitmap rejects a zero
            // width or height.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The path is relative to the working directory, and the target folder must exist or
            // FileOutputStream throws.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png.getAbsolutePath());
        }

        private static Activity open(Intent intent) throws ClassNotFoundException {
            // The intent must name a component, since getComponent() is null for an implicit
            // intent. asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        private static void printTexts(View view) {
            // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so only
            // on-screen text is printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // TextViews with empty text are left out; every nonempty one is printed in tree order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  text: " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
