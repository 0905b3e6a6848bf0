/*
 * Hosts PrivacyRevocationFragment as the content. It creates the fragment only on a fresh start
 * and otherwise looks up the instance the fragment manager restored.
 */
package com.miui.dalmedor.ui.privacy;

import android.os.Bundle;

import app.privacy.PrivacyRevocationFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class PrivacyRevocationActivity extends BaseActivity {
    private PrivacyRevocationFragment fragment;

    @Override  // com.miui.dalmedor.ui.BaseActivity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means recreation, so the existing fragment is fetched by class.
        if (bundle == null) {
            this.fragment = new PrivacyRevocationFragment();
            ViewUtils.replaceContentFragment(this, this.fragment, false);
            return;
        }
        this.fragment = (PrivacyRevocationFragment) ViewUtils.findFragmentByClass(this, PrivacyRevocationFragment.class);
    }
}
