package com.miui.dalmedor.analytics;

import android.content.Context;

import com.miui.dalmedor.util.Logger;

import org.json.JSONObject;

import java.util.Map;

/**
 * The app's event statistics. The app keeps no statistics service, so events are written to the
 * log and go no further.
 */
public final class AnalyticManager {
    private static final String TAG = "AnalyticManager";
    private static final AnalyticManager INSTANCE = new AnalyticManager();

    private AnalyticManager() {
    }

    public static AnalyticManager getInstance() {
        return INSTANCE;
    }

    public void recordEvent(String category, String key) {
        recordEvent(category, key, null);
    }

    public void recordEvent(String category, String key, Map<String, String> params) {
        Logger.trace(TAG, "event " + category + "/" + key + (params == null ? "" : " " + params));
    }

    public void recordPageStart(String page) {
        Logger.trace(TAG, "page start " + page);
    }

    public void recordPageEnd(String page) {
        Logger.trace(TAG, "page end " + page);
    }

    /**
     * A report of how long a service took, from startTime until now.
     */
    public void bugReport(Context context, String service, long startTime) {
        Logger.trace(TAG, "report " + service + " after " + (System.currentTimeMillis() - startTime) + " ms");
    }

    public void sendDataToDMP(Context context, JSONObject data) {
        Logger.trace(TAG, "data " + data);
    }
}
