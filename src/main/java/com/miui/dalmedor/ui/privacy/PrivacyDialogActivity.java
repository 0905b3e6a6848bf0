/*
 * Hosts the privacy declaration in a CtaDeclareFragment, passes the launch extras to it as
 * arguments, and can show over the lock screen. Back presses go to the fragment instead of closing
 * the activity directly.
 */
package com.miui.dalmedor.ui.privacy;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.core.internal.view.SupportMenu;

import app.privacy.CtaDeclareFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class PrivacyDialogActivity extends BaseActivity {
    private CtaDeclareFragment fragment;

    @Override  // androidx.activity.ComponentActivity, android.app.Activity
    public void onBackPressed() {
        // A solid foreground is drawn over the whole decor view before the press is handed on.
        getWindow().getDecorView().setForeground(new ColorDrawable(SupportMenu.CATEGORY_MASK));
        CtaDeclareFragment ctaDeclareFragment = this.fragment;
        // While a fragment exists, back calls its onAccountBound instead of the default handling.
        if (ctaDeclareFragment != null) {
            ctaDeclareFragment.onAccountBound();
        } else {
            super.onBackPressed();
        }
    }

    @Override  // com.miui.dalmedor.ui.BaseActivity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getIntent().getExtras();
        // The flag defaults to false, so missing extras or a missing key leave lock-screen display
        // off.
        if (extras != null && extras.getBoolean("isShowWhenLocked", false)) {
            ViewUtils.showOnLockScreen(this);
        }
        if (bundle == null) {
            this.fragment = new CtaDeclareFragment();
            // extras may be null here, and the fragment then gets null arguments.
            this.fragment.setArguments(extras);
            ViewUtils.replaceContentFragment(this, this.fragment, false);
            return;
        }
        this.fragment = (CtaDeclareFragment) ViewUtils.findFragmentByClass(this, CtaDeclareFragment.class);
    }
}
