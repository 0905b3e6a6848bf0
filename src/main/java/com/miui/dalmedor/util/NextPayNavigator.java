/*
 * Opens pages in another package's hybrid or web-view screens. Each path builds an Intent with one
 * of three actions, limits it to PACKAGE_NAME, and adds the caller's extras, the URL and the
 * title. It then starts the Intent through ViewUtil from the fragment. Nothing is started, and
 * nothing is reported, unless ViewUtil.isActivityAlive accepts the fragment.
 */
package com.miui.dalmedor.util;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class NextPayNavigator {
    private static final String ACTION_HYBRID = "com.miui.nextpay.intent.action.HYBRID";
    private static final String EXTRA_HYBRID_URL = "com.miui.sdk.hybrid.extra.URL";

    private static final String ACTION_WEB_VIEW = "com.miui.nextpay.intent.action.WEBVIEW";
    private static final String ACTION_OUT_APP_WEB_VIEW = "com.miui.nextpay.intent.action.OUT_APP_WEBVIEW";
    private static final String EXTRA_WEB_VIEW_URL = "com.miui.nextpay.webView.extra.URL";

    public static final String PACKAGE_NAME = "com.miui.nextpay";

    private static final String DEFAULT_TITLE = "default_title";

    public static void openHybrid(Fragment fragment, String url, String title) {
        openHybridWithExtras(fragment, url, title, null);
    }

    public static void openHybridWithExtras(Fragment fragment, String url, String title, Bundle extras) {
        // The overloads without a request code pass -1 here.
        startHybridForResult(fragment, url, title, extras, -1);
    }

    public static void startHybridForResult(Fragment fragment, String url, String title, Bundle extras, int requestCode) {
        if (ViewUtil.isActivityAlive(fragment)) {
            Intent intent = new Intent(ACTION_HYBRID);
            intent.setPackage(PACKAGE_NAME);
            // Caller extras go in first, so the URL and title put after them replace any keys of
            // the same name in the bundle.
            if (extras != null) {
                intent.putExtras(extras);
            }
            intent.putExtra(EXTRA_HYBRID_URL, url);
            intent.putExtra(DEFAULT_TITLE, title);
            ViewUtil.startFragmentActivityForResult(fragment, intent, requestCode);
        }
    }

    /** Opens the page in nextpay's web view, expecting no result. */
    public static void openWebPage(Fragment fragment, String url, String title) {
        startWebView(fragment, url, title, -1, null);
    }

    public static void openWebPage(Fragment fragment, String url, String title, Bundle args, int requestCode) {
        startWebView(fragment, url, title, requestCode, args);
    }

    /**
     * The argument order differs from startHybridForResult: here requestCode comes before the
     * bundle.
     */
    public static void startWebView(Fragment fragment, String url, String title, int requestCode, Bundle args) {
        if (ViewUtil.isActivityAlive(fragment)) {
            Intent intent = new Intent(ACTION_WEB_VIEW);

            intent.setPackage(PACKAGE_NAME);
            if (args != null) {
                intent.putExtras(args);
            }
            // Both web-view actions carry the URL under a different extra key from the one the
            // hybrid action uses.
            intent.putExtra(EXTRA_WEB_VIEW_URL, url);
            intent.putExtra(DEFAULT_TITLE, title);
            ViewUtil.startFragmentActivityForResult(fragment, intent, requestCode);
        }
    }

    public static void startOutAppWebView(Fragment fragment, String url, String title, int requestCode, Bundle args) {
        if (ViewUtil.isActivityAlive(fragment)) {
            // Same steps as startWebView, but with the out-of-app web-view action.
            Intent intent = new Intent(ACTION_OUT_APP_WEB_VIEW);

            intent.setPackage(PACKAGE_NAME);
            if (args != null) {
                intent.putExtras(args);
            }
            intent.putExtra(EXTRA_WEB_VIEW_URL, url);
            intent.putExtra(DEFAULT_TITLE, title);
            ViewUtil.startFragmentActivityForResult(fragment, intent, requestCode);
        }
    }
}
