package com.miui.dalmedor.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Opens web pages under the name part of the callers use: {@link NextPayNavigator}, with the
 * forms those callers call.
 */
public final class BaseLinkUtils extends NextPayNavigator {
    private BaseLinkUtils() {
    }

    public static void openUrl(Fragment fragment, String url, String title) {
        openHybrid(fragment, url, title);
    }

    public static void openLink(Fragment fragment, String url, String title) {
        openHybrid(fragment, url, title);
    }

    public static void openUrlForResult(Fragment fragment, String url, String title, Bundle extras, int requestCode) {
        startHybridForResult(fragment, url, title, extras, requestCode);
    }
}
