// Stand-in for the Sensors Analytics SDK (com.sensorsdata): records and sends nothing; keeps only who is logged in.
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.UUID;

public class SensorsDataAPI {
    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();

    private final String anonymousId = UUID.randomUUID().toString();
    private volatile String loginId;

    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
    }

    public static SensorsDataAPI sharedInstance() {
        return INSTANCE;
    }

    /** The login id once login() was called, else this install's anonymous id. */
    public String getDistinctId() {
        String id = loginId;
        return id != null ? id : anonymousId;
    }

    public void login(String loginId) {
        if (loginId != null && !loginId.isEmpty()) {
            this.loginId = loginId;
        }
    }

    public void registerSuperProperties(JSONObject properties) {
    }

    public void unregisterSuperProperty(String key) {
    }

    public void clearSuperProperties() {
    }

    public void track(String eventName, JSONObject properties) {
    }

    public void trackTimerStart(String eventName) {
    }

    public void trackTimerEnd(String eventName, JSONObject properties) {
    }
}
