/*
 * Carries a chosen popup menu item across keyguard dismissal: once the keyguard is gone the
 * fragment handles that item, and if dismissal fails the fragment's own activity is finished
 * instead.
 */
package com.miui.dalmedor.quick.nonenfc;

import android.view.MenuItem;

import com.miui.dalmedor.util.KeyguardUtils;

class PopupMenuAuthCallback implements KeyguardUtils.KeyguardDismissListener {

    final PopupMenuClickListener listener;
    final MenuItem item;

    PopupMenuAuthCallback(PopupMenuClickListener listener, MenuItem item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public void onDismissed() {
        listener.fragment.onPopupMenuItemSelected(item);
    }

    @Override
    public void onDismissFailed() {
        listener.fragment.finishAttachedActivity(listener.fragment.getActivity());
    }
}
