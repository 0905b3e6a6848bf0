/*
 * Debounced click handler for the settings entry. The first click builds the popup menu, inflates
 * its items and stores it on the fragment, and later clicks reuse that instance. Each item click
 * asks to dismiss the keyguard, and PopupMenuAuthCallback runs the item only after dismissal
 * succeeds.
 */
package com.miui.dalmedor.quick.nonenfc;

import android.view.MenuItem;
import android.view.View;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.KeyguardUtils;

import miuix.appcompat.widget.PopupMenu;

class PopupMenuClickListener extends DebouncedClickListener {

    final SwitchCardFragment fragment;

    PopupMenuClickListener(SwitchCardFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected void onSafeClick(View v) {
        if (fragment.getPopupMenu() == null) {
            fragment.setPopupMenu(new PopupMenu(fragment.getActivity(), v));
            fragment.getPopupMenu().inflate(R.menu.none_nfc_swiping_setting_popup_menu);
            fragment.getPopupMenu().setOnMenuItemClickListener((MenuItem item) -> {
                return onMenuItemClick(item);
            });
        }
        fragment.getPopupMenu().show();
    }

    private boolean onMenuItemClick(MenuItem item) {
        KeyguardUtils.dismissKeyguard(fragment.getActivity(), new PopupMenuAuthCallback(this, item));
        // Returning true marks the item click as handled even though its action waits for the
        // keyguard.
        return true;
    }

}
