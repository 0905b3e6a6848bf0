package com.miui.dalmedor.quick.nonenfc;

import com.miui.dalmedor.util.KeyguardUtils;

/**
 * Success opens the gartaza auth page, which also finishes the page. Failure passes dialog.getActivity()
 * to finishAttachedActivity.
 */
class GartazaAuthCallback implements KeyguardUtils.KeyguardDismissListener {

    final GuideDialogClickListener callback;

    GartazaAuthCallback(GuideDialogClickListener callback) {
        this.callback = callback;
    }

    @Override
    public void onDismissed() {
        callback.fragment.openGartazaAuthActivity();
    }

    @Override
    public void onDismissFailed() {
        callback.fragment.finishAttachedActivity(callback.dialog.getActivity());
    }
}
