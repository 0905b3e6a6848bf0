package com.miui.tsmclient.util;

import com.miui.dalmedor.util.AppEnvironment;

/**
 * The app's environment under the name part of the callers use; it is {@link AppEnvironment}.
 */
public final class EnvironmentConfig extends AppEnvironment {
    private EnvironmentConfig() {
    }

    /** Whether the device has NFC, the secure element's way in. */
    public static boolean isSupportNfc() {
        return isNfcSupported();
    }

    /** Whether the app talks to the staging servers. */
    public static boolean isStaging() {
        return isPreviewMode();
    }
}
