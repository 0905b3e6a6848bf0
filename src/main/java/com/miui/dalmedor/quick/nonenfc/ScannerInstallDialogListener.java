/*
 * Positive button of the scanner install prompt: it opens the market details page for the scanner
 * package through the fragment's application context and does not finish the page.
 */
package com.miui.dalmedor.quick.nonenfc;

import android.content.DialogInterface;

import com.miui.dalmedor.util.ViewUtil;

class ScannerInstallDialogListener implements DialogInterface.OnClickListener {

    final ScannerAuthCallback callback;

    ScannerInstallDialogListener(ScannerAuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ViewUtil.openMarketDetails(callback.fragment.mAppContext, "com.xiaomi.scanner");
    }
}
