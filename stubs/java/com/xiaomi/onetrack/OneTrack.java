// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack): records and sends nothing.
package com.xiaomi.onetrack;

import android.content.Context;

import java.util.Map;

public class OneTrack {

    public enum Mode {
        APP("app"),
        PLUGIN("plugin"),
        SDK("sdk");

        private final String type;

        Mode(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public enum UserIdType {
        XIAOMI
    }

    private final Configuration configuration;

    private OneTrack(Configuration configuration) {
        this.configuration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(configuration);
    }

    public static void setTestMode(boolean testMode) {
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public void login(String userId, UserIdType type, Map<String, Object> properties, boolean isAutoLogin) {
    }

    public void setEventHook(DefaultEventHook hook) {
    }

    public void track(String eventName, Map<String, Object> params) {
    }

    public void setCommonProperty(Map<String, Object> properties) {
    }

    public void removeCommonProperty(String key) {
    }

    public void clearCommonProperty() {
    }

    public void setCustomPrivacyPolicyAccepted(boolean accepted) {
    }
}
