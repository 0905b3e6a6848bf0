package com.miui.dalmedor.quick.nonenfc;

import android.content.DialogInterface;

import com.miui.dalmedor.ui.quick.NoCardDialogFragment;
import com.miui.dalmedor.util.KeyguardUtils;

/**
 * Positive button of the no-card dialog. The keyguard is dismissed through dialog.getActivity() rather than
 * the fragment's getActivity(); success opens the gartaza auth page.
 */
class GuideDialogClickListener implements DialogInterface.OnClickListener {

    final SwitchCardFragment fragment;
    final NoCardDialogFragment dialog;

    GuideDialogClickListener(SwitchCardFragment fragment, NoCardDialogFragment dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        KeyguardUtils.dismissKeyguard(dialog.getActivity(), new GartazaAuthCallback(this));
    }
}
