/*
 * Checks small shared utilities one by one under Robolectric. The two MD5 helpers must agree with
 * each other and with the standard digest, and the file reader must join lines and release its
 * descriptor. The base MVP fragment must attach itself to the presenter it builds, and the map
 * cleaner must drop only empty entries. The task executor must run tasks in the background and
 * report each result on the main thread. The tests share no state.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.yh.album.app.BaseMvpFragment;
import com.yh.album.app.MvpView;
import com.yh.album.app.Presenter;
import com.yh.album.basic.utils.MapCleaner;
import com.yh.album.basic.utils.Md5Util;
import com.yh.album.basic.utils.SystemUtils;
import com.yh.album.basic.utils.UrlUtils;
import com.yh.album.task.CallbackTask;
import com.yh.album.task.TaskExecutor;
import com.yh.album.task.TaskListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A15: the helpers other code rests on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void md5HelpersGiveTheKnownDigest() {
        // The standard MD5 digest of abc, written as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.getInstance().hashString("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SystemUtils.md5("abc"));
        // Non-ASCII input checks that both helpers turn the string into bytes the same way before
        // hashing.
        assertEquals(Md5Util.getInstance().hashString("相册"), SystemUtils.md5("相册"));
    }

    @Test
    public void readFileToStringJoinsTheLinesAndClosesTheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.json");
        Files.write(file.toPath(), "[1,\n2]".getBytes(StandardCharsets.UTF_8));
        // Line breaks are dropped, not replaced: the two lines [1, and 2] read back as [1,2].
        assertEquals("[1,2]", UrlUtils.readFileToString(file.getPath()));
        // Lists the process's open descriptors under /proc/self/fd; none may still resolve to the
        // file once reading has returned.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    /** An MVP fragment whose presenter records the view it is given. */
    public static class MvpFragment extends BaseMvpFragment<Presenter> {
        final List<MvpView> views = new ArrayList<>();

        @Override
        protected void initPresenter() {
            // attachView records each view it receives, so the test can check how many attaches
            // happened and with what.
            presenter = new Presenter<MvpView>() {
                @Override
                public void attachView(MvpView view) {
                    views.add(view);
                }

                @Override
                public void detachView() {
                }
            };
        }

        @Override
        protected void loadData() {
        }
    }

    @Test
    public void mvpFragmentHandsItselfToItsPresenter() {
        MvpFragment fragment = new MvpFragment();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "mvp").commitNow();
        // commitNow runs the fragment through its lifecycle synchronously. Exactly one attach must
        // follow, with the fragment itself as the view.
        assertEquals(List.of(fragment), fragment.views);
    }

    @Test
    public void mapCleanerRemovesEmptyValuesOnly() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", "");
        map.put("none", null);
        map.put("list", new ArrayList<>());
        map.put("map", new HashMap<>());
        map.put("array", new String[0]);
        map.put("name", "x");
        map.put("ids", Collections.singletonList(1));
        map.put("zero", 0);
        MapCleaner.removeEmptyValues(map);
        // Null, an empty string, an empty list, an empty map and a zero-length array are removed.
        // A non-empty string, a non-empty list and the number 0 stay.
        assertEquals(Map.of("name", "x", "ids", List.of(1), "zero", 0), map);
    }

    /** Delivers "done:<param>" on success; a failing task still hands over its partial result. */
    private static class EchoTask extends CallbackTask<String, Void, String> {
        EchoTask(TaskListener listener) {
            super(listener);
        }

        @Override
        protected Boolean doWork(String... params) {
            // result is set before the outcome is returned, so the failing call for fail still
            // carries done:fail to the listener.
            result = "done:" + params[0];
            // Only the parameter fail returns false, which sends the task down the failure path.
            return !"fail".equals(params[0]);
        }
    }

    @Test
    public void taskExecutorDeliversResultsOnTheMainThread() {
        List<String> events = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        TaskListener listener = new TaskListener() {
            @Override
            public void notifySucceed(Object res) {
                threads.add(Thread.currentThread());
                events.add("ok " + res);
            }

            @Override
            public void notifyFailedWithData(Throwable th, Object res) {
                threads.add(Thread.currentThread());
                events.add("failed " + res);
            }
        };
        TaskExecutor.executeAsync(new EchoTask(listener), "a");
        TaskExecutor.executeAsync(new EchoTask(listener), "fail");
        // Both tasks run in the background; idleUntil pumps the main looper until both callbacks
        // have arrived. Sorting afterwards removes the dependence on which task finishes first.
        TestBackend.idleUntil(() -> events.size() == 2);
        Collections.sort(events);
        assertEquals(List.of("failed done:fail", "ok done:a"), events);
        // Each callback must have run on the main looper's thread, not on a worker.
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(1));
    }
}
