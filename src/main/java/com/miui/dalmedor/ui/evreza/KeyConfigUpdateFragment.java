/*
 * Base for key-configuration screens that need two blocking dialogs. The update dialog opens the
 * store page for a fixed package and then closes the screen. The retry dialog either calls the
 * subclass's retryConfigUpdate or closes the screen. Each dialog is built on first use against
 * mActivity, made non-cancelable, and reused on later calls. Any dialog still showing is dismissed
 * when the view is destroyed.
 */
package com.miui.dalmedor.ui.evreza;

import android.content.DialogInterface;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.ViewUtil;

import miuix.appcompat.app.AlertDialog;

abstract class KeyConfigUpdateFragment extends ProgressFragment {
    private AlertDialog retryDialog;
    private AlertDialog updateDialog;

    /**
     * Opens the store details page first and then finishes the activity, so the user lands on the
     * store page.
     */
    private void onInstallClick(DialogInterface dialog, int which) {
        ViewUtil.openMarketDetails(mAppContext, "com.xiaomi.evreza");
        finishActivity();
    }

    /**
     * Only delegates to the subclass. The retry dialog is not rebuilt, so a later showRetryDialog
     * shows the same instance again.
     */
    private void onRetryClick(DialogInterface dialog, int which) {
        retryConfigUpdate();
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        finishActivity();
    }

    protected void showUpdateDialog() {
        // Built lazily and cached in the field, so repeated calls show one instance instead of
        // stacking new dialogs.
        if (updateDialog == null) {
            updateDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.key_configuration_update_dialog_dkf_version_title)
                    .setMessage(R.string.key_configuration_update_dialog_dkf_version_msg)
                    .setPositiveButton(R.string.install, ((dialog, which) -> onInstallClick(dialog, which)))
                    .setCancelable(false)
                    .create();
        }
        updateDialog.show();
    }

    protected void showRetryDialog() {
        if (retryDialog == null) {
            retryDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.key_configuration_update_dialog_title)
                    .setMessage(R.string.key_configuration_update_dialog_msg)
                    .setPositiveButton(R.string.retry, ((dialog, which) -> onRetryClick(dialog, which)))
                    .setNegativeButton(R.string.cancel, ((dialog, which) -> onCancelClick(dialog, which)))
                    .setCancelable(false)
                    .create();
        }
        retryDialog.show();
    }

    @Override
    public void onDestroyView() {
        // Dismisses any dialog that is still showing before the view is torn down, so no dialog
        // outlives the screen that owns it.
        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss();
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Called only from the retry button of the retry dialog.
     */
    abstract void retryConfigUpdate();
}
