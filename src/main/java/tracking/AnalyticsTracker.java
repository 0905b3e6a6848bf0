package tracking;

import android.os.SystemClock;

import com.miui.dalmedor.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the app's usage events (category, key, parameters) and how long each page stayed in
 * front. Events go to the log; there is no analytics backend to send them to.
 */
public class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    private final Map<String, Long> pageStarts = new HashMap<>();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void onPageStart(String page) {
        pageStarts.put(page, SystemClock.elapsedRealtime());
    }

    /** Logs the time since the page's onPageStart; a page never started is ignored. */
    public synchronized void onPageEnd(String page) {
        Long start = pageStarts.remove(page);
        if (start != null) {
            Logger.d("page " + page + " shown " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public void trackEvent(String category, String key) {
        trackEvent(category, key, null);
    }

    public void trackEvent(String category, String key, Map<String, String> params) {
        Logger.d("event " + category + "/" + key + (params == null || params.isEmpty() ? "" : " " + params));
    }
}
