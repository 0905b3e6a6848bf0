/*
 * Hosts ServiceLogoutFragment as the content. It is created on first launch and recovered from the
 * fragment manager by class when the activity is recreated.
 */
package com.miui.dalmedor.ui.privacy;

import android.os.Bundle;

import app.privacy.ServiceLogoutFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class ServiceLogoutActivity extends BaseActivity {
    private ServiceLogoutFragment fragment;

    @Override  // com.miui.dalmedor.ui.BaseActivity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only a fresh start creates the fragment; recreation reuses the restored one.
        if (bundle == null) {
            this.fragment = new ServiceLogoutFragment();
            ViewUtils.replaceContentFragment(this, this.fragment, false);
            return;
        }
        this.fragment = (ServiceLogoutFragment) ViewUtils.findFragmentByClass(this, ServiceLogoutFragment.class);
    }
}
