/*
 * Keeps one lazily created dispatcher that passes numeric event ids, optionally with a
 * comma-joined tag string, to a `TrackingListener` on a background thread. `getInstance` creates
 * it with the application context from `AppEnvironment`. Each report then queues a task on a
 * single-worker executor, so listener calls run one at a time in submission order. The tag-list
 * form reduces to the single-tag or plain form.
 */
package tracking;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.util.AppEnvironment;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TrackingDispatcher {
    private static volatile TrackingDispatcher instance;
    private Context appContext;
    private ThreadPoolExecutor executor;
    private boolean enabled = true;
    /**
     * This listener's callbacks are empty, so each queued task runs without doing any work.
     */
    private TrackingListener listener = new TrackingListener();

    private TrackingDispatcher() {
    }

    /**
     * Replaces commas inside elements with underscores so the separator stays unambiguous. ["a,b",
     * "", "c"] gives "a_b,,c". A null element appends "null", and a null or empty list returns
     * null.
     */
    private String joinWithComma(List<String> list) {
        if (list != null && !list.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String element : list) {
                if (!TextUtils.isEmpty(element)) {
                    stringBuilder.append(element.replace(",", "_"));
                    stringBuilder.append(",");
                } else {
                    stringBuilder.append(element);
                    stringBuilder.append(",");
                }
            }
            // A non-empty list always leaves one trailing comma, which is removed here.
            if (stringBuilder.toString().endsWith(",")) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    public static TrackingDispatcher getInstance() {
        if (instance == null) {
            synchronized (TrackingDispatcher.class) {
                if (instance == null) {
                    instance = new TrackingDispatcher();
                    instance.init(AppEnvironment.getContext());
                }
            }
        }
        return instance;
    }

    private void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        this.appContext = context.getApplicationContext();
        // Uses one worker with an unbounded queue, so tasks run strictly in order. Any task the
        // executor rejects is dropped silently by `DiscardPolicy`.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue(), new ThreadPoolExecutor.DiscardPolicy());
    }


    public void reportEvent(int eventId) {
        // Throws `IllegalArgumentException` when no application context was stored.
        if (this.appContext == null) {
            throw new IllegalArgumentException("context can not be null");
        } else if (!this.enabled) {
            return;
        } else {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    TrackingDispatcher.this.listener.onReport(TrackingDispatcher.this.appContext, eventId);
                }
            });
        }
    }


    /**
     * A null or empty list reports untagged. So does a list that joins to an empty string, such as
     * [""], which yields "," and then "" after trimming.
     */
    public void reportEventWithTags(int eventId, List<String> list) {
        if (list != null && !list.isEmpty()) {
            if (!this.enabled) {
                return;
            }
            String commaSeparatedList = joinWithComma(list);
            if (TextUtils.isEmpty(commaSeparatedList)) {
                reportEvent(eventId);
                return;
            } else {
                reportEventWithTag(eventId, commaSeparatedList);
                return;
            }
        }
        reportEvent(eventId);
    }

    public void reportEventWithTag(int eventId, String tag) {
        if (this.appContext == null) {
            throw new IllegalArgumentException("context can not be null");
        } else if (!this.enabled) {
            return;
        } else {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // `eventId` and `tag` are captured when the task is created, so later calls do
                    // not affect queued reports.
                    TrackingDispatcher.this.listener.onReportWithTag(TrackingDispatcher.this.appContext, eventId, tag);
                }
            });
        }
    }
}
