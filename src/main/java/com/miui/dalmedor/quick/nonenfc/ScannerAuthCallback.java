/*
 * Runs after the scan icon has asked to dismiss the keyguard. On success it starts the scanner app
 * when the scanner package is installed. Otherwise it shows a prompt whose positive button opens
 * that package's market page. If dismissal fails, the fragment's activity is finished.
 */
package com.miui.dalmedor.quick.nonenfc;

import com.miui.dalmedor.R;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.KeyguardUtils;

import miuix.appcompat.app.AlertDialog;

class ScannerAuthCallback implements KeyguardUtils.KeyguardDismissListener {

    final SwitchCardFragment fragment;

    ScannerAuthCallback(SwitchCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismissed() {
        if (AppUtils.isPackageInstalled(fragment.mAppContext, "com.xiaomi.scanner")) {
            fragment.startScannerApp();
        } else {
            // The negative button has no listener of its own, so choosing it neither opens the
            // market nor finishes the page.
            new AlertDialog.Builder(fragment.mActivity)
                    .setTitle(fragment.getString(R.string.scanner_alert_title))
                    .setMessage(fragment.getString(R.string.scanner_alert_message))
                    .setIcon(R.drawable.scanner_icon)
                    .setPositiveButton(fragment.getString(R.string.yes),
                            new ScannerInstallDialogListener(this))
                    .setNegativeButton(fragment.getString(R.string.no), null)
                    .show();
        }
    }

    @Override
    public void onDismissFailed() {
        fragment.finishAttachedActivity(fragment.getActivity());
    }
}
