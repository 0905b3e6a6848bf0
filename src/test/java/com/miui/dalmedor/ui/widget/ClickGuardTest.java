package com.miui.dalmedor.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import com.miui.dalmedor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The two click guards the screens put on their buttons so that a double tap starts a job once:
 * DebouncedClickListener (850 ms, counted from the last accepted click) and OnValidClickListener
 * (1024 ms, counted from the last click of any kind).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClickGuardTest {
    private final View view = new View(RuntimeEnvironment.getApplication());

    private View.OnClickListener debounced(AtomicInteger count) {
        return new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                count.incrementAndGet();
            }
        };
    }

    private View.OnClickListener valid(AtomicInteger count) {
        return new OnValidClickListener() {
            @Override
            protected void onValidClick(View v) {
                count.incrementAndGet();
            }
        };
    }

    @Test
    public void doubleTapPassesOnce() {
        AtomicInteger safe = new AtomicInteger();
        View.OnClickListener listener = debounced(safe);
        listener.onClick(view);
        listener.onClick(view);
        assertEquals(1, safe.get());

        AtomicInteger validCount = new AtomicInteger();
        View other = new View(RuntimeEnvironment.getApplication());
        View.OnClickListener validListener = valid(validCount);
        validListener.onClick(other);
        validListener.onClick(other);
        assertEquals(1, validCount.get());
    }

    @Test
    public void clickAfterTheIntervalPasses() {
        AtomicInteger safe = new AtomicInteger();
        view.setTag(R.id.view_tag_click_time, System.currentTimeMillis() - 900);
        debounced(safe).onClick(view);
        assertEquals(1, safe.get());

        AtomicInteger validCount = new AtomicInteger();
        view.setTag(R.id.view_tag_click_time, System.currentTimeMillis() - 1100);
        valid(validCount).onClick(view);
        assertEquals(1, validCount.get());
    }

    @Test
    public void rejectedClickRestartsOnlyTheValidClickWait() {
        AtomicInteger validCount = new AtomicInteger();
        View.OnClickListener validListener = valid(validCount);
        long old = System.currentTimeMillis() - 900;
        view.setTag(R.id.view_tag_click_time, old);
        validListener.onClick(view);
        assertEquals(0, validCount.get());
        assertEquals(true, (Long) view.getTag(R.id.view_tag_click_time) > old);

        AtomicInteger safe = new AtomicInteger();
        View.OnClickListener listener = debounced(safe);
        long recent = System.currentTimeMillis() - 100;
        view.setTag(R.id.view_tag_click_time, recent);
        listener.onClick(view);
        assertEquals(0, safe.get());
        assertEquals(recent, (long) (Long) view.getTag(R.id.view_tag_click_time));
    }
}
