package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.yh.album.basic.utils.MapCleaner;
import com.yh.album.basic.utils.Md5Util;
import com.yh.album.basic.utils.SystemUtils;
import com.yh.album.task.CallbackTask;
import com.yh.album.task.TaskExecutor;
import com.yh.album.task.TaskListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.getInstance().hashString("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SystemUtils.md5("abc"));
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
        assertEquals(Map.of("name", "x", "ids", List.of(1), "zero", 0), map);
    }

    /** Delivers "done:<param>" on success; a failing task still hands over its partial result. */
    private static class EchoTask extends CallbackTask<String, Void, String> {
        EchoTask(TaskListener listener) {
            super(listener);
        }

        @Override
        protected Boolean doWork(String... params) {
            result = "done:" + params[0];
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
        TestBackend.idleUntil(() -> events.size() == 2);
        Collections.sort(events);
        assertEquals(List.of("failed done:fail", "ok done:a"), events);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(1));
    }
}
