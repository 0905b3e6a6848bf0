package com.miui.dalmedor.analytics;

import com.miui.dalmedor.util.Logger;

import java.util.List;

/**
 * Numbered statistics of the card operations. The app keeps no statistics service, so the values
 * are written to the log and go no further.
 */
public final class TSMDataStatInterface {
    private static final String TAG = "TSMDataStat";
    private static final TSMDataStatInterface INSTANCE = new TSMDataStatInterface();

    private TSMDataStatInterface() {
    }

    public static TSMDataStatInterface getInstance() {
        return INSTANCE;
    }

    public void recordStringEvent(int statId, String value) {
        Logger.trace(TAG, "stat " + statId + ": " + value);
    }

    public void recordListEvent(int statId, List<String> values) {
        Logger.trace(TAG, "stat " + statId + ": " + values);
    }
}
