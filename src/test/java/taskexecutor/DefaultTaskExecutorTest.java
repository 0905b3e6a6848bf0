package taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Main-thread work is always posted, never run inline; disk work runs one task at a time, in order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DefaultTaskExecutorTest {

    @Test
    public void mainThreadWorkIsPostedEvenFromTheMainThread() {
        DefaultTaskExecutor executor = new DefaultTaskExecutor(Runnable::run);
        List<String> ran = new ArrayList<>();
        executor.getMainThreadExecutor().execute(() -> ran.add("executor " + (Looper.myLooper() == Looper.getMainLooper())));
        executor.postToMainThread(() -> ran.add("posted"));
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("executor true", "posted"), ran);
    }

    @Test
    public void diskWorkRunsSeriallyInOrderOnOnePool() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            DefaultTaskExecutor executor = new DefaultTaskExecutor(pool);
            assertSame(executor.getDiskIOExecutor(), executor.getDiskIOExecutor());
            List<Integer> order = java.util.Collections.synchronizedList(new ArrayList<>());
            int[] running = new int[1];
            boolean[] overlapped = new boolean[1];
            CountDownLatch done = new CountDownLatch(20);
            for (int i = 0; i < 20; i++) {
                int n = i;
                Runnable task = () -> {
                    synchronized (running) {
                        if (++running[0] > 1) {
                            overlapped[0] = true;
                        }
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    order.add(n);
                    synchronized (running) {
                        running[0]--;
                    }
                    done.countDown();
                };
                if (n % 2 == 0) {
                    executor.executeOnDiskIO(task);
                } else {
                    executor.getDiskIOExecutor().execute(task);
                }
            }
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(false, overlapped[0]);
            for (int i = 0; i < 20; i++) {
                assertEquals(Integer.valueOf(i), order.get(i));
            }
        } finally {
            pool.shutdownNow();
        }
    }
}
