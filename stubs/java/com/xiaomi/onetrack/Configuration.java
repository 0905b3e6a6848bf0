// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack): instance settings.
package com.xiaomi.onetrack;

public class Configuration {
    private final String appId;
    private final String channel;
    private final OneTrack.Mode mode;
    private final boolean useCustomPrivacyPolicy;
    private final boolean exceptionCatcherEnable;

    private Configuration(Builder builder) {
        appId = builder.appId;
        channel = builder.channel;
        mode = builder.mode;
        useCustomPrivacyPolicy = builder.useCustomPrivacyPolicy;
        exceptionCatcherEnable = builder.exceptionCatcherEnable;
    }

    public static class Builder {
        private String appId;
        private String channel;
        private OneTrack.Mode mode = OneTrack.Mode.APP;
        private boolean useCustomPrivacyPolicy;
        private boolean exceptionCatcherEnable;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setUseCustomPrivacyPolicy(boolean use) {
            this.useCustomPrivacyPolicy = use;
            return this;
        }

        public Builder setExceptionCatcherEnable(boolean enable) {
            this.exceptionCatcherEnable = enable;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
