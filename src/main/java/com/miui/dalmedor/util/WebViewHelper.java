/*
 * Opens pages in the com.miui.nextpay package with package-bound intents, using either its web
 * view action or its hybrid action. Each intent carries the URL and a default_title extra. Most
 * entry points go through UiUtils.isFragmentValid and start for a result on the support fragment.
 * The platform-fragment overload checks isAdded() and starts without a result. When the check
 * fails, nothing is launched.
 */
package com.miui.dalmedor.util;

import androidx.fragment.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

public class WebViewHelper {

    protected WebViewHelper() {

    }

    public static void startNextPayWebViewForResult(Fragment fragment, String url, String title, int requestCode, Bundle bundle) {
        if (UiUtils.isFragmentValid(fragment)) {
            Intent intent = new Intent("com.miui.nextpay.intent.action.WEBVIEW");
            intent.setPackage("com.miui.nextpay");
            // Caller extras are added first, so the URL and title put afterwards replace any
            // bundle keys with the same names.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.putExtra("com.miui.nextpay.webView.extra.URL", url);
            intent.putExtra("default_title", title);
            // The result comes back to this fragment's onActivityResult under requestCode.
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    public static void startNextPayHybrid(Fragment fragment, String url, String title) {
        startNextPayHybrid(fragment, url, title, null);
    }

    /** The same hybrid page for a platform fragment (the result states hold one). */
    public static void startNextPayHybrid(android.app.Fragment fragment, String url, String title) {
        // The guard here is the platform fragment's isAdded() rather than UiUtils, and
        // startActivity is used, so no result is returned.
        if (fragment.isAdded()) {
            Intent intent = new Intent("com.miui.nextpay.intent.action.HYBRID");
            intent.setPackage("com.miui.nextpay");
            intent.putExtra("com.miui.sdk.hybrid.extra.URL", url);
            intent.putExtra("default_title", title);
            fragment.startActivity(intent);
        }
    }

    public static void startNextPayHybrid(Fragment fragment, String url, String title, Bundle bundle) {
        // A negative request code such as -1 makes startActivityForResult act like startActivity,
        // so this overload gets no result.
        startNextPayHybridForResult(fragment, url, title, bundle, -1);
    }

    public static void startNextPayHybridForResult(Fragment fragment, String url, String title, Bundle bundle, int requestCode) {
        if (UiUtils.isFragmentValid(fragment)) {
            Intent intent = new Intent("com.miui.nextpay.intent.action.HYBRID");
            intent.setPackage("com.miui.nextpay");
            if (bundle != null) {
                // The bundle is merged before the fixed extras, so the URL and title win over
                // same-named keys in the bundle.
                intent.putExtras(bundle);
            }
            intent.putExtra("com.miui.sdk.hybrid.extra.URL", url);
            intent.putExtra("default_title", title);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

}
