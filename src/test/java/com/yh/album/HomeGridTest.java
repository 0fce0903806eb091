/*
 * Runs MainActivity against a local backend server that is started once for the class. The tests
 * check how the home grid pages: the first page, the next page on reaching the bottom, stopping
 * after a short page, pull-down refresh, and a failed load retried at the next bottom. They also
 * check that a detached and reattached grid starts again from page one, the double-back exit, that
 * a scheme launch finishes without going home, and the activate report sent on restart. Tests that
 * stop the server restart it in finally, so later tests still have a backend.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.tangdou.datasdk.model.Account;
import com.yh.album.activity.MainActivity;
import com.yh.album.basic.rpc.AccountApi;
import com.yh.album.basic.utils.AccountUtils;
import com.yh.album.models.ActivateModel;
import com.yh.album.task.ActivateTask;
import com.yh.album.task.TaskExecutor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendServer;

/** A8: the home grid of MainActivity pages templates from the backend; back twice leaves; a restart asks to activate. */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test in the class, so every test can reach the backend.
        TestBackend.start();
    }

    /** Lays the grid out shorter than its rows, so it can scroll, and scrolls it by dy. */
    private static void scroll(RecyclerView grid, int dy) {
        // Gives the grid an exact 320 by 100 size before each scroll, shorter than its rows.
        // Without a measured size scrollBy has nothing to move, and with a size it can reach the
        // bottom.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 100);
        grid.scrollBy(0, dy);
    }

    private static void idleFor(long ms) {
        // A wall-clock deadline, kept so that idleUntil goes on pumping the looper and any
        // background load or toast has time to happen.
        long end = System.currentTimeMillis() + ms;
        TestBackend.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Whether the activity started the home screen (the permission request is started too). */
    private static boolean startedHome(MainActivity activity) {
        // Drains every started intent, because the permission request also shows up as a started
        // activity and the home intent need not come first.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.hasCategory(Intent.CATEGORY_HOME)) {
                return true;
            }
        }
        return false;
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // A downward drag of toY minus fromY pixels at x 50: down, two moves and up, 10 ms apart.
        // The call below drags by 390 pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void gridPagesOnScrollStopsAtShortPageAndPullDownResets() throws Exception {
        TestBackend.primeToasts();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        RecyclerView grid = controller.get().findViewById(R.id.recycler_view);
        // Before any page arrives the adapter reports 10 items; once resumed, the first page
        // replaces them with 2.
        assertEquals(10, grid.getAdapter().getItemCount());
        controller.resume().visible();
        TestBackend.idleUntil(() -> grid.getAdapter().getItemCount() == 2);

        // a tap on another template moves the stroke there
        scroll(grid, 0);
        // Tapping 1 and then 0 must leave the stroke on 0 and clear it from 1.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        scroll(grid, 0);
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_stroke).getVisibility());
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_stroke).getVisibility());

        // Reaching the bottom loads page 2, which adds one item, so the count goes from 2 to 3.
        scroll(grid, 1000);
        TestBackend.idleUntil(() -> grid.getAdapter().getItemCount() == 3);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();

        // page 2 was short: reaching the bottom again asks nothing (a request to the stopped server would toast)
        BackendServer.stop();
        try {
            scroll(grid, -1000);
            scroll(grid, 1000);
            // A second of idling gives any stray request time to fail and show a toast.
            idleFor(1000);
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarts the server even if an assertion failed, so the rest of the test and later
            // tests have a backend.
            TestBackend.start();
        }

        // pull-down reloads page 1 in place of everything, and a tap still selects
        scroll(grid, -1000);
        // A 390-pixel pull on pull_layout from the top reloads page 1, and the grid drops back
        // from 3 items to 2.
        drag(controller.get().findViewById(R.id.pull_layout), 10, 400);
        TestBackend.idleUntil(() -> grid.getAdapter().getItemCount() == 2);
        scroll(grid, 0);
        // A tap must still work on the reloaded list.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
    }

    @Test
    public void aGridViewRecreatedFromTheBackStackStartsAgainFromPageOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment home = fragments.findFragmentById(R.id.container);
        TestBackend.idleUntil(() -> ((RecyclerView) home.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 2);
        // Detaching destroys the fragment's view and attaching builds a new one. The new grid
        // reports 10 items, not the 2 already loaded, so paging starts again.
        fragments.beginTransaction().detach(home).commitNow();
        fragments.beginTransaction().attach(home).commitNow();
        assertEquals(10, ((RecyclerView) home.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // the page still loading when the view goes is not added to the next view's list
        fragments.beginTransaction().detach(home).commitNow();
        fragments.beginTransaction().attach(home).commitNow();
        RecyclerView grid = home.getView().findViewById(R.id.recycler_view);
        TestBackend.idleUntil(() -> grid.getAdapter().getItemCount() == 2);
        // After the new view's first page arrives, a second's wait lets the old view's pending
        // load finish; the count must stay at 2.
        idleFor(1000);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void failedLoadToastsAndTheNextBottomRetries() throws Exception {
        TestBackend.primeToasts();
        AccountApi.getBaseUrl(); // the API address is known, then the API goes down
        BackendServer.stop();
        RecyclerView grid;
        try {
            grid = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recycler_view);
            // The load fails in the background, so the test waits until a toast appears.
            TestBackend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.CommonException),
                    ShadowToast.getTextOfLatestToast());
            // After the failure the grid keeps its 10 initial items.
            assertEquals(10, grid.getAdapter().getItemCount());
        } finally {
            TestBackend.start();
        }
        // With the server back, the next time the grid reaches the bottom it retries and gets page
        // one's 2 items.
        scroll(grid, 1000);
        TestBackend.idleUntil(() -> grid.getAdapter().getItemCount() == 2);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesAndSchemeLaunchFinishes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Launching requests READ_PHONE_STATE, among any other permissions.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        // The first press only warns with the exit toast.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Sleeps past the two-second window, so the next press counts as a first press again.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press within two seconds starts the home screen and finishes the activity.
        main.onBackPressed();
        assertTrue(startedHome(main));
        assertTrue(main.isFinishing());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.yhscheme) + "://home"));
        // A launch through the app's own scheme with host home. Two quick presses finish it
        // without starting the home screen.
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        linked.onBackPressed();
        linked.onBackPressed();
        assertTrue(linked.isFinishing());
        assertFalse(startedHome(linked));
    }

    @Test
    public void restartAsksTheBackendToActivateAndTheModelIsParsed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Restarting after stop sends an activate report, whose query parameters the test backend
        // records by name.
        controller.pause().stop().restart();
        TestBackend.idleUntil(() -> TestBackend.lastReport("activate") != null);
        // With no account saved, ac is 2 and name is the activity's simple class name.
        assertEquals("2", TestBackend.lastReport("activate").get("ac"));
        assertEquals("MainActivity", TestBackend.lastReport("activate").get("name"));

        // a signed-in account with sign "1" asks with status 0
        Account account = new Account();
        account.id = "7";
        account.sign = "1";
        AccountUtils.saveAccount(account);
        // Stops and restarts again so a fresh report is sent with the saved account.
        controller.stop().restart();
        TestBackend.idleUntil(() -> "0".equals(TestBackend.lastReport("activate").get("ac")));
        // Clears the account so later tests start signed out.
        AccountUtils.clearAccount();

        Message[] delivered = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Keeps a copy, because the looper recycles the original message once
                // handleMessage returns.
                delivered[0] = Message.obtain(msg);
            }
        };
        TaskExecutor.executeAsync(new ActivateTask(RuntimeEnvironment.getApplication(), handler), "MainActivity");
        TestBackend.idleUntil(() -> delivered[0] != null);
        // ActivateTask posts its outcome to the handler, with what set to 4097 and obj set to the
        // parsed model.
        assertEquals(4097, delivered[0].what);
        ActivateModel model = (ActivateModel) delivered[0].obj;
        assertEquals("0", model.code);
        assertEquals("https://127.0.0.1:12308/files/", model.datas.image_host);
        assertEquals("生日", model.datas.category.get(0).name);
    }
}
